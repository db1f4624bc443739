/*
 * Implements UniffiCleaner on top of java.lang.ref.Cleaner: each registration ties a cleanup
 * action to an object and returns a JavaLangRefCleanable wrapping the result.
 */
package app.relay.crypto.native_;

import java.lang.ref.Cleaner;
import java.util.Objects;

final class JavaLangRefCleaner implements UniffiCleaner {
    private final Cleaner cleaner;

    public JavaLangRefCleaner() {
        // Each JavaLangRefCleaner creates its own Cleaner, and with it its own cleaning thread.
        Cleaner newCleaner = Cleaner.create();
        this.cleaner = newCleaner;
    }

    public final Cleaner getCleaner() {
        return this.cleaner;
    }

    @Override
    public UniffiCleaner.Cleanable register(Object value, Runnable action) {
        // The action runs once the value becomes unreachable, or earlier if clean is called, so
        // the action must not hold a reference to value.
        Cleaner.Cleanable cleanable = Objects.requireNonNull(this.cleaner.register(value, action));
        return new JavaLangRefCleanable(cleanable);
    }
}
