/*
 * An owner's profile photo held as JPEG bytes, with a version and a fromAvatarStudio flag.
 */
package app.relay.storage;

public final class ProfilePhotoRecord {
    public final String owner;
    public final long version;
    public final byte[] jpeg;
    public final boolean fromAvatarStudio;

    public ProfilePhotoRecord(String owner, long version, byte[] jpeg, boolean fromAvatarStudio, long updatedAt) {
        this.owner = owner;
        this.version = version;
        this.jpeg = jpeg;
        this.fromAvatarStudio = fromAvatarStudio;
    }

    /**
     * Leaves out the image bytes and prints only the owner and version.
     */
    @Override
    public String toString() {
        return "ProfilePhotoRecord(" + owner + ", v" + version + ")";
    }
}
