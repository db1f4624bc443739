/*
 * Adapts JNA's shared Cleaner to UniffiCleaner: register runs action once value becomes
 * unreachable and wraps JNA's handle in a UniffiJnaCleanable.
 */
package app.relay.crypto.native_;

import com.sun.jna.internal.Cleaner;

import java.util.Objects;

final class UniffiJnaCleaner implements UniffiCleaner {
    private final Cleaner cleaner = Cleaner.getCleaner();

    public UniffiJnaCleaner() {
    }

    @Override
    public UniffiCleaner.Cleanable register(Object value, Runnable action) {
        // getClass() throws NullPointerException on a null value or action before registering.
        value.getClass();
        action.getClass();

        Cleaner.Cleanable cleanable = cleaner.register(value, action);
        return new UniffiJnaCleanable(Objects.requireNonNull(cleanable));
    }
}
