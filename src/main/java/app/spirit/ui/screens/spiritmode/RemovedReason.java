/*
 * Reasons stored in ProtectedV2ViewerUi.removed, a field that may instead be null.
 */
package app.spirit.ui.screens.spiritmode;

public enum RemovedReason {
    Interrupted,
    ExtraViewer,
    Device
}
