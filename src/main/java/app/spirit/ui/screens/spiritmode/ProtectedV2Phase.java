/*
 * Phases of the Protected V2 viewer, stored in ProtectedV2ViewerUi.phase, which must be non-null.
 */
package app.spirit.ui.screens.spiritmode;

public enum ProtectedV2Phase {
    Verify,
    Checking,
    Visible,
    Concealed,
    Paused,
    Removed,
    Unavailable,
    Ended
}
