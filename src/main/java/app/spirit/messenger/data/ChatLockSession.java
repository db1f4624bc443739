/*
 * Holds an optional secret byte array whose presence alone marks the session open; clear wipes and
 * drops it.
 */
package app.spirit.messenger.data;

import java.util.Arrays;

public final class ChatLockSession {

    // Volatile so a wipe on one thread is seen by readers on others.
    public volatile byte[] secret;

    /** Zero the secret's bytes and forget it. */
    public final void clear() {
        // Reads the field once so the null check and the wipe act on the same array even if
        // another thread swaps it.
        byte[] secret = this.secret;
        if (secret != null) {
            java.util.Arrays.fill(secret, 0, secret.length, (byte) 0);
        }

        // Set to null only after the wipe, so the bytes are already zeroed once isOpen reports
        // false.
        this.secret = null;
    }

    /** Whether a secret is currently held. */
    public final boolean isOpen() {
        return this.secret != null;
    }

}
