/*
 * Gallery row holding an id, a position, a data string, a thumbnail byte array, a vault key and a
 * key version.
 */
package app.relay.storage;

public final class GalleryRow {
    public final String id;
    public final long position;
    public final String data;
    public final byte[] thumb;
    public final String vaultKey;
    public final int keyVersion;

    public GalleryRow(String id, long position, String data, byte[] thumb, String vaultKey, int keyVersion) {
        this.id = id;
        this.position = position;
        this.data = data;
        this.thumb = thumb;
        this.vaultKey = vaultKey;
        this.keyVersion = keyVersion;
    }

    /**
     * Only id and keyVersion are printed, so data, thumb and vaultKey stay out of output. There is
     * no equals override, so rows compare by reference.
     */
    @Override
    public String toString() {
        return "GalleryRow(" + id + ", v" + keyVersion + ", redacted)";
    }
}
