/*
 * Defines the peer messages and turns each into a JSON string. Each subclass only holds final
 * fields. encode finds the runtime subclass through a chain of instanceof tests, builds an ordered
 * map that always starts with "v" set to 1 and a "type" tag, and passes it to
 * WireJson.toJsonString. Text, Attachment and ProtectedMedia maps go through clean, so their
 * absent optional fields are left out; every other kind passes its null values on to WireJson
 * unchanged. The regex constants are public patterns that nothing here applies, and toString keeps
 * payload contents out of logs.
 */
package app.spirit.identity;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Reflection;
import kotlin.text.Regex;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact-channel payload; {@link #encode()} renders it for the wire.
 */
public abstract class ContactMessage {

    /**
     * Matches one or more characters of the standard base64 alphabet; the "=" padding character
     * and whitespace are not in the class, so an empty or padded string fails.
     */
    public static final Regex B64 = new Regex("^[A-Za-z0-9+/]+$");
    /**
     * Matches exactly 22 characters from letters, digits, underscore and hyphen; 21 or 23
     * characters fail.
     */
    public static final Regex CALL_ID = new Regex("^[A-Za-z0-9_-]{22}$");
    /**
     * Matches one or more printable ASCII characters from space to tilde, plus carriage return and
     * line feed; tab and any non-ASCII character fail.
     */
    public static final Regex SDP_CHARS = new Regex("^[ -~\r\n]+$");
    /**
     * Matches 16 to 64 characters inclusive from letters, digits, underscore and hyphen.
     */
    public static final Regex MESSAGE_ID = new Regex("^[A-Za-z0-9_-]{16,64}$");

    /**
     * Every concrete subclass shown is final and matches exactly one test, so branch order does
     * not change the result. The abstract Call has no branch of its own, and each
     * of its subclasses is tested directly. A new subclass needs its own branch here, or it
     * reaches the final else and throws.
     */
    public final String encode() {
        Map<String, Object> message;
        if (this instanceof Request) {
            // The mailbox is nested as an object with keys "id" and "writeToken", the latter read
            // from its write field. A null replyMailbox throws NullPointerException.
            // directoryInvite is put even when null, because this branch skips clean.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CONTACT_REQUEST"),
                    new Pair<>("from", ((Request) this).from),
                    new Pair<>("replyMailbox", map(new Pair<>("id", ((Request) this).replyMailbox.id),
                            new Pair<>("writeToken", ((Request) this).replyMailbox.write))),
                    new Pair<>("directoryInvite", ((Request) this).directoryInvite));
        }
        else if (this instanceof Accept) {
            // Uses the same nested mailbox shape as a request but has no directory invite key.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CONTACT_ACCEPT"),
                    new Pair<>("from", ((Accept)this).from),
                    new Pair<>("replyMailbox", map(new Pair<>("id", ((Accept)this).replyMailbox.id),
                            new Pair<>("writeToken", ((Accept)this).replyMailbox.write))));
        }
        else if (this instanceof Decline) {
            // A decline carries only the sender, which is written even when null.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CONTACT_DECLINE"),
                    new Pair<>("from", ((Decline)this).from));
        }
        else if (this instanceof Text) {
            // pv is 1 only when aware is true. Otherwise it is null, and clean then removes it, so
            // a text that is not aware has no "pv" key at all.
            Long pv = !((Text)this).aware ? null : 1L;
            // Example: text "hi", id "a", replyTo null, seq 5, period null, aware false encodes
            // with keys v, type, text, id, seq in that order, because clean drops replyTo, pp and
            // pv.
            message = clean(map(new Pair<>("v", 1L),
                            new Pair<>("type", "TEXT"),
                            new Pair<>("text", ((Text)this).text),
                            new Pair<>("id", ((Text)this).id),
                            new Pair<>("replyTo", ((Text)this).replyTo),
                            new Pair<>("seq", ((Text)this).seq),
                            new Pair<>("pp", ((Text)this).period),
                            new Pair<>("pv", pv)
            ));
        }
        else if (this instanceof Attachment) {
            // Follows the same pv rule as a text. The descriptor's own wire form becomes the
            // nested "attachment" value, so a null attachment throws NullPointerException here.
            Long pv = !((Attachment)this).aware ? null : 1L;
            message = clean(map(new Pair<>("v", 1L),
                            new Pair<>("type", "ATTACHMENT"),
                            new Pair<>("id", ((Attachment)this).id),
                            new Pair<>("replyTo", ((Attachment)this).replyTo),
                            new Pair<>("seq", ((Attachment)this).seq),
                            new Pair<>("pp", ((Attachment)this).period),
                            new Pair<>("pv", pv),
                            new Pair<>("attachment", ((Attachment) this).attachment.wire$identity_client())
            ));
        }
        else if (this instanceof ProtectedMedia) {
            // The policy's wire form is added after the attachment's. Both are dereferenced here
            // and must be non-null, although the constructor never reads the policy of a photo.
            Long pv = !((ProtectedMedia)this).aware ? null : 1L;
            message = clean(map(new Pair<>("v", 1L),
                            new Pair<>("type", "PROTECTED_MEDIA"),
                            new Pair<>("id", ((ProtectedMedia)this).id),
                            new Pair<>("replyTo", ((ProtectedMedia) this).replyTo),
                            new Pair<>("seq", ((ProtectedMedia)this).seq),
                            new Pair<>("pp", ((ProtectedMedia)this).period),
                            new Pair<>("pv", pv),
                            new Pair<>("attachment", ((ProtectedMedia)this).attachment.wire$identity_client()),
                            new Pair<>("policy", ((ProtectedMedia)this).policy.wire$identity_client())
            ));
        }
        else if (this instanceof ProtectedMediaEvent) {
            // event, reason and observed are fixed strings, and allowed is widened to a long.
            // "why" holds the reason's wire value or null, and without clean a null "why" stays in
            // the map as an entry.
            message = map(new Pair<>("v", 1L),
                            new Pair<>("type", "PROTECTED_MEDIA_EVENT"),
                            new Pair<>("id", ((ProtectedMediaEvent)this).id),
                            new Pair<>("target", ((ProtectedMediaEvent)this).target),
                            new Pair<>("event", "breach"),
                            new Pair<>("reason", "viewers"),
                            new Pair<>("allowed", (long)((ProtectedMediaEvent)this).allowed),
            new Pair<>("observed", "more"),
                    new Pair<>("why", ((ProtectedMediaEvent)this).reason == null ? null : ((ProtectedMediaEvent)this).reason.wire)
            );
        }
        else if (this instanceof ProtectedMediaStatus) {
            // A status reuses the PROTECTED_MEDIA_EVENT type tag. A receiver can tell it apart
            // from a breach only by event being "status" rather than "breach".
            message = map(new Pair<>("v", 1L),
                            new Pair<>("type", "PROTECTED_MEDIA_EVENT"),
                            new Pair<>("id", ((ProtectedMediaStatus)this).id),
                            new Pair<>("target", ((ProtectedMediaStatus)this).target),
                            new Pair<>("event", "status"),
                            new Pair<>("status", "unavailable")
            );
        }
        else if (this instanceof Delete) {
            // A null target is kept as an entry, not dropped.
            message = map(new Pair<>("v", 1L),
                            new Pair<>("type", "DELETE"),
                            new Pair<>("target", ((Delete)this).target)
            );
        }
        else if (this instanceof DeleteBoth) {
            // The message's own id and the target's id are written under separate keys, both
            // unchanged.
            message = map(new Pair<>("v", 1L),
                            new Pair<>("type", "DELETE_BOTH"),
                            new Pair<>("id", ((DeleteBoth)this).id),
                            new Pair<>("target", ((DeleteBoth)this).target)
            );
        }
        else if (this instanceof PrivacyRequest) {
            // The boolean on is sent as the string "on" or "off" under the key "target", not as a
            // JSON boolean.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_REQUEST"),
                    new Pair<>("id", ((PrivacyRequest)this).id),
                    new Pair<>("target", ((PrivacyRequest)this).on ? "on" : "off"));
        }
        else if (this instanceof PrivacyResponse) {
            // accept stays a boolean, and period is written unchanged, so a refusal with no period
            // carries a null entry.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_RESPONSE"),
                    new Pair<>("id", ((PrivacyResponse)this).id),
                    new Pair<>("accept", ((PrivacyResponse)this).accept),
                    new Pair<>("period", ((PrivacyResponse)this).period));
        }
        else if (this instanceof PrivacyCancel) {
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_CANCEL"),
                    new Pair<>("id", ((PrivacyCancel)this).id));
        }
        else if (this instanceof PrivacyHistoryRequest) {
            // before is a long written as given; the code applies no unit or range check.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_HISTORY_REQUEST"),
                    new Pair<>("id", ((PrivacyHistoryRequest)this).id),
                    new Pair<>("before", ((PrivacyHistoryRequest)this).before));
        }
        else if (this instanceof PrivacyHistoryGrant) {
            // The ids list is put into the map as given, not copied.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_HISTORY_GRANT"),
                    new Pair<>("id", ((PrivacyHistoryGrant)this).id),
                    new Pair<>("ids", ((PrivacyHistoryGrant)this).ids));
        }
        else if (this instanceof PrivacyHistoryDecline) {
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_HISTORY_DECLINE"),
                    new Pair<>("id", ((PrivacyHistoryDecline)this).id));
        }
        else if (this instanceof Receipt) {
            // kind is written as its wire string, and ids as the list of numeric ids.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "RECEIPT"),
                    new Pair<>("kind", ((Receipt)this).kind.wire),
                    new Pair<>("ids", ((Receipt)this).ids));
        }
        else if (this instanceof Unknown) {
            // An unknown payload has no wire form of its own.
            throw new IllegalStateException("unknown messages are never sent");
        }
        else if (this instanceof Keys) {
            // Nests the key and its signature under a single "fallback" object.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "KEYS"),
                    new Pair<>("fallback", map(new Pair<>("key", ((Keys)this).fallbackKey), new Pair<>("signature", ((Keys)this).fallbackSignature)))
            );
        }
        else if (this instanceof ProfilePhoto) {
            // Non-null jpeg bytes become standard base64 text, padded with "=" where needed. A
            // null photo stays null and is written as a null entry, since clean is not applied.
            String photo = ((ProfilePhoto)this).jpeg != null ?
                    new String(Base64.getEncoder().encode(((ProfilePhoto)this).jpeg), StandardCharsets.UTF_8) : null;
            // version is a long written as given.
            message = map(
                    new Pair<>("v", 1L),
                    new Pair<>("type", "PROFILE_PHOTO"),
                    new Pair<>("version", ((ProfilePhoto)this).version),
                    new Pair<>("jpeg", photo));
        }
        else if (this instanceof Renew) {
            // Renew goes out under the type tag SESSION_RENEW, carrying only the sender.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "SESSION_RENEW"),
                    new Pair<>("from", ((Renew)this).from));
        }
        else if (this instanceof SpiritMode) {
            // "sv" is fixed at 1. epoch is widened to a long and is always between 1 and
            // 1,000,000, since the constructor rejects anything else.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "SPIRIT_MODE"),
                    new Pair<>("sv", 1L),
                    new Pair<>("event", ((SpiritMode)this).event.wire),
                    new Pair<>("id", ((SpiritMode)this).id),
                    new Pair<>("epoch", (long)((SpiritMode)this).epoch));
        }
        else if (this instanceof Capabilities) {
            // protectedMedia is an int widened to a long; the other two capabilities are written
            // as booleans.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CAPABILITIES"),
                    new Pair<>("protectedMedia", (long)((Capabilities)this).protectedMedia),
                    new Pair<>("spirit", ((Capabilities)this).spirit),
                    new Pair<>("protectedView", ((Capabilities)this).protectedView));
        }
        else if (this instanceof Gallery) {
            // The share's own wire form becomes the nested "gallery" value.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "GALLERY"),
                    new Pair<>("gallery", ((Gallery)this).share.wire$identity_client()));
        }
        else if (this instanceof GalleryEvent) {
            // Uses the same fixed breach and viewers strings as a protected media event, but names
            // an item rather than a target and has no "observed" or "why" keys.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "GALLERY_EVENT"),
                    new Pair<>("id", ((GalleryEvent)this).id),
                    new Pair<>("item", ((GalleryEvent)this).item),
                    new Pair<>("event", "breach"),
                    new Pair<>("reason", "viewers"),
                    new Pair<>("allowed", (long)((GalleryEvent)this).allowed));
        }
        else if (this instanceof CallInvite) {
            // callId goes under "call" and eventId under "id", as in every call signal. ttlSeconds
            // is widened to a long, and media is always "audio".
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_INVITE"),
                    new Pair<>("call", ((CallInvite)this).callId),
                    new Pair<>("id", ((CallInvite)this).eventId),
                    new Pair<>("at", ((CallInvite)this).at),
                    new Pair<>("ttl", (long)((CallInvite)this).ttlSeconds),
                    new Pair<>("media", "audio"),
                    new Pair<>("sdp", ((CallInvite)this).sdp));
        }
        else if (this instanceof CallAnswer) {
            // An answer carries only the two ids and the SDP, with no timestamp or ttl.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_ANSWER"),
                    new Pair<>("call", ((CallAnswer)this).callId),
                    new Pair<>("id", ((CallAnswer)this).eventId),
                    new Pair<>("sdp", ((CallAnswer)this).sdp));
        }
        else if (this instanceof CallDecline) {
            // A decline carries only the call id and the event id.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_DECLINE"),
                    new Pair<>("call", ((CallDecline)this).callId),
                    new Pair<>("id", ((CallDecline)this).eventId));
        }
        else if (this instanceof CallBusy) {
            // A busy signal has the same shape as a decline and differs only in the type tag.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_BUSY"),
                    new Pair<>("call", ((CallBusy)this).callId),
                    new Pair<>("id", ((CallBusy)this).eventId));
        }
        else if (this instanceof CallCancel) {
            // timeout true sends the reason "timeout", and false sends "cancelled".
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_CANCEL"),
                    new Pair<>("call", ((CallCancel)this).callId),
                    new Pair<>("id", ((CallCancel)this).eventId),
                    new Pair<>("reason", ((CallCancel)this).timeout ? "timeout" : "cancelled"));
        }
        else if (this instanceof CallRenegotiate) {
            // The SDP and the offer flag are written unchanged; the SDP is not checked against
            // SDP_CHARS here.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_RENEGOTIATE"),
                    new Pair<>("call", ((CallRenegotiate)this).callId),
                    new Pair<>("id", ((CallRenegotiate)this).eventId),
                    new Pair<>("sdp", ((CallRenegotiate)this).sdp),
                    new Pair<>("offer", ((CallRenegotiate)this).offer));
        }
        else if (this instanceof CallEnd) {
            // failed true sends the reason "failed", and false sends "hangup".
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_END"),
                    new Pair<>("call", ((CallEnd)this).callId),
                    new Pair<>("id", ((CallEnd)this).eventId),
                    new Pair<>("reason", ((CallEnd)this).failed ? "failed" : "hangup"));
        } else {
            // Reached only by a subclass that has no branch above.
            throw new NoWhenBranchMatchedException();
        }
        // The finished map, in insertion order, is what WireJson serializes.
        return WireJson.toJsonString(message);
    }

    /** Reads back the text {@link #encode()} writes; see ContactMessageWire. */
    public static ContactMessage decode(String json) {
        return ContactMessageWire.decodeContactMessage(json);
    }

    /**
     * SafeVarargs is allowed because the method is private and static; it silences the warning
     * about a generic Pair array.
     */
    @SafeVarargs
    private static Map<String, Object> map(Pair<String,?>... values) {
        // Kotlin's mapOf with several pairs keeps insertion order, so JSON keys appear in argument
        // order. A repeated key keeps its first position but takes the later value. A single pair
        // yields a read-only singleton map.
        return MapsKt.mapOf(values);
    }

    /** Copies the map without its null-valued entries, keeping the order. */
    private static Map<String,Object> clean(Map<String,Object> input) {
        // LinkedHashMap keeps the input's key order in the copy.
        Map<String, Object> out = new LinkedHashMap<>();
        for(Map.Entry<String,Object> entry : input.entrySet()){
            // Only null values are removed; empty strings, zero and false stay.
            if(entry.getValue() != null) out.put(entry.getKey(), entry.getValue());
        }
        return out;
    }

    /**
     * Reports only the subclass's simple name, read through Kotlin reflection, and never any
     * field. ProfilePhoto overrides this.
     */
    @Override public String toString() {
        return "ContactMessage(" + Reflection.getOrCreateKotlinClass(getClass()).getSimpleName() + ", redacted)";
    }

    /*
     * Holds a contact acceptance: the sender and the mailbox to reply through, which encode writes as
     * a nested id and writeToken object.
     */

    /**
     * A contact accept, carrying the mailbox the request's author replies through.
     */
    public static final class Accept extends ContactMessage {
        public final String from;
        /** The mailbox the request's author replies through. */
        public final IntroMailbox replyMailbox;
        public Accept(String from, IntroMailbox replyMailbox) {
            this.from = from; this.replyMailbox = replyMailbox;
        }
    }

    /*
     * Holds an attachment message. encode writes the descriptor's wire form, drops a null id, replyTo,
     * seq and period, and writes pv 1 only when aware is true.
     */
    public static final class Attachment extends ContactMessage {
        public final String id;
        public final AttachmentDescriptor attachment;
        public final String replyTo;
        public final Long seq;
        public final String period;
        public final boolean aware;
        public Attachment(String id, AttachmentDescriptor attachment, String replyTo, Long seq, String period, boolean aware) {
            this.id = id; this.attachment = attachment; this.replyTo = replyTo;
            this.seq = seq; this.period = period; this.aware = aware;
        }
    }

    /*
     * Common base for call signals, so callers can read any signal's call id the same way.
     */
    public abstract static class Call extends ContactMessage {
        /** The id shared by every signal of one call. */
        public abstract String getCallId();
    }

    /*
     * Holds the answer to a call invite: the call id, this signal's own event id and the answering
     * SDP, sent as CALL_ANSWER.
     */

    /** The answer to a call invitation. */
    public static final class CallAnswer extends Call {
        public final String callId;
        public final String eventId;
        public final String sdp;
        public CallAnswer(String callId, String eventId, String sdp) {
            this.callId = callId; this.eventId = eventId; this.sdp = sdp;
        }
        @Override public String getCallId() { return callId; }
    }

    /*
     * Holds a busy signal for a call, carrying only the call id and this signal's event id.
     */
    public static final class CallBusy extends Call {
        public final String callId;
        public final String eventId;
        public CallBusy(String callId, String eventId) {
            this.callId = callId; this.eventId = eventId;
        }
        @Override public String getCallId() { return callId; }
    }

    /*
     * Holds a call cancellation. timeout true is sent as reason "timeout" and false as "cancelled",
     * next to the call and event ids.
     */
    public static final class CallCancel extends Call {
        public final String callId;
        public final String eventId;
        public final boolean timeout;
        public CallCancel(String callId, String eventId, boolean timeout) {
            this.callId = callId; this.eventId = eventId; this.timeout = timeout;
        }
        @Override public String getCallId() { return callId; }
    }

    /*
     * Holds a declined call, carrying only the call id and this signal's event id, sent as
     * CALL_DECLINE.
     */
    public static final class CallDecline extends Call {
        public final String callId;
        public final String eventId;
        public CallDecline(String callId, String eventId) {
            this.callId = callId; this.eventId = eventId;
        }
        @Override public String getCallId() { return callId; }
    }

    /*
     * Holds the end of a call. failed true is sent as reason "failed", otherwise "hangup", with the
     * call and event ids.
     */
    public static final class CallEnd extends Call {
        public final String callId;
        public final String eventId;
        public final boolean failed;
        public CallEnd(String callId, String eventId, boolean failed) {
            this.callId = callId; this.eventId = eventId; this.failed = failed;
        }
        @Override public String getCallId() { return callId; }
    }

    /*
     * Holds a call invite. encode writes callId as "call", eventId as "id", the at value, the ttl
     * widened to a long, the SDP and a fixed media value of "audio".
     */

    /**
     * The call offer: the caller's SDP plus a client-stamped send time.
     */
    public static final class CallInvite extends Call {
        public final String callId;
        public final String eventId;
        public final long at;
        public final int ttlSeconds;
        public final String sdp;
        public CallInvite(String callId, String eventId, long at, int ttlSeconds, String sdp) {
            this.callId = callId; this.eventId = eventId; this.at = at;
            this.ttlSeconds = ttlSeconds; this.sdp = sdp;
        }
        @Override public String getCallId() { return callId; }
    }

    /*
     * Holds a renegotiation within a call: a new SDP and an offer flag, which encode writes unchanged
     * next to the call and event ids.
     */
    public static final class CallRenegotiate extends Call {
        public final String callId;
        public final String eventId;
        public final String sdp;
        public final boolean offer;
        public CallRenegotiate(String callId, String eventId, String sdp, boolean offer) {
            this.callId = callId; this.eventId = eventId; this.sdp = sdp; this.offer = offer;
        }
        @Override public String getCallId() { return callId; }
    }

    /*
     * Holds what the sender supports. encode writes protectedMedia widened to a long and the two flags
     * as booleans.
     */
    public static final class Capabilities extends ContactMessage {
        public final int protectedMedia;
        public final boolean spirit;
        public final boolean protectedView;
        public Capabilities(int protectedMedia, boolean spirit, boolean protectedView) {
            this.protectedMedia = protectedMedia; this.spirit = spirit;
            this.protectedView = protectedView;
        }
    }

    /*
     * Holds a declined contact request, carrying only the sender.
     */
    public static final class Decline extends ContactMessage { public final String from;
        public Decline(String from) { this.from = from; } }

    /*
     * Holds the delete of one message by target; encode keeps a null target as an entry rather than
     * dropping it.
     */

    /**
     * Deletes one of the sender's own messages; [target] may be null.
     */
    public static final class Delete extends ContactMessage {
        public final String target;
        public Delete(String target) { this.target = target; }
    }

    /*
     * Holds a delete request with its own id and the id of the target message.
     */
    public static final class DeleteBoth extends ContactMessage {
        public final String id;
        public final String target;
        public DeleteBoth(String id, String target) { this.id = id; this.target = target; }
    }

    /*
     * Wraps a gallery share; encode nests the share's own wire form.
     */
    public static final class Gallery extends ContactMessage {
        public final GalleryShare share;
        public Gallery(GalleryShare share) { this.share = share; }
    }

    /*
     * Holds a gallery breach signal. The constructor takes allowed first, then id and item, which
     * differs from the field order.
     */

    /** A peer's breach signal about one shared gallery item. */
    public static final class GalleryEvent extends ContactMessage {
        public final String id;
        public final String item;
        public final int allowed;
        public GalleryEvent(int allowed, String id, String item) {
            this.id = id; this.item = item; this.allowed = allowed;
        }
    }

    /*
     * Holds a fallback key and its signature, which encode nests under one "fallback" object.
     */
    public static final class Keys extends ContactMessage {
        public final String fallbackKey;
        public final String fallbackSignature;
        public Keys(String fallbackKey, String fallbackSignature) { this.fallbackKey = fallbackKey; this.fallbackSignature = fallbackSignature; }
    }

    /*
     * Holds a privacy cancel, carrying only its id.
     */
    public static final class PrivacyCancel extends ContactMessage {
        public final String id;
        public PrivacyCancel(String id) { this.id = id; }
    }

    /*
     * Holds a refusal of a privacy history request, identified by id.
     */
    public static final class PrivacyHistoryDecline extends ContactMessage {
        public final String id;
        public PrivacyHistoryDecline(String id) { this.id = id; }
    }

    /*
     * Holds a granted privacy history request: its own id and the list of message ids, which encode
     * writes unchanged.
     */


    public static final class PrivacyHistoryGrant extends ContactMessage {
        public final String id;
        public final ArrayList<String> ids;
        public PrivacyHistoryGrant(String id, ArrayList<String> ids) {
            this.id = id; this.ids = ids;
        }
    }

    /*
     * Holds a privacy history request. The constructor takes before first, then id, which differs from
     * the field order.
     */
    public static final class PrivacyHistoryRequest extends ContactMessage {
        public final String id;
        public final long before;
        public PrivacyHistoryRequest(long before, String id) {
            this.id = id; this.before = before;
        }
    }

    /*
     * Holds a privacy toggle request; encode writes on as the string "on" or "off" under the key
     * "target".
     */

    /** Asks the peer to turn privacy on or off. */
    public static final class PrivacyRequest extends ContactMessage {
        public final String id;
        public final boolean on;
        public PrivacyRequest(String id, boolean on) { this.id = id; this.on = on; }
    }

    /*
     * Holds the reply to a privacy request. The constructor takes period before accept, and encode
     * writes period unchanged even when null.
     */

    /** Accept or refuse a peer's privacy request; acceptance names a period. */
    public static final class PrivacyResponse extends ContactMessage {
        public final String id;
        public final boolean accept;
        /** period string when accepting. */
        public final String period;
        public PrivacyResponse(String id, String period, boolean accept) {
            this.id = id; this.accept = accept; this.period = period;
        }
    }

    /*
     * Holds a versioned profile photo as raw bytes, which encode turns into base64. toString reports
     * only the version and the byte count, 0 when null, never the bytes.
     */

    /**
     * The peer's numbered profile photo; [jpeg] may be null.
     */
    public static final class ProfilePhoto extends ContactMessage {
        public final long version;
        public final byte[] jpeg;

        public ProfilePhoto(long version, byte[] jpeg) { this.version = version; this.jpeg = jpeg;       }

        @Override
        public String toString() {
            int size = 0;
            if (jpeg != null) {
                size = jpeg.length;
            }
            return "ProfilePhoto(v" + version + ", " + size + " bytes)";
        }
    }

    /*
     * Holds media whose viewing is governed by a policy, with the same optional id, replyTo, seq,
     * period and aware handling as an attachment. The constructor assigns every field, then validates.
     * It throws IllegalArgumentException when the attachment has a thumbnail or a name, or is neither
     * a photo nor a video whose policy version is 2.
     */
    public static final class ProtectedMedia extends ContactMessage {
        public final String id;

        public final AttachmentDescriptor attachment;

        public final ProtectedMediaPolicy policy;

        public final String replyTo;
        public final Long seq;

        public final String period;

        public final boolean aware;


        public ProtectedMedia(String id, AttachmentDescriptor attachment, ProtectedMediaPolicy policy, String replyTo, Long seq, String period, boolean aware) {
            this.id = id;
            this.attachment = attachment;
            this.policy = policy;
            this.replyTo = replyTo;
            this.seq = seq;
            this.period = period;
            this.aware = aware;
            // Only a photo, or a video under policy version 2, without thumbnail or name.
            if (attachment.thumbnail == null && attachment.name == null) {
                AttachmentKind kind = attachment.kind;
                // && binds tighter than ||, so a photo passes whatever the policy is, and its policy
                // is not read here. A video with policy version 1 falls through to the throw.
                if (kind == AttachmentKind.Photo || kind == AttachmentKind.Video && policy.version == 2) {
                    return;
                }
            }
            throw new IllegalArgumentException("protected media carries no thumbnail or name; a video only under pv:2");
        }

    }

    /*
     * Holds a breach report about a protected media item. encode adds fixed event, reason and observed
     * strings and writes this object's reason only as "why".
     */
    public static final class ProtectedMediaEvent extends ContactMessage {
        public final String id;
        public final String target;

        public final int allowed;

        /** The breach reason, or null. */
        public final ProtectedBreachReason reason;

        public ProtectedMediaEvent(String id, String target, int allowed, ProtectedBreachReason reason) {
            this.id = id;
            this.target = target;
            this.allowed = allowed;
            this.reason = reason;
        }
    }

    /*
     * Holds an unavailable status; encode sends it under the PROTECTED_MEDIA_EVENT type with event
     * "status".
     */

    /** The peer's answer that a protected media item is unavailable. */
    public static final class ProtectedMediaStatus extends ContactMessage {
        public final String id;
        public final String target;
        public ProtectedMediaStatus(String id, String target) { this.id = id; this.target = target; }
    }

    /*
     * Holds a receipt of one kind for a list of numeric message ids.
     */


    public static final class Receipt extends ContactMessage {
        public final ReceiptKind kind;
        public final List<String> ids;
        public Receipt(ReceiptKind kind, List<String> ids) { this.kind = kind; this.ids = ids; }
    }

    /*
     * Holds a session renewal, sent as SESSION_RENEW with the sender.
     */
    public static final class Renew extends ContactMessage {
        public final String from;
        public Renew(String from) { this.from = from; }
    }

    /*
     * Holds a contact request. encode writes the mailbox as a nested id and writeToken object and
     * keeps a null directory invite as an entry rather than dropping it.
     */

    /**
     * A contact request: the sender, the mailbox to reply through and an
     * optional directory invite.
     */
    public static final class Request extends ContactMessage {
        public final String from;

        public final IntroMailbox replyMailbox;

        public final String directoryInvite;

        public Request(String from, IntroMailbox replyMailbox, String directoryInvite) {
            this.from = from; this.replyMailbox = replyMailbox; this.directoryInvite = directoryInvite;
        }
    }

    /*
     * Holds a spirit mode event. After assigning the fields, the constructor rejects an epoch outside
     * 1 to 1,000,000 inclusive with IllegalArgumentException.
     */
    public static final class SpiritMode extends ContactMessage {
        public final SpiritModeEvent event;
        public final String id;
        public final int epoch;

        public SpiritMode(SpiritModeEvent event, String id, int epoch) {
            this.event = event;
            this.id = id;
            this.epoch = epoch;
            if (epoch >= 1 && epoch < 1000001) {
                return;
            }
            throw new IllegalArgumentException("epoch");
        }
    }

    /*
     * Holds a chat text. encode leaves out a null id, replyTo, seq or period, and writes pv 1 only
     * when aware is true.
     */
    public static final class Text extends ContactMessage {
        public final String text;
        public final String id;
        public final String replyTo;
        public final Long seq;
        public final String period;
        public final boolean aware;

        /** Each bit set in {@code defaults} (2, 4, 8, 0x10) leaves the matching field null; aware is true. */
        public Text(String text, String id, String replyTo, Long seq, String period, int defaults) {
            // Example: defaults 0x0A, which is 2 | 8, nulls id and seq but keeps replyTo and period.
            // The 1 bit and bits above 0x10 have no effect.
            this(text, (defaults & 2) != 0 ? null : id, (defaults & 4) != 0 ? null : replyTo,
                    (defaults & 8) != 0 ? null : seq, (defaults & 0x10) != 0 ? null : period, true);
        }

        public Text(String text, String id, String replyTo, Long seq, String period, boolean aware) {
            this.text = text; this.id = id; this.replyTo = replyTo;
            this.seq = seq; this.period = period; this.aware = aware;
        }
    }

    /** A payload of an unknown type; it is never sent. */
    public static final class Unknown extends ContactMessage {}
}
