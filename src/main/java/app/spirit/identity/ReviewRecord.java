/*
 * Encodes the three review-record variants as JSON by building one map per variant and passing it
 * to Json.stringify. Byte fields are written in Base64url form. A ready record nests its token as
 * an already-encoded JSON string inside the outer object.
 */
package app.spirit.identity;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.MapsKt;

public abstract class ReviewRecord {

    /** Encodes this record as a JSON string. */
    public final String encode() {
        Map m;
        if (this instanceof Requested r) {
            // The state bytes go out under the key blind, beside listingId, keyId and serial.
            m = MapsKt.mapOf(
                    new kotlin.Pair("state", "requested"),
                    new kotlin.Pair("listingId", r.listingId),
                    new kotlin.Pair("keyId", r.keyId),
                    new kotlin.Pair("serial", AvatarHelpers.base64UrlEncode(r.serial)),
                    new kotlin.Pair("blind", AvatarHelpers.base64UrlEncode(r.state))
            );
        }
        else if (this instanceof Ready rr) {
            ReviewToken t = rr.token;
            // The token map is stringified first and stored as a string value, so a reader must
            // decode that inner text a second time.
            m = MapsKt.mapOf(
                    new kotlin.Pair("state", "ready"),
                    new kotlin.Pair(
                            "token",
                            WireJson.toJsonString(MapsKt.mapOf(
                                    new kotlin.Pair("listingId", t.getListingId()),
                                    new kotlin.Pair("keyId", t.getKeyId()),
                                    new kotlin.Pair("serial", AvatarHelpers.base64UrlEncode(t.getSerial())),
                                    new kotlin.Pair("finished", Base64.getUrlEncoder().withoutPadding().encodeToString(t.getFinished()))
                            ))
                    )
            );
        }
        else if (this.equals(Posted.INSTANCE)) {
            // Posted is matched by equality with its singleton, not by type, and writes only its
            // state.
            m = Collections.singletonMap("state", "posted");
        }
        else {
            // Any other subclass of ReviewRecord makes encode throw.
            throw new NoWhenBranchMatchedException();
        }

        return Json.INSTANCE.stringify(m);
    }

    /*
     * Stateless singleton marking a posted review; encode writes only its state.
     */
    public static final class Posted extends ReviewRecord {
        public static final Posted INSTANCE = new Posted();
    }

    /*
     * Wraps a review token, and toString prints fixed text so the token's contents never appear in it.
     */
    public static final class Ready extends ReviewRecord {
        public final ReviewToken token;

        public Ready(ReviewToken token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return "ReviewRecord.Ready(redacted)";
        }

    }

    /*
     * Holds a pending review's listing and key ids plus serial and state bytes, all stored as given.
     * toString prints fixed text instead of any field, and encode writes state under the key blind.
     */
    public static final class Requested extends ReviewRecord {
        public final String listingId;
        public final String keyId;
        public final byte[] serial;
        public final byte[] state;

        public Requested(String listingId, String keyId, byte[] serial, byte[] state) {
            super();
            this.listingId = listingId;
            this.keyId = keyId;
            this.serial = serial;
            this.state = state;
        }

        @Override
        public String toString() {
            return "ReviewRecord.Requested(redacted)";
        }

    }
}
