/*
 * Runs the state machine that gates viewing of protected media. Each event method checks the
 * current ProtectedV2State, may move it, and returns an ordered list of ProtectedV2Effect values
 * for the caller to perform. Visible time is banked from visibleSince into visibleMs and capped at
 * budgetMs, while strikes count interrupted views against strikeLimit. stopVisible must run before
 * any move away from VISIBLE, because it banks time only while the state is still VISIBLE. An
 * event arriving in a state that does not accept it returns an empty list and changes nothing.
 */
package app.spirit.messenger.protectedmedia;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import app.spirit.identity.ProtectedMediaPolicy;
import app.spirit.messenger.spiritmode.SpiritAuthResult;
import app.spirit.messenger.spiritmode.UnavailableKind;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.ranges.RangesKt;

public final class ProtectedAuthGate {

    public final ProtectedMediaPolicy policy;

    public final long budgetMs;

    /**
     * Always between 1 and 5 after the constructor's clamp.
     */
    public final int strikeLimit;
    /**
     * The state restored when authentication fails, is cancelled or is unavailable.
     */
    public ProtectedV2State authFrom;
    public ProtectedV2State state;
    public int strikes;
    /**
     * A NONE verdict in ProtectedContinuity counts as a strike only while this is true, and every
     * strike or pausing interruption clears it.
     */
    public boolean strikeArmed;
    public int viewsUsed;
    public boolean counted;
    public boolean revealedEver;
    /**
     * Start of the current visible stretch in the caller's clock, or -1 while time is not running.
     */
    public long visibleSince;
    public long visibleMs;

    public ProtectedAuthGate(ProtectedMediaPolicy policy, int savedStrikes, long savedVisibleMs, int viewsUsed, boolean counted, int maxStrikes, Long budgetOverrideMs) {
        this.policy = policy;
        // For example, 0 becomes 1 and 9 becomes 5.
        this.strikeLimit = RangesKt.coerceIn(maxStrikes, 1, 5);
        this.state = ProtectedV2State.SEALED;
        // Negative saved progress is treated as none.
        this.strikes = savedStrikes < 0 ? 0 : savedStrikes;
        this.visibleMs = savedVisibleMs < 0 ? 0L : savedVisibleMs;
        this.viewsUsed = viewsUsed;
        this.counted = counted;
        // A view already counted is treated as already revealed, which affects how closing and
        // interruptions end it.
        this.revealedEver = counted;
        this.visibleSince = -1L;
        this.authFrom = ProtectedV2State.AUTH_REQUIRED;
        // Without an override the budget is the policy's seconds times 1000, so 10 s gives 10000
        // ms. An override is clamped, so 45000 becomes 30000 and 0 becomes 1.
        this.budgetMs = budgetOverrideMs == null ? policy.photoSeconds * 1000L : RangesKt.coerceIn(budgetOverrideMs.longValue(), 1L, 30000L);
    }

    // Adds the time visible since the last mark, capped at the budget.
    public final void accrue(long now) {
        long since = this.visibleSince;
        // Nothing accrues while timing is stopped or the clock has not moved forward, so a second
        // call with the same now adds nothing.
        if (since < 0 || now <= since) {
            return;
        }
        // For example, since 1000, now 1600, visibleMs 4000 and budget 5000 give 4600; with
        // visibleMs 4800 the sum of 5400 is capped to 5000.
        long total = (now - since) + this.visibleMs;
        long budget = this.budgetMs;
        if (total > budget) {
            total = budget;
        }
        this.visibleMs = total;
        // Moving the mark to now keeps the next call from counting the same interval twice.
        this.visibleSince = now;
    }

    public final List<ProtectedV2Effect> breach(BreachReason reason) {
        this.state = ProtectedV2State.BREACH_CONFIRMED;
        // Timing stops so no later accrue can add time after the breach.
        this.visibleSince = -1L;
        ProtectedV2Effect.Breach breachEffect = new ProtectedV2Effect.Breach(reason);
        // The effects are ordered so content is concealed before the breach is reported and
        // monitoring stops last.
        return CollectionsKt.listOf(new ProtectedV2Effect[]{ProtectedV2Effect.Conceal.INSTANCE, breachEffect,
                ProtectedV2Effect.StopMonitoring.INSTANCE});
    }

    // The view is deleted once no further views are allowed and the policy asks for it.
    public final List<ProtectedV2Effect> endView() {
        boolean viewAllowed = this.policy.viewAllowed(this.viewsUsed);
        // viewsUsed is only read here and never incremented.
        this.state = ProtectedV2State.COMPLETED;
        return CollectionsKt.listOf(new ProtectedV2Effect[]{new ProtectedV2Effect.ViewEnded(!viewAllowed
                && this.policy.deleteAfterFinal), ProtectedV2Effect.StopMonitoring.INSTANCE});
    }

