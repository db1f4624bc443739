/*
 * Enumerates the V2 protected-view states and marks five of them terminal.
 */
package app.spirit.messenger.protectedmedia;

/**
 * The states of the Protected View V2 machine.
 */
public enum ProtectedV2State {
    SEALED,
    AUTH_REQUIRED,
    AUTHENTICATING,
    VIEWER_CHECK,
    VISIBLE,
    CONCEALED,
    REAUTH_REQUIRED,
    BREACH_PENDING,
    BREACH_CONFIRMED,
    COMPLETED,
    EXPIRED,
    REVOKED,
    DELETED;

    /**
     * This is true only for BREACH_CONFIRMED, COMPLETED, EXPIRED, REVOKED and DELETED; the other
     * eight states return false.
     */
    public final boolean getTerminal() {
        return this == BREACH_CONFIRMED
                || this == COMPLETED
                || this == EXPIRED
                || this == REVOKED
                || this == DELETED;
    }
}
