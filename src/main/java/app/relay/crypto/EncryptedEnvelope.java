/*
 * An immutable id and body pair; toString shows the id and the body length but never the body.
 */
package app.relay.crypto;

public final class EncryptedEnvelope {
    public final String body;
    public final String id;

    public EncryptedEnvelope(String id, String body) {
        this.id = id;
        this.body = body;
    }

    public String toString() {
        int length = this.body.length();
        return "EncryptedEnvelope(id=" + this.id + ", " + length + " chars)";
    }
}
