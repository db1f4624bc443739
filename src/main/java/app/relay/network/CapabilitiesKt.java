/*
 * Checks the format of capability tokens against one anchored pattern, and throws
 * IllegalStateException on any mismatch.
 */
package app.relay.network;

import kotlin.text.Regex;

/**
 * Validates capability tokens: URL-safe base64 characters, 20 to 96 long.
 */
public abstract class CapabilitiesKt {
    /**
     * The anchors force the whole string to match, so a 19-character token fails, 20 passes and 97
     * fails.
     */
    public static final Regex TOKEN = new Regex("^[A-Za-z0-9_-]{20,96}$");

    public static void checkToken(String s) {
        if (!TOKEN.matches(s)) {
            // The message leaves out the token, so the rejected value never reaches exception
            // text.
            throw new IllegalStateException("malformed capability");
        }
    }
}
