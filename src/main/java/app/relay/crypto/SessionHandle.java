/*
 * Wraps the contact id that names a session. Equality is by reference, since equals is not
 * overridden.
 */
package app.relay.crypto;

/// Handle to a session, named by contact id.
public final class SessionHandle {

    public final String contactId;

    public SessionHandle(String contactId) {
        this.contactId = contactId;
    }

    @Override
    public final String toString() {
        return "SessionHandle(" + this.contactId + ")";
    }
}
