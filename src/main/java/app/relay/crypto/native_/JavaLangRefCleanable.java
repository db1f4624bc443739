/*
 * Adapts a java.lang.ref.Cleaner.Cleanable to the UniffiCleaner.Cleanable interface, forwarding
 * clean to the wrapped object.
 */
package app.relay.crypto.native_;

import java.lang.ref.Cleaner;

final class JavaLangRefCleanable implements UniffiCleaner.Cleanable {
    private final Cleaner.Cleanable cleanable;

    public JavaLangRefCleanable(Cleaner.Cleanable cleanable) {
        super();
        this.cleanable = cleanable;
    }

    @Override
    public void clean() {
        // Forwards directly; whether a second call runs the action again is decided by the wrapped
        // Cleanable.
        this.cleanable.clean();
    }

    public final Cleaner.Cleanable getCleanable() {
        return this.cleanable;
    }
}
