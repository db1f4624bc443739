/*
 * Immutable value holding the title and body text of an avatar failure state, where equality,
 * hashing and the text form are built from both strings.
 */
package app.spirit.ui.screens.profile;

import app.relay.crypto.PreKeyBundle$$ExternalSyntheticOutline0;

/** An on-screen failure state with a title and a body. */
public final class AvatarFailureUi {
    public final String title;
    public final String body;

    public AvatarFailureUi(String title, String body) {
        this.title = title;
        this.body = body;
    }

    @Override
    public final boolean equals(Object o) {
        // A reference to the same object returns true at once; otherwise both strings must match,
        // and the fields must be non-null because equals is called on them.
        if (this != o) {
            if (o instanceof AvatarFailureUi) {
                AvatarFailureUi other = (AvatarFailureUi) o;
                if (title.equals(other.title) && body.equals(other.body)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Gives 31 times the title hash plus the body hash, in line with equals; for example,
        // hashes 2 and 5 give 67.
        int result = title.hashCode() * 31;
        return body.hashCode() + result;
    }

    @Override
    public final String toString() {
        return PreKeyBundle$$ExternalSyntheticOutline0.m("AvatarFailureUi(title=", title, ", body=", body, ")");
    }
}
