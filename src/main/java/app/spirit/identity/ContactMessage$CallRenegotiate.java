/*
 * Holds a renegotiation within a call: a new SDP and an offer flag, which encode writes unchanged
 * next to the call and event ids.
 */
package app.spirit.identity;

public final class ContactMessage$CallRenegotiate extends ContactMessage$Call {
    public final String callId;
    public final String eventId;
    public final String sdp;
    public final boolean offer;
    public ContactMessage$CallRenegotiate(String callId, String eventId, String sdp, boolean offer) {
        this.callId = callId; this.eventId = eventId; this.sdp = sdp; this.offer = offer;
    }
    @Override public String getCallId() { return callId; }
}
