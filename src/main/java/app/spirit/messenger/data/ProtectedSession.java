/*
 * Immutable snapshot taken when a media session opens: the policy, the views counted so far, the
 * visible time accrued and whether the session was open.
 */
package app.spirit.messenger.data;

import app.spirit.identity.ProtectedMediaPolicy;

/** Everything a media session needs, snapshot at open. */
public final class ProtectedSession {

    public final ProtectedMediaPolicy policy;
    /** Views already counted when the session opened. */
    public final int viewsUsed;
    /** Visible time already accrued, in milliseconds. */
    public final long visibleMs;
    public final boolean sessionOpen;

    public ProtectedSession(ProtectedMediaPolicy policy, int viewsUsed, long visibleMs, boolean sessionOpen)
    {
        this.policy = policy;
        this.viewsUsed = viewsUsed;
        this.visibleMs = visibleMs;
        this.sessionOpen = sessionOpen;
    }

    @Override
    public String toString() {
        // Prints only the policy and the views used; visibleMs and sessionOpen are left out.
        return "ProtectedSession(" + policy + ", " + viewsUsed + " used)";
    }
}
