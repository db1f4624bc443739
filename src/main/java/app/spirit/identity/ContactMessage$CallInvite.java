/*
 * Holds a call invite. encode writes callId as "call", eventId as "id", the at value, the ttl
 * widened to a long, the SDP and a fixed media value of "audio".
 */
package app.spirit.identity;

/**
 * The call offer: the caller's SDP plus a client-stamped send time.
 */
public final class ContactMessage$CallInvite extends ContactMessage$Call {
    public final String callId;
    public final String eventId;
    public final long at;
    public final int ttlSeconds;
    public final String sdp;
    public ContactMessage$CallInvite(String callId, String eventId, long at, int ttlSeconds, String sdp) {
        this.callId = callId; this.eventId = eventId; this.at = at;
        this.ttlSeconds = ttlSeconds; this.sdp = sdp;
    }
    @Override public String getCallId() { return callId; }
}
