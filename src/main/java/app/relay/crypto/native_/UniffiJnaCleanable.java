/*
 * Adapts JNA's internal Cleaner.Cleanable to UniffiCleaner.Cleanable, so both this and
 * JavaLangRefCleanable are used through one interface.
 */
package app.relay.crypto.native_;

import com.sun.jna.internal.Cleaner;

final class UniffiJnaCleanable implements UniffiCleaner.Cleanable {
    private final Cleaner.Cleanable cleanable;

    public UniffiJnaCleanable(Cleaner.Cleanable cleanable) {
        super();
        this.cleanable = cleanable;
    }

    @Override
    public void clean() {
        // Forwards directly; repeat-call behaviour is that of the wrapped JNA Cleanable.
        this.cleanable.clean();
    }
}
