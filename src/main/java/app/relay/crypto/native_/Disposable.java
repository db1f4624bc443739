/*
 * Defines resource release: destroy frees one object's resource. Companion.destroy walks a mixed
 * varargs list, destroys Disposable items directly, and goes one level into lists, map values and
 * other iterables to destroy the Disposable elements it finds there.
 */
package app.relay.crypto.native_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Synchronously release a resource owned by a [Disposable].
 */
public interface Disposable {
    Companion Companion_2 = Companion.$$INSTANCE;

    /**
     * Release the underlying resource immediately.
     */
    void destroy();

    public final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {
        }

        /**
         * Destroy every [Disposable] in [objects], descending into
         * [ArrayList] elements, [Map] values, and [Iterable]. Non-disposable
         * values are ignored.
         */
        public final void destroy(Object... objects) {
            for (Object object : objects) {
                // This check runs first, so an object that is both Disposable and a collection is
                // destroyed itself and its elements are left alone.
                if (object instanceof Disposable) {
                    ((Disposable) object).destroy();
                } else if (object instanceof ArrayList) {
                    // ArrayList gets an index loop and its size is read once, so the list must not
                    // shrink while its elements are being destroyed, or get throws.
                    int size = ((Collection<?>) object).size();
                    for (int i = 0; i < size; i++) {
                        Object nested = ((ArrayList<?>) object).get(i);
                        // The walk goes only one level deep: a list nested inside this list is
                        // skipped, not descended into.
                        if (nested instanceof Disposable) {
                            ((Disposable) nested).destroy();
                        }
                    }
                } else if (object instanceof Map) {
                    // For a Map only the values are visited; keys are never destroyed.
                    for (Object nested : ((Map<?, ?>) object).values()) {
                        if (nested instanceof Disposable) {
                            ((Disposable) nested).destroy();
                        }
                    }
                } else if (object instanceof Iterable) {
                    // This branch covers any other Iterable, such as a Set; an ArrayList never
                    // reaches it because the branch above catches it first.
                    for (Object nested : (Iterable<?>) object) {
                        if (nested instanceof Disposable) {
                            ((Disposable) nested).destroy();
                        }
                    }
                }
            }
        }
    }
}
