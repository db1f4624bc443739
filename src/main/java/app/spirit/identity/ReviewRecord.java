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
import kotlin.collections.MapsKt__MapsKt;

public abstract class ReviewRecord {

    /** Encodes this record as a JSON string. */
    public final String encode() {
        Map m;
        if (this instanceof ReviewRecord$Requested r) {
            // The state bytes go out under the key blind, beside listingId, keyId and serial.
            m = MapsKt__MapsKt.mapOf(
                    new kotlin.Pair("state", "requested"),
                    new kotlin.Pair("listingId", r.listingId),
                    new kotlin.Pair("keyId", r.keyId),
                    new kotlin.Pair("serial", AvatarHelpers.base64UrlEncode(r.serial)),
                    new kotlin.Pair("blind", AvatarHelpers.base64UrlEncode(r.state))
            );
        }
        else if (this instanceof ReviewRecord$Ready rr) {
            ReviewToken t = rr.token;
            // The token map is stringified first and stored as a string value, so a reader must
            // decode that inner text a second time.
            m = MapsKt__MapsKt.mapOf(
                    new kotlin.Pair("state", "ready"),
                    new kotlin.Pair(
                            "token",
                            AvatarHelpers.toJsonString(MapsKt__MapsKt.mapOf(
                                    new kotlin.Pair("listingId", t.listingId),
                                    new kotlin.Pair("keyId", t.keyId),
                                    new kotlin.Pair("serial", AvatarHelpers.base64UrlEncode(t.serial)),
                                    new kotlin.Pair("finished", Base64.getUrlEncoder().withoutPadding().encodeToString(t.finished))
                            ))
                    )
            );
        }
        else if (this.equals(ReviewRecord$Posted.INSTANCE)) {
            // Posted is matched by equality with its singleton, not by type, and writes only its
            // state.
            m = Collections.singletonMap("state", "posted");
        }
        else {
            // Any other subclass of ReviewRecord makes encode throw.
            throw new NoWhenBranchMatchedException();
        }

        return Json.stringify(m);
    }
}
