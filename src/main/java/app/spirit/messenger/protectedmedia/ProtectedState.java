/*
 * Enumerates the protected-view states and marks five of them terminal.
 */
package app.spirit.messenger.protectedmedia;

/**
 * The protected-view finite state machine states.
 */
public enum ProtectedState {
    Sealed,
    AwaitingViewer,
    Visible,
    Concealed,
    BreachPending,
    BreachConfirmed,
    ViewCompleted,
    Expired,
    Revoked,
    Deleted;

    /**
     * This is true only for BreachConfirmed, ViewCompleted, Expired, Revoked and Deleted; the
     * other five states return false.
     */
    public final boolean getTerminal() {
        return this == BreachConfirmed || this == ViewCompleted || this == Expired
                || this == Revoked || this == Deleted;
    }
}
