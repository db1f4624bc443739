/*
 * Five request row variants: three incoming states, then two outgoing ones.
 */
package app.spirit.ui.screens.contacts;

/** Visual variant of a contact request row. */
public enum RequestKind {
    IncomingVerified,
    IncomingDeferred,
    IncomingRejected,
    OutgoingWaiting,
    OutgoingDeclined;
}
