/*
 * Holds a busy signal for a call, carrying only the call id and this signal's event id.
 */
package app.spirit.identity;

public final class ContactMessage$CallBusy extends ContactMessage$Call {
    public final String callId;
    public final String eventId;
    public ContactMessage$CallBusy(String callId, String eventId) {
        this.callId = callId; this.eventId = eventId;
    }
    @Override public String getCallId() { return callId; }
}
