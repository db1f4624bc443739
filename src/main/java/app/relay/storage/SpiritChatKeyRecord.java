/*
 * Per-contact key record holding an epoch, public key bytes and sealed secret bytes.
 */
package app.relay.storage;

public final class SpiritChatKeyRecord {
    public final String contactId;
    public final int epoch;
    public final byte[] publicKey;
    public final byte[] sealedSecret;

    public SpiritChatKeyRecord(long createdAt, String contactId, int epoch, byte[] publicKey, byte[] sealedSecret) {
        this.contactId = contactId;
        this.epoch = epoch;
        this.publicKey = publicKey;
        this.sealedSecret = sealedSecret;
    }

    /**
     * Prints contactId and epoch but neither key array.
     */
    @Override
    public String toString() {
        return "SpiritChatKeyRecord(" + contactId + ", epoch=" + epoch + ", redacted)";
    }
}
