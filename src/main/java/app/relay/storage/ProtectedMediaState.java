/*
 * Four protected-media states: ready, viewed, breach and removed.
 */
package app.relay.storage;

public enum ProtectedMediaState {
    READY, VIEWED, BREACH, REMOVED
}
