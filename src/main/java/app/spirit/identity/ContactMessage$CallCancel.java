/*
 * Holds a call cancellation. timeout true is sent as reason "timeout" and false as "cancelled",
 * next to the call and event ids.
 */
package app.spirit.identity;

public final class ContactMessage$CallCancel extends ContactMessage$Call {
    public final String callId;
    public final String eventId;
    public final boolean timeout;
    public ContactMessage$CallCancel(String callId, String eventId, boolean timeout) {
        this.callId = callId; this.eventId = eventId; this.timeout = timeout;
    }
    @Override public String getCallId() { return callId; }
}
