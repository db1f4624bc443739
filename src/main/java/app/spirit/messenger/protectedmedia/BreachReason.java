/*
 * Breach causes, each paired with its wire string. ProtectedAuthGate wraps one in the Breach
 * effect it emits.
 */
package app.spirit.messenger.protectedmedia;

public enum BreachReason {
    VIEWER_LIMIT_EXCEEDED("VIEWER_LIMIT_EXCEEDED"),
    REPEATED_VIEW_INTERRUPTION("REPEATED_VIEW_INTERRUPTION"),
    RECORDING_DEVICE_DETECTED("RECORDING_DEVICE_DETECTED");


    public final String wire;

    BreachReason(String wire) {
        this.wire = wire;
    }
}
