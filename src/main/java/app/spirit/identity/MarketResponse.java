/*
 * Holds a reply's status code and raw body bytes, both stored as passed.
 */
package app.spirit.identity;

import kotlin.text.Charsets;

/** A market reply: its status and its body. */
public final class MarketResponse {
    public final int status;
    public final byte[] body;

    public MarketResponse(int status, byte[] body) {
        this.status = status;
        this.body = body;
    }

    /** The body viewed as UTF-8. Decodes on each call. */
    public String getText() {
        // Malformed UTF-8 sequences become replacement characters rather than throwing.
        return new String(body, Charsets.UTF_8);
    }
}
