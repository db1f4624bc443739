/*
 * Holds the end of a call. failed true is sent as reason "failed", otherwise "hangup", with the
 * call and event ids.
 */
package app.spirit.identity;

public final class ContactMessage$CallEnd extends ContactMessage$Call {
    public final String callId;
    public final String eventId;
    public final boolean failed;
    public ContactMessage$CallEnd(String callId, String eventId, boolean failed) {
        this.callId = callId; this.eventId = eventId; this.failed = failed;
    }
    @Override public String getCallId() { return callId; }
}
