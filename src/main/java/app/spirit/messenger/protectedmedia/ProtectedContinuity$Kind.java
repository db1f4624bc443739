/*
 * Viewer-detection verdicts that ProtectedContinuity times before acting on them.
 */
package app.spirit.messenger.protectedmedia;

public enum ProtectedContinuity$Kind {
    OK,
    NONE,
    OVER,
    OVER_SUSPECT,
    DEVICE,
    DEVICE_SUSPECT,
    UNCLEAR;

    ProtectedContinuity$Kind() {
    }
}
