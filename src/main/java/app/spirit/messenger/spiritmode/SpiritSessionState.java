/*
 * Session states; watching() counts only AUTHENTICATED, SECURE_SESSION_ACTIVE and VIEWER_UNCERTAIN
 * as monitored.
 */
package app.spirit.messenger.spiritmode;

/** High-level state of the Spirit Mode session and its viewer monitoring. */
public enum SpiritSessionState {
    LOCKED,
    AUTH_REQUIRED,
    AUTHENTICATING,
    AUTHENTICATED,
    SECURE_SESSION_ACTIVE,
    VIEWER_UNCERTAIN,
    CONCEALED,
    REAUTH_REQUIRED,
    SESSION_REVOKED,
    RECOVERY_REQUIRED;
}
