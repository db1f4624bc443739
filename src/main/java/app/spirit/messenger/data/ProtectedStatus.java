package app.spirit.messenger.data;

/**
 * The status of a protected media as the bubble and viewer present it.
 */
public enum ProtectedStatus {
    Ready,
    Viewed,
    Removed,
    Breach,
    Unreadable
}
