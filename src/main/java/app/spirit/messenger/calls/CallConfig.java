/*
 * Holds fixed call timer values; one shared DEFAULT instance exists.
 */
package app.spirit.messenger.calls;

import kotlin.ranges.RangesKt;

/**
 * Call timer values in milliseconds, each clamped to its allowed range.
 */
public final class CallConfig {
    public static final CallConfig DEFAULT = new CallConfig();
    /**
     * Each value passes through coerceIn. 60000 already lies within 10000–120000, so ringMs stays
     * 60000, which is one minute.
     */
    public final long ringMs = RangesKt.coerceIn(60000L, 10000L, 120000L);
    public final long reconnectMs = RangesKt.coerceIn(20000L, 5000L, 60000L);
    public final long connectMs = RangesKt.coerceIn(25000L, 5000L, 60000L);
    /**
     * 60000 lies within 10000–180000, so staleMs is 60000 unchanged.
     */
    public final long staleMs = RangesKt.coerceIn(60000L, 10000L, 180000L);
}
