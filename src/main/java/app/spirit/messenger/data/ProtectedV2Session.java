/*
 * Immutable snapshot for a version 2 session. It adds a strike count, a key-in-vault flag and an
 * optional video duration to the policy, views used, visible time and open flag.
 */
package app.spirit.messenger.data;

import app.spirit.identity.ProtectedMediaPolicy;

/**
 * Everything a version 2 protected media session needs, snapshot at open.
 */
public final class ProtectedV2Session {

    public final ProtectedMediaPolicy policy;
    /** Views already recorded. */
    public final int viewsUsed;
    /** Visible time already accrued, in milliseconds. */
    public final long visibleMs;
    public final int strikes;
    public final boolean sessionOpen;
    public final boolean keyInVault;
    /**
     * Boxed so that it can be null, and the constructor stores it as given.
     */
    public final Long videoDurationMs;

    public ProtectedV2Session(ProtectedMediaPolicy policy, int viewsUsed, long visibleMs, int strikes, boolean sessionOpen, boolean keyInVault, Long videoDurationMs)
    {
        this.policy = policy;
        this.viewsUsed = viewsUsed;
        this.visibleMs = visibleMs;
        this.strikes = strikes;
        this.sessionOpen = sessionOpen;
        this.keyInVault = keyInVault;
        this.videoDurationMs = videoDurationMs;
    }

    @Override
    public String toString() {
        // Prints only the policy, the views used and the strikes; the other fields are omitted.
        return "ProtectedV2Session(" + policy + ", " + viewsUsed + " used, " + strikes + " strikes)";
    }
}
