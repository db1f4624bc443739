/*
 * Mutable record for a single call's diagnostics. The constructor fixes direction, tuning and the
 * three start readings, and gives each instance its own StatsSummary.
 */
package app.spirit.messenger.calls;

import app.spirit.calls.GatherReport;
import app.spirit.calls.StatsSummary;

/**
 * Per-call diagnostics: timestamps, durations and stats of one call.
 */
public final class CallMetrics {
    /**
     * The boxed fields start as null, meaning not yet recorded, until other code assigns them.
     */
    public Boolean callSocket;
    public Long connectedAt;
    public GatherReport gather;
    public boolean lockedInSetup;
    public final boolean outgoing;
    public final StatsSummary stats;
    public final boolean tuned;
    public Long acceptedAt;
    public Long answerAt;
    public Long inviteSentAt;
    public final long startedAt;
    public final long wallAt;
    public final long cpuAtStart;
    public Long tokenMs;
    public Long turnMs;
    public String turnRegion;

    public CallMetrics(boolean outgoing, boolean tuned, long startedAt, long wallAt, long cpuAtStart) {
        this.outgoing = outgoing;
        this.tuned = tuned;
        this.startedAt = startedAt;
        this.wallAt = wallAt;
        this.cpuAtStart = cpuAtStart;
        // A new StatsSummary is created for every call, so stats are never shared between calls.
        this.stats = new StatsSummary();
    }
}
