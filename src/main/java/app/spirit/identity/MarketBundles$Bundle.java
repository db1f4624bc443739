/*
 * Holds a market bundle's sequence number, expiresMs value and data map, all set once by the
 * constructor.
 */
package app.spirit.identity;

import java.util.Map;

public final class MarketBundles$Bundle {
    public final long sequence;
    public final long expiresMs;
    public final Map data;

    public MarketBundles$Bundle(String kind, String id, long sequence, long expiresMs, Map data) {
        this.sequence = sequence;
        this.expiresMs = expiresMs;
        this.data = data;
    }
}
