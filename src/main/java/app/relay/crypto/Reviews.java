package app.relay.crypto;

import java.util.regex.Pattern;

import kotlin.text.Charsets;

/// Constants for review signing.
public abstract class Reviews {

    /// `"spirit-review-v1"` as ASCII bytes.
    public final static byte[] LABEL = "spirit-review-v1".getBytes(Charsets.US_ASCII);

    static {
        // Listing-id pattern: `lst_` and exactly 16 characters of `[A-Za-z0-9_-]`.
        Pattern.compile("^lst_[A-Za-z0-9_-]{16}$");
    }
}
