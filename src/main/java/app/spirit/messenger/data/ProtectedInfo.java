/*
 * Immutable value describing one protected media item. It holds counts of viewers, views and views
 * used, the photo display seconds, download and strict flags, status, readiness, policy version, a
 * video flag, the strike count, a breach reason and recipient availability. A short constructor
 * fills the less common fields with defaults, and equals, hashCode and toString cover all thirteen
 * fields.
 */
package app.spirit.messenger.data;

import app.spirit.identity.ProtectedBreachReason;

/**
 * The state of a protected media: viewers, view counts, policy and status.
 */
public final class ProtectedInfo {

    public final int viewers;
    public final int views;
    public final int viewsUsed;
    public final int photoSeconds;
    public final boolean download;
    public final boolean strict;
    public final ProtectedStatus status;
    public final boolean ready;
    public final int policyVersion;
    public final boolean video;
    public final int strikes;
    public final ProtectedBreachReason breachReason;
    public final boolean recipientUnavailable;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof ProtectedInfo)) {
            return false;
        } else {
            ProtectedInfo protectedInfo = (ProtectedInfo) o;
            // Checks each field in declaration order and returns false at the first difference.
            // status compares by identity, which is exact for enum constants.
            if (viewers != protectedInfo.viewers) return false;
            if (views != protectedInfo.views) return false;
            if (viewsUsed != protectedInfo.viewsUsed) return false;
            if (photoSeconds != protectedInfo.photoSeconds) return false;
            if (download != protectedInfo.download) return false;
            if (strict != protectedInfo.strict) return false;
            if (status != protectedInfo.status) return false;
            if (ready != protectedInfo.ready) return false;
            if (policyVersion != protectedInfo.policyVersion) return false;
            if (video != protectedInfo.video) return false;
            if (strikes != protectedInfo.strikes) return false;
            if (breachReason != protectedInfo.breachReason) return false;
            return recipientUnavailable == protectedInfo.recipientUnavailable;
        }
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order as equals, using the 31 multiplier at each step.
        int result = Integer.hashCode(viewers);
        result = 31 * result + Integer.hashCode(views);
        result = 31 * result + Integer.hashCode(viewsUsed);
        result = 31 * result + Integer.hashCode(photoSeconds);
        result = 31 * result + Boolean.hashCode(download);
        result = 31 * result + Boolean.hashCode(strict);
        result = 31 * result + status.hashCode();
        result = 31 * result + Boolean.hashCode(ready);
        result = 31 * result + Integer.hashCode(policyVersion);
        result = 31 * result + Boolean.hashCode(video);
        result = 31 * result + Integer.hashCode(strikes);
        // breachReason may be null, which is what the short constructor passes, and in that case
        // it contributes 0.
        result = 31 * result + (breachReason == null ? 0 : breachReason.hashCode());
        result = 31 * result + Boolean.hashCode(recipientUnavailable);
        return result;
    }

    @Override
    public String toString() {
        return "ProtectedInfo(viewers=" + viewers + ", views=" + views + ", viewsUsed=" + viewsUsed + ", photoSeconds=" + photoSeconds + ", download=" + download + ", strict=" + strict + ", status=" + status + ", ready=" + ready + ", policyVersion=" + policyVersion + ", video=" + video + ", strikes=" + strikes + ", breachReason=" + breachReason + ", recipientUnavailable=" + recipientUnavailable + ")";
    }

    /**
     * Full constructor in field order; it stores every argument as given without checks.
     */
    public ProtectedInfo(int viewers, int views, int viewsUsed, int photoSeconds, boolean download, boolean strict, ProtectedStatus status, boolean ready, int policyVersion, boolean video, int strikes, ProtectedBreachReason breachReason, boolean recipientUnavailable) {
        this.viewers = viewers;
        this.views = views;
        this.viewsUsed = viewsUsed;
        this.photoSeconds = photoSeconds;
        this.download = download;
        this.strict = strict;
        this.status = status;
        this.ready = ready;
        this.policyVersion = policyVersion;
        this.video = video;
        this.strikes = strikes;
        this.breachReason = breachReason;
        this.recipientUnavailable = recipientUnavailable;
    }

    public ProtectedInfo(int viewers, int views, int photoSeconds, ProtectedStatus status) {
        // Defaults are: no views used, download and strict off, not ready, policy version 1, not
        // video, no strikes, no breach reason and recipient available. For example,
        // ProtectedInfo(2, 3, 10, Ready) gives 2 viewers, 3 views, 10 photoSeconds and status
        // Ready.
        this(viewers, views, 0, photoSeconds, false, false, status, false, 1, false, 0, null, false);
    }
}
