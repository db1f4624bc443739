/*
 * Holds a pending review's listing and key ids plus serial and state bytes, all stored as given.
 * toString prints fixed text instead of any field, and encode writes state under the key blind.
 */
package app.spirit.identity;

public final class ReviewRecord$Requested extends ReviewRecord {
    public final String listingId;
    public final String keyId;
    public final byte[] serial;
    public final byte[] state;

    public ReviewRecord$Requested(String listingId, String keyId, byte[] serial, byte[] state) {
        super();
        this.listingId = listingId;
        this.keyId = keyId;
        this.serial = serial;
        this.state = state;
    }

    @Override
    public String toString() {
        return "ReviewRecord.Requested(redacted)";
    }

}
