/*
 * Holds a named file's raw bytes and its mime type.
 */
package app.spirit.messenger.data;

public final class EvidenceFile {
    public final String name;
    public final String mime;
    public final byte[] bytes;

    /**
     * The argument order is name, bytes, mime, which differs from the field order.
     */
    public EvidenceFile(String name, byte[] bytes, String mime) {
        this.name = name;
        this.mime = mime;
        this.bytes = bytes;
    }

    // Never print the bytes, only their count.
    @Override
    public final String toString() {
        // Reads bytes.length, so a null array makes toString throw.
        int length = this.bytes.length;

        return "EvidenceFile(" + this.mime + ", " + length + " bytes)";
    }
}
