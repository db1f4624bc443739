/*
 * A plain enum of six constants with no data or behaviour.
 */
package app.spirit.messenger.protectedmedia;

public enum AttemptEnd {
    NoViewer,
    Uncertain,
    CameraUnavailable,
    Permission,
    Unsupported,
    NotAllowed;

    AttemptEnd() {
    }
}
