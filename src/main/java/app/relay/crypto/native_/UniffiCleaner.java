/*
 * Abstraction over a cleaner: register ties a cleanup task to an object and returns a Cleanable
 * whose clean can run that task on demand.
 */
package app.relay.crypto.native_;

public interface UniffiCleaner {
    Companion COMPANION = Companion.$$INSTANCE;

    Cleanable register(Object value, Runnable cleanUpTask);

    public interface Cleanable {
        void clean();
    }

    final class Companion {
        static final Companion $$INSTANCE = new Companion();

        private Companion() {}
    }
}
