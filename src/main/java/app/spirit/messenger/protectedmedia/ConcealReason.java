/*
 * A plain enum of six constants with no data or behaviour.
 */
package app.spirit.messenger.protectedmedia;

public enum ConcealReason {
    Starting,
    NoViewer,
    Uncertain,
    TooMany,
    Focus,
    Camera;

    ConcealReason() {
    }
}
