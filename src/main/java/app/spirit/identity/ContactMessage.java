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
     * not change the result. The abstract ContactMessage$Call has no branch of its own, and each
     * of its subclasses is tested directly. A new subclass needs its own branch here, or it
     * reaches the final else and throws.
     */
    public final String encode() {
        Map<String, Object> message;
        if (this instanceof ContactMessage$Request) {
            // The mailbox is nested as an object with keys "id" and "writeToken", the latter read
            // from its write field. A null replyMailbox throws NullPointerException.
            // directoryInvite is put even when null, because this branch skips clean.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CONTACT_REQUEST"),
                    new Pair<>("from", ((ContactMessage$Request) this).from),
                    new Pair<>("replyMailbox", map(new Pair<>("id", ((ContactMessage$Request) this).replyMailbox.id),
                            new Pair<>("writeToken", ((ContactMessage$Request) this).replyMailbox.write))),
                    new Pair<>("directoryInvite", ((ContactMessage$Request) this).directoryInvite));
        }
        else if (this instanceof ContactMessage$Accept) {
            // Uses the same nested mailbox shape as a request but has no directory invite key.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CONTACT_ACCEPT"),
                    new Pair<>("from", ((ContactMessage$Accept)this).from),
                    new Pair<>("replyMailbox", map(new Pair<>("id", ((ContactMessage$Accept)this).replyMailbox.id),
                            new Pair<>("writeToken", ((ContactMessage$Accept)this).replyMailbox.write))));
        }
        else if (this instanceof ContactMessage$Decline) {
            // A decline carries only the sender, which is written even when null.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CONTACT_DECLINE"),
                    new Pair<>("from", ((ContactMessage$Decline)this).from));
        }
        else if (this instanceof ContactMessage$Text) {
            // pv is 1 only when aware is true. Otherwise it is null, and clean then removes it, so
            // a text that is not aware has no "pv" key at all.
            Long pv = !((ContactMessage$Text)this).aware ? null : 1L;
            // Example: text "hi", id "a", replyTo null, seq 5, period null, aware false encodes
            // with keys v, type, text, id, seq in that order, because clean drops replyTo, pp and
            // pv.
            message = clean(map(new Pair<>("v", 1L),
                            new Pair<>("type", "TEXT"),
                            new Pair<>("text", ((ContactMessage$Text)this).text),
                            new Pair<>("id", ((ContactMessage$Text)this).id),
                            new Pair<>("replyTo", ((ContactMessage$Text)this).replyTo),
                            new Pair<>("seq", ((ContactMessage$Text)this).seq),
                            new Pair<>("pp", ((ContactMessage$Text)this).period),
                            new Pair<>("pv", pv)
            ));
        }
        else if (this instanceof ContactMessage$Attachment) {
            // Follows the same pv rule as a text. The descriptor's own wire form becomes the
            // nested "attachment" value, so a null attachment throws NullPointerException here.
            Long pv = !((ContactMessage$Attachment)this).aware ? null : 1L;
            message = clean(map(new Pair<>("v", 1L),
                            new Pair<>("type", "ATTACHMENT"),
                            new Pair<>("id", ((ContactMessage$Attachment)this).id),
                            new Pair<>("replyTo", ((ContactMessage$Attachment)this).replyTo),
                            new Pair<>("seq", ((ContactMessage$Attachment)this).seq),
                            new Pair<>("pp", ((ContactMessage$Attachment)this).period),
                            new Pair<>("pv", pv),
                            new Pair<>("attachment", ((ContactMessage$Attachment) this).attachment.wire$identity_client())
            ));
        }
        else if (this instanceof ContactMessage$ProtectedMedia) {
            // The policy's wire form is added after the attachment's. Both are dereferenced here
            // and must be non-null, although the constructor never reads the policy of a photo.
            Long pv = !((ContactMessage$ProtectedMedia)this).aware ? null : 1L;
            message = clean(map(new Pair<>("v", 1L),
                            new Pair<>("type", "PROTECTED_MEDIA"),
                            new Pair<>("id", ((ContactMessage$ProtectedMedia)this).id),
                            new Pair<>("replyTo", ((ContactMessage$ProtectedMedia) this).replyTo),
                            new Pair<>("seq", ((ContactMessage$ProtectedMedia)this).seq),
                            new Pair<>("pp", ((ContactMessage$ProtectedMedia)this).period),
                            new Pair<>("pv", pv),
                            new Pair<>("attachment", ((ContactMessage$ProtectedMedia)this).attachment.wire$identity_client()),
                            new Pair<>("policy", ((ContactMessage$ProtectedMedia)this).policy.wire$identity_client())
            ));
        }
        else if (this instanceof ContactMessage$ProtectedMediaEvent) {
            // event, reason and observed are fixed strings, and allowed is widened to a long.
            // "why" holds the reason's wire value or null, and without clean a null "why" stays in
            // the map as an entry.
            message = map(new Pair<>("v", 1L),
                            new Pair<>("type", "PROTECTED_MEDIA_EVENT"),
                            new Pair<>("id", ((ContactMessage$ProtectedMediaEvent)this).id),
                            new Pair<>("target", ((ContactMessage$ProtectedMediaEvent)this).target),
                            new Pair<>("event", "breach"),
                            new Pair<>("reason", "viewers"),
                            new Pair<>("allowed", (long)((ContactMessage$ProtectedMediaEvent)this).allowed),
            new Pair<>("observed", "more"),
                    new Pair<>("why", ((ContactMessage$ProtectedMediaEvent)this).reason == null ? null : ((ContactMessage$ProtectedMediaEvent)this).reason.wire)
            );
        }
        else if (this instanceof ContactMessage$ProtectedMediaStatus) {
            // A status reuses the PROTECTED_MEDIA_EVENT type tag. A receiver can tell it apart
            // from a breach only by event being "status" rather than "breach".
            message = map(new Pair<>("v", 1L),
                            new Pair<>("type", "PROTECTED_MEDIA_EVENT"),
                            new Pair<>("id", ((ContactMessage$ProtectedMediaStatus)this).id),
                            new Pair<>("target", ((ContactMessage$ProtectedMediaStatus)this).target),
                            new Pair<>("event", "status"),
                            new Pair<>("status", "unavailable")
            );
        }
        else if (this instanceof ContactMessage$Delete) {
            // A null target is kept as an entry, not dropped.
            message = map(new Pair<>("v", 1L),
                            new Pair<>("type", "DELETE"),
                            new Pair<>("target", ((ContactMessage$Delete)this).target)
            );
        }
        else if (this instanceof ContactMessage$DeleteBoth) {
            // The message's own id and the target's id are written under separate keys, both
            // unchanged.
            message = map(new Pair<>("v", 1L),
                            new Pair<>("type", "DELETE_BOTH"),
                            new Pair<>("id", ((ContactMessage$DeleteBoth)this).id),
                            new Pair<>("target", ((ContactMessage$DeleteBoth)this).target)
            );
        }
        else if (this instanceof ContactMessage$PrivacyRequest) {
            // The boolean on is sent as the string "on" or "off" under the key "target", not as a
            // JSON boolean.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_REQUEST"),
                    new Pair<>("id", ((ContactMessage$PrivacyRequest)this).id),
                    new Pair<>("target", ((ContactMessage$PrivacyRequest)this).on ? "on" : "off"));
        }
        else if (this instanceof ContactMessage$PrivacyResponse) {
            // accept stays a boolean, and period is written unchanged, so a refusal with no period
            // carries a null entry.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_RESPONSE"),
                    new Pair<>("id", ((ContactMessage$PrivacyResponse)this).id),
                    new Pair<>("accept", ((ContactMessage$PrivacyResponse)this).accept),
                    new Pair<>("period", ((ContactMessage$PrivacyResponse)this).period));
        }
        else if (this instanceof ContactMessage$PrivacyCancel) {
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_CANCEL"),
                    new Pair<>("id", ((ContactMessage$PrivacyCancel)this).id));
        }
        else if (this instanceof ContactMessage$PrivacyHistoryRequest) {
            // before is a long written as given; the code applies no unit or range check.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_HISTORY_REQUEST"),
                    new Pair<>("id", ((ContactMessage$PrivacyHistoryRequest)this).id),
                    new Pair<>("before", ((ContactMessage$PrivacyHistoryRequest)this).before));
        }
        else if (this instanceof ContactMessage$PrivacyHistoryGrant) {
            // The ids list is put into the map as given, not copied.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_HISTORY_GRANT"),
                    new Pair<>("id", ((ContactMessage$PrivacyHistoryGrant)this).id),
                    new Pair<>("ids", ((ContactMessage$PrivacyHistoryGrant)this).ids));
        }
        else if (this instanceof ContactMessage$PrivacyHistoryDecline) {
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "PRIVACY_HISTORY_DECLINE"),
                    new Pair<>("id", ((ContactMessage$PrivacyHistoryDecline)this).id));
        }
        else if (this instanceof ContactMessage$Receipt) {
            // kind is written as its wire string, and ids as the list of numeric ids.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "RECEIPT"),
                    new Pair<>("kind", ((ContactMessage$Receipt)this).kind.wire),
                    new Pair<>("ids", ((ContactMessage$Receipt)this).ids));
        }
        else if (this instanceof ContactMessage$Unknown) {
            // An unknown payload has no wire form of its own.
            throw new IllegalStateException("unknown messages are never sent");
        }
        else if (this instanceof ContactMessage$Keys) {
            // Nests the key and its signature under a single "fallback" object.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "KEYS"),
                    new Pair<>("fallback", map(new Pair<>("key", ((ContactMessage$Keys)this).fallbackKey), new Pair<>("signature", ((ContactMessage$Keys)this).fallbackSignature)))
            );
        }
        else if (this instanceof ContactMessage$ProfilePhoto) {
            // Non-null jpeg bytes become standard base64 text, padded with "=" where needed. A
            // null photo stays null and is written as a null entry, since clean is not applied.
            String photo = ((ContactMessage$ProfilePhoto)this).jpeg != null ?
                    new String(Base64.getEncoder().encode(((ContactMessage$ProfilePhoto)this).jpeg), StandardCharsets.UTF_8) : null;
            // version is a long written as given.
            message = map(
                    new Pair<>("v", 1L),
                    new Pair<>("type", "PROFILE_PHOTO"),
                    new Pair<>("version", ((ContactMessage$ProfilePhoto)this).version),
                    new Pair<>("jpeg", photo));
        }
        else if (this instanceof ContactMessage$Renew) {
            // Renew goes out under the type tag SESSION_RENEW, carrying only the sender.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "SESSION_RENEW"),
                    new Pair<>("from", ((ContactMessage$Renew)this).from));
        }
        else if (this instanceof ContactMessage$SpiritMode) {
            // "sv" is fixed at 1. epoch is widened to a long and is always between 1 and
            // 1,000,000, since the constructor rejects anything else.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "SPIRIT_MODE"),
                    new Pair<>("sv", 1L),
                    new Pair<>("event", ((ContactMessage$SpiritMode)this).event.wire),
                    new Pair<>("id", ((ContactMessage$SpiritMode)this).id),
                    new Pair<>("epoch", (long)((ContactMessage$SpiritMode)this).epoch));
        }
        else if (this instanceof ContactMessage$Capabilities) {
            // protectedMedia is an int widened to a long; the other two capabilities are written
            // as booleans.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CAPABILITIES"),
                    new Pair<>("protectedMedia", (long)((ContactMessage$Capabilities)this).protectedMedia),
                    new Pair<>("spirit", ((ContactMessage$Capabilities)this).spirit),
                    new Pair<>("protectedView", ((ContactMessage$Capabilities)this).protectedView));
        }
        else if (this instanceof ContactMessage$Gallery) {
            // The share's own wire form becomes the nested "gallery" value.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "GALLERY"),
                    new Pair<>("gallery", ((ContactMessage$Gallery)this).share.wire$identity_client()));
        }
        else if (this instanceof ContactMessage$GalleryEvent) {
            // Uses the same fixed breach and viewers strings as a protected media event, but names
            // an item rather than a target and has no "observed" or "why" keys.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "GALLERY_EVENT"),
                    new Pair<>("id", ((ContactMessage$GalleryEvent)this).id),
                    new Pair<>("item", ((ContactMessage$GalleryEvent)this).item),
                    new Pair<>("event", "breach"),
                    new Pair<>("reason", "viewers"),
                    new Pair<>("allowed", (long)((ContactMessage$GalleryEvent)this).allowed));
        }
        else if (this instanceof ContactMessage$CallInvite) {
            // callId goes under "call" and eventId under "id", as in every call signal. ttlSeconds
            // is widened to a long, and media is always "audio".
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_INVITE"),
                    new Pair<>("call", ((ContactMessage$CallInvite)this).callId),
                    new Pair<>("id", ((ContactMessage$CallInvite)this).eventId),
                    new Pair<>("at", ((ContactMessage$CallInvite)this).at),
                    new Pair<>("ttl", (long)((ContactMessage$CallInvite)this).ttlSeconds),
                    new Pair<>("media", "audio"),
                    new Pair<>("sdp", ((ContactMessage$CallInvite)this).sdp));
        }
        else if (this instanceof ContactMessage$CallAnswer) {
            // An answer carries only the two ids and the SDP, with no timestamp or ttl.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_ANSWER"),
                    new Pair<>("call", ((ContactMessage$CallAnswer)this).callId),
                    new Pair<>("id", ((ContactMessage$CallAnswer)this).eventId),
                    new Pair<>("sdp", ((ContactMessage$CallAnswer)this).sdp));
        }
        else if (this instanceof ContactMessage$CallDecline) {
            // A decline carries only the call id and the event id.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_DECLINE"),
                    new Pair<>("call", ((ContactMessage$CallDecline)this).callId),
                    new Pair<>("id", ((ContactMessage$CallDecline)this).eventId));
        }
        else if (this instanceof ContactMessage$CallBusy) {
            // A busy signal has the same shape as a decline and differs only in the type tag.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_BUSY"),
                    new Pair<>("call", ((ContactMessage$CallBusy)this).callId),
                    new Pair<>("id", ((ContactMessage$CallBusy)this).eventId));
        }
        else if (this instanceof ContactMessage$CallCancel) {
            // timeout true sends the reason "timeout", and false sends "cancelled".
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_CANCEL"),
                    new Pair<>("call", ((ContactMessage$CallCancel)this).callId),
                    new Pair<>("id", ((ContactMessage$CallCancel)this).eventId),
                    new Pair<>("reason", ((ContactMessage$CallCancel)this).timeout ? "timeout" : "cancelled"));
        }
        else if (this instanceof ContactMessage$CallRenegotiate) {
            // The SDP and the offer flag are written unchanged; the SDP is not checked against
            // SDP_CHARS here.
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_RENEGOTIATE"),
                    new Pair<>("call", ((ContactMessage$CallRenegotiate)this).callId),
                    new Pair<>("id", ((ContactMessage$CallRenegotiate)this).eventId),
                    new Pair<>("sdp", ((ContactMessage$CallRenegotiate)this).sdp),
                    new Pair<>("offer", ((ContactMessage$CallRenegotiate)this).offer));
        }
        else if (this instanceof ContactMessage$CallEnd) {
            // failed true sends the reason "failed", and false sends "hangup".
            message = map(new Pair<>("v", 1L),
                    new Pair<>("type", "CALL_END"),
                    new Pair<>("call", ((ContactMessage$CallEnd)this).callId),
                    new Pair<>("id", ((ContactMessage$CallEnd)this).eventId),
                    new Pair<>("reason", ((ContactMessage$CallEnd)this).failed ? "failed" : "hangup"));
        } else {
            // Reached only by a subclass that has no branch above.
            throw new NoWhenBranchMatchedException();
        }
        // The finished map, in insertion order, is what WireJson serializes.
        return WireJson.toJsonString(message);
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
     * field. ContactMessage$ProfilePhoto overrides this.
     */
    @Override public String toString() {
        return "ContactMessage(" + Reflection.getOrCreateKotlinClass(getClass()).getSimpleName() + ", redacted)";
    }
}
