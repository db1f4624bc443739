/*
 * Row of a contact id, a version and a data string, whose toString prints the id and version but
 * never the data.
 */
package app.relay.storage;

public final class GalleryProfileRow {
    public final String contactId;
    public final long version;
    public final String data;

    /**
     * The constructor takes version before contactId.
     */
    public GalleryProfileRow(long version, String contactId, String data) {
        this.contactId = contactId;
        this.version = version;
        this.data = data;
    }

    @Override
    public String toString() {
        return "GalleryProfileRow(" + contactId + ", v" + version + ", redacted)";
    }
}
