/*
 * One change to a contact's gallery item, holding the old data, the new data and a vault key.
 */
package app.relay.storage;

public final class GalleryVaultUpdate {
    public final String contactId;
    public final String id;
    public final String oldData;
    public final String newData;
    public final String vaultKey;

    public GalleryVaultUpdate(String contactId, String id, String oldData, String newData, String vaultKey) {
        this.contactId = contactId;
        this.id = id;
        this.oldData = oldData;
        this.newData = newData;
        this.vaultKey = vaultKey;
    }

    /**
     * Shows only contactId and id, which keeps both data strings and the key out of output.
     */
    @Override
    public String toString() {
        return "GalleryVaultUpdate(" + contactId + ", " + id + ", redacted)";
    }
}
