/*
 * Holds a versioned profile photo as raw bytes, which encode turns into base64. toString reports
 * only the version and the byte count, 0 when null, never the bytes.
 */
package app.spirit.identity;

/**
 * The peer's numbered profile photo; [jpeg] may be null.
 */
public final class ContactMessage$ProfilePhoto extends ContactMessage {
    public final long version;
    public final byte[] jpeg;

    public ContactMessage$ProfilePhoto(long version, byte[] jpeg) { this.version = version; this.jpeg = jpeg;       }

    @Override
    public String toString() {
        int size = 0;
        if (jpeg != null) {
            size = jpeg.length;
        }
        return "ProfilePhoto(v" + version + ", " + size + " bytes)";
    }
}
