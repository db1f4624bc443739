/*
 * Holds a declined call, carrying only the call id and this signal's event id, sent as
 * CALL_DECLINE.
 */
package app.spirit.identity;

public final class ContactMessage$CallDecline extends ContactMessage$Call {
    public final String callId;
    public final String eventId;
    public ContactMessage$CallDecline(String callId, String eventId) {
        this.callId = callId; this.eventId = eventId;
    }
    @Override public String getCallId() { return callId; }
}
