/*
 * Holds a market catalog's expiresMs value and its listings list.
 */
package app.spirit.identity;

import java.util.ArrayList;

import kotlin.text.Regex;

public final class MarketCatalog {
    /**
     * Matches exactly 64 lowercase hex digits; uppercase digits fail.
     */
    public static final Regex HEX64 = new Regex("^[0-9a-f]{64}$");
    public final long expiresMs;
    public final ArrayList listings;

    public MarketCatalog(String source, long expiresMs, ArrayList listings) {
        this.expiresMs = expiresMs;
        this.listings = listings;
    }
}
