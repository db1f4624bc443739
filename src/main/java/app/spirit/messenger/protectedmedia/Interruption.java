/*
 * Events that pause or end a view through ProtectedAuthGate.onInterruption.
 */
package app.spirit.messenger.protectedmedia;

public enum Interruption {
    Timeout,
    Back,
    ManualClose,
    IncomingCall,
    SystemDialog,
    CameraBusy,
    Background;

    Interruption() {
    }
}
