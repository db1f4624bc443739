/*
 * Immutable holder of the user's photo bytes and a flag saying whether the photo came from the
 * avatar studio, with value-style hashing and printing.
 */
package app.spirit.messenger.data;

import java.util.Arrays;

/**
 * The user's own photo as JPEG bytes, and whether it came from the avatar studio.
 */
public final class OwnPhoto {

    /**
     * The array is stored as given, so later writes to it change this photo and its hash.
     */
    public final byte[] jpeg;
    public final boolean fromAvatarStudio;

    public OwnPhoto(byte[] jpeg, boolean fromAvatarStudio)
    {
        this.jpeg = jpeg;
        this.fromAvatarStudio = fromAvatarStudio;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OwnPhoto)) return false;
        OwnPhoto ownPhoto = (OwnPhoto) o;
        return Arrays.equals(jpeg, ownPhoto.jpeg) && fromAvatarStudio == ownPhoto.fromAvatarStudio;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(jpeg);
        result = 31 * result + Boolean.hashCode(fromAvatarStudio);
        return result;
    }

    @Override
    public String toString() {
        // Arrays.toString prints every byte, so the string grows with the size of the image.
        return "OwnPhoto(jpeg=" + Arrays.toString(jpeg) + ", fromAvatarStudio=" + fromAvatarStudio + ")";
    }
}
