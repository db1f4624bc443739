/*
 * Holds the answer to a call invite: the call id, this signal's own event id and the answering
 * SDP, sent as CALL_ANSWER.
 */
package app.spirit.identity;

/** The answer to a call invitation. */
public final class ContactMessage$CallAnswer extends ContactMessage$Call {
    public final String callId;
    public final String eventId;
    public final String sdp;
    public ContactMessage$CallAnswer(String callId, String eventId, String sdp) {
        this.callId = callId; this.eventId = eventId; this.sdp = sdp;
    }
    @Override public String getCallId() { return callId; }
}
