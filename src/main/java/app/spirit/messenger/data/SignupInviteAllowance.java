/*
 * A value of three fields that equals compares all at once; hashCode folds them in declaration
 * order, and toString prints every field including the limit.
 */
package app.spirit.messenger.data;

import androidx.camera.camera2.pipe.CameraId$$ExternalSyntheticOutline0;

/** Whether this device is eligible for signup invites, and how many of its uses remain
 * out of the limit. */
public final class SignupInviteAllowance {
    public final boolean eligible;
    public final int remaining;
    public final int limit;

    public SignupInviteAllowance(boolean eligible, int remaining, int limit) {
        this.eligible = eligible;
        this.remaining = remaining;
        this.limit = limit;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SignupInviteAllowance)) return false;
        SignupInviteAllowance that = (SignupInviteAllowance) other;
        return this.eligible == that.eligible && this.remaining == that.remaining && this.limit == that.limit;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false, so eligible true starts the
        // result at 38161.
        int result = Boolean.hashCode(eligible) * 31;
        // The shared helper folds remaining into the running result with 31 as its last argument;
        // limit is then added unmultiplied.
        result = CameraId$$ExternalSyntheticOutline0.m(remaining, result, 31);
        return Integer.hashCode(limit) + result;
    }

    @Override
    public String toString() {
        return "SignupInviteAllowance(eligible=" + eligible + ", remaining=" + remaining + ", limit=" + limit + ")";
    }
}
