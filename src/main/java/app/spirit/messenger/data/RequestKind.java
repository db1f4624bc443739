/*
 * Five request states, three incoming and two outgoing, carrying no extra data.
 */
package app.spirit.messenger.data;

/**
 * The direction and state of a contact request.
 */
public enum RequestKind {
    IncomingVerified,
    IncomingDeferred,
    IncomingRejected,
    OutgoingWaiting,
    OutgoingDeclined,
}