    public final List<ProtectedV2Effect> onAuthResult(SpiritAuthResult result) {
        ProtectedV2State current = this.state;
        ProtectedV2State authenticating = ProtectedV2State.AUTHENTICATING;
        EmptyList emptyList = EmptyList.INSTANCE;
        // Results are accepted only while AUTHENTICATING.
        if (current != authenticating) {
            return emptyList;
        }
        if (result instanceof SpiritAuthResult.Authorised) {
            // Authorisation starts monitoring but not visible timing; the viewer check comes
            // first.
            this.state = ProtectedV2State.VIEWER_CHECK;
            return CollectionsKt.listOf(ProtectedV2Effect.StartMonitoring.INSTANCE);
        }
        if (result instanceof SpiritAuthResult.Unavailable) {
            // The gate returns to authFrom and passes on the kind reported with the result.
            this.state = this.authFrom;
            return CollectionsKt.listOf(new ProtectedV2Effect.ProtectionUnavailable(((SpiritAuthResult.Unavailable) result).kind));
        }
        if (!result.equals(SpiritAuthResult.Failed.INSTANCE) && !result.equals(SpiritAuthResult.Cancelled.INSTANCE)) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
            return null;
        }
        // A failed or cancelled attempt returns to authFrom with no effects.
        this.state = this.authFrom;
        return emptyList;
    }

    public final List<ProtectedV2Effect> onConfirmedBreach(BreachReason reason, long now) {
        ProtectedV2State current = this.state;
        // BREACH_PENDING is accepted, so a breach first reported through onPossibleBreach can be
        // confirmed.
        if (current != ProtectedV2State.VISIBLE && current != ProtectedV2State.CONCEALED
                && current != ProtectedV2State.BREACH_PENDING && current != ProtectedV2State.VIEWER_CHECK) {
            return EmptyList.INSTANCE;
        }
        ArrayList effects = new ArrayList();
        // Time is banked first, so any SaveProgress comes before the breach effects.
        stopVisible(now, effects);
        return CollectionsKt.plus(effects, breach(reason));
    }

    public final List<ProtectedV2Effect> onInterruption(Interruption interruption, long now) {
        ProtectedV2State current = this.state;
        // Terminal and sealed states ignore interruptions.
        if (current.getTerminal() || current == ProtectedV2State.SEALED) {
            return EmptyList.INSTANCE;
        }
        ArrayList effects = new ArrayList();
        stopVisible(now, effects);
        effects.add(ProtectedV2Effect.Conceal.INSTANCE);
        switch (interruption) {
            case Timeout:
                // A timeout always ends the view.
                return CollectionsKt.plus(effects, endView());
            case Back:
            case ManualClose:
                // If nothing was ever revealed, closing reseals and ends only the attempt, without
                // calling endView.
                if (this.revealedEver) {
                    return CollectionsKt.plus(effects, endView());
                }
                this.state = ProtectedV2State.SEALED;
                effects.add(ProtectedV2Effect.StopMonitoring.INSTANCE);
                effects.add(ProtectedV2Effect.AttemptEnded.INSTANCE);
                return effects;
            case IncomingCall:
            case SystemDialog:
            case CameraBusy:
            case Background:
                // AUTH_REQUIRED is kept as it is. Otherwise a view already revealed or counted
                // needs reauthentication, while one with both false goes back to AUTH_REQUIRED.
                if (this.state != ProtectedV2State.AUTH_REQUIRED) {
                    this.state = this.revealedEver || this.counted ? ProtectedV2State.REAUTH_REQUIRED : ProtectedV2State.AUTH_REQUIRED;
                }
                // Disarming keeps a missing viewer during the pause from counting as a strike.
                this.strikeArmed = false;
                // This SaveProgress is added in every accepted state; from VISIBLE it repeats the
                // one stopVisible added, with the same values.
                effects.add(new ProtectedV2Effect.SaveProgress(this.strikes, this.visibleMs));
                effects.add(ProtectedV2Effect.StopMonitoring.INSTANCE);
                return effects;
            default:
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1();
                return null;
        }
    }

    public final List<ProtectedV2Effect> onPossibleBreach(long now) {
        ProtectedV2State current = this.state;
        // BREACH_PENDING is not accepted, so repeated signals before confirmation add nothing.
        if (current != ProtectedV2State.VISIBLE && current != ProtectedV2State.CONCEALED
                && current != ProtectedV2State.VIEWER_CHECK) {
            return EmptyList.INSTANCE;
        }
        ArrayList effects = new ArrayList();
        stopVisible(now, effects);
        this.state = ProtectedV2State.BREACH_PENDING;
        effects.add(ProtectedV2Effect.Conceal.INSTANCE);
        return effects;
    }

    public final List<ProtectedV2Effect> onRecoveryRequired(long now) {
        // Any non-terminal state, SEALED included, ends with these four effects.
        if (this.state.getTerminal()) {
            return EmptyList.INSTANCE;
        }
        ArrayList effects = new ArrayList();
        stopVisible(now, effects);
        this.state = ProtectedV2State.SEALED;
        effects.add(ProtectedV2Effect.Conceal.INSTANCE);
        effects.add(ProtectedV2Effect.StopMonitoring.INSTANCE);
        effects.add(new ProtectedV2Effect.ProtectionUnavailable(UnavailableKind.Temporary));
        return effects;
    }

    public final List<ProtectedV2Effect> onSuspicious(long now) {
        // Only VISIBLE is accepted; an already concealed view is left as it is.
        if (this.state != ProtectedV2State.VISIBLE) {
            return EmptyList.INSTANCE;
        }
        ArrayList effects = new ArrayList();
        stopVisible(now, effects);
        this.state = ProtectedV2State.CONCEALED;
        effects.add(ProtectedV2Effect.Conceal.INSTANCE);
        return effects;
    }

    public final void stopVisible(long now, ArrayList effects) {
        // Time is banked and saved only while VISIBLE, which is why callers invoke this before
        // changing state.
        if (this.state == ProtectedV2State.VISIBLE) {
            accrue(now);
            effects.add(new ProtectedV2Effect.SaveProgress(this.strikes, this.visibleMs));
        }
        // Cleared in every state, so accrue stays idle until timing restarts.
        this.visibleSince = -1L;
    }
}
