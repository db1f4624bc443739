/*
 * Immutable value describing one avatar style by id, name and description, compared and hashed
 * field by field.
 */
package app.spirit.ui.screens.profile;

import androidx.camera.camera2.pipe.CameraId$$ExternalSyntheticOutline0;

import app.relay.crypto.PreKeyBundle$$ExternalSyntheticOutline0;

public final class AvatarStyleUi {
    public final String id;
    public final String name;
    public final String description;

    public AvatarStyleUi(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    @Override
    public final boolean equals(Object o) {
        // Equal when it is the same reference, or another AvatarStyleUi whose three strings all
        // match; the class is final, so no subclass can change this.
        if (this != o) {
            if (o instanceof AvatarStyleUi) {
                AvatarStyleUi other = (AvatarStyleUi) o;
                if (id.equals(other.id) && name.equals(other.name) && description.equals(other.description)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // The hash starts from 31 times the id hash and is passed with name and 31 to a helper;
        // the description hash is then added to that result.
        int result = id.hashCode() * 31;
        int combined = PreKeyBundle$$ExternalSyntheticOutline0.m(name, result, 31);
        return description.hashCode() + combined;
    }

    @Override
    public final String toString() {
        return CameraId$$ExternalSyntheticOutline0.m(CameraId$$ExternalSyntheticOutline0.m("AvatarStyleUi(id=", id,
                ", name=", name, ", description="), description, ")");
    }
}
