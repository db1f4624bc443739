/*
 * Holds the protected-view tuning constants. Each field is a literal passed through coerceIn, so
 * every instance, DEFAULT included, carries the same fixed values and none can be changed after
 * construction.
 */
package app.spirit.messenger.protectedmedia;

import kotlin.ranges.RangesKt;

/**
 * Tunable parameters for protected media viewing, each clamped to its allowed range.
 */
public final class ProtectedMediaConfig {

    /**
     * Shared default instance; the implicit public constructor yields identical values. coerceIn
     * returns its value unchanged when it lies within [min, max], for example 1000 within
     * 500..2000 stays 1000, and a literal outside its bounds would be clamped to the nearer bound.
     */
    public static final ProtectedMediaConfig DEFAULT = new ProtectedMediaConfig();

    /** duration of sustained out-of-oval evidence required to confirm a breach */
    public final long breachConfirmMs = RangesKt.coerceIn(1_000L, 500L, 2_000L);

    /** consecutive out-of-oval frames required before a breach is even considered */
    public final int breachMinFrames = RangesKt.coerceIn(6, 4, 20);

    /** how long the actively-authenticating face may be briefly lost before reacting */
    public final long faceLossGraceMs = RangesKt.coerceIn(2_000L, 1_000L, 3_000L);

    /** how long inspection may stay uncertain before blacking out */
    public final long uncertainMaxMs = RangesKt.coerceIn(5_000L, 2_000L, 10_000L);

    /** how long an unconfirmed auth attempt may run before it times out */
    public final long startTimeoutMs = RangesKt.coerceIn(8_000L, 4_000L, 15_000L);

    /** continuous valid-face frames required to revalidate in place after an uncertain episode */
    public final int revalidateFrames = RangesKt.coerceIn(3, 2, 10);

    /** sampled frames per second while visible (5–15) */
    public final int framesPerSecond = RangesKt.coerceIn(10, 5, 15);

    /** maximum age of an evidence bundle before it is stale */
    public final long verdictTimeoutMs = RangesKt.coerceIn(700L, 400L, 1_500L);
}
