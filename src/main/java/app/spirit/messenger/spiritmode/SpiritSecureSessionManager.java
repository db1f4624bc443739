/*
 * Drives one secure viewing session as a state machine and returns lists of SpiritSessionEffect
 * values for the caller to carry out, instead of acting itself. onAuthResult opens a session and
 * asks for monitoring. checkLimits, confirm and confirmUnclear compare the stored timestamps,
 * where -1 means unset, with a time the caller supplies. They end the session once a limit or a
 * verdict has held long enough. Every ending goes through end, which sets the state, builds the
 * effects and clears all per-session timing.
 */
package app.spirit.messenger.spiritmode;

import androidx.camera.core.impl.utils.LongRational;
import androidx.startup.StartupException;

import app.spirit.presence.ViewerSecurityVerdict$State;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class SpiritSecureSessionManager {
    public final SpiritPinEpoch pinEpoch;
    public SpiritSessionState state;
    // the session start time is kept in mDenominator
    public LongRational session;
    public SpiritConcealReason lastConceal;
    public boolean spiritChatForeground;
    /**
     * Post-incremented on each authorised result, so every session is built with a fresh number.
     */
    public long nextId;
    public long lastVerdictAt;
    /**
     * Start of an unclear-verdict period, or -1; confirmUnclear ends the session once it lasts
     * 3000 ms.
     */
    public long unclearSince;
    public ViewerSecurityVerdict$State kind;
    /**
     * Start of the current kind, or -1; confirm measures the hold time from here.
     */
    public long kindSince;
    public int clearStreak;
    public boolean revealedSinceAuth;
    /**
     * onKeyInvalidated sets this to KeyInvalidated unless PinFactorLost is already recorded;
     * onRecovered clears it.
     */
    public SpiritRecoveryReason recoveryReason;
    /**
     * The presence source's location proofs; a location change counts only when rotate accepts it.
     */
    public final ProofEpoch proofEpoch = new ProofEpoch();

    public SpiritSecureSessionManager(final SpiritPinEpoch pinEpoch) {
        super();
        this.pinEpoch = pinEpoch;
        this.state = SpiritSessionState.LOCKED;
        this.nextId = 1L;
        this.lastVerdictAt = -1L;
        this.unclearSince = -1L;
        this.kindSince = -1L;
    }

    /**
     * Monitoring runs only in these three states, and end uses this to decide whether
     * StopMonitoring is needed.
     */
    public final boolean watching() {
        return this.state == SpiritSessionState.AUTHENTICATED || this.state == SpiritSessionState.SECURE_SESSION_ACTIVE || this.state == SpiritSessionState.VIEWER_UNCERTAIN;
    }

    /**
     * Timeout is tested before the pin epoch, so Timeout is the reason when both apply. Example: a
     * session started at 10000 and checked at 310000 gives 300000, which revokes it; at 309999 it
     * stays open.
     */
    public final List<SpiritSessionEffect> checkLimits(final long now) {
        if (this.watching()) {
            final LongRational session = this.session;
            if (session != null) {
                if (now - session.mDenominator >= 300000L) {
                    return this.end(SpiritSessionState.SESSION_REVOKED, SpiritConcealReason.Timeout);
                }
                if (!this.pinEpoch.active()) {
                    return this.end(SpiritSessionState.SESSION_REVOKED, SpiritConcealReason.PinEpochEnded);
                }
            }
        }
        return EmptyList.INSTANCE;
    }

    /**
     * Maps kind to a case number (null gives -1 and the default branch) and ends the session once
     * that verdict has held long enough. If nothing fires, the unclear check still runs. Example:
     * case 2 since 5000, now 6000 gives held 1000 and revokes with ExtraViewer.
     */
    public final List<SpiritSessionEffect> confirm(final long now) {
        if (this.watching()) {
            final long kindSince = this.kindSince;
            if (kindSince >= 0L) {
                final long held = now - kindSince;
                final ViewerSecurityVerdict$State kind = this.kind;
                final int kindCase = kind == null ? -1 : SpiritSecureSessionManager$WhenMappings.$EnumSwitchMapping$1[kind.ordinal()];
                switch (kindCase) {
                    case 1: {
                        // a departure has to hold for 2 s instead of 1 s outside the 0..1000 offset range
                        final long offset = now - Long.MIN_VALUE;
                        if (held >= ((0L > offset || offset >= 1001L) ? 2000L : 1000L)) {
                            // A departure asks for re-authentication, while an extra viewer or a
                            // possible device revokes the session outright.
                            return this.end(SpiritSessionState.REAUTH_REQUIRED, SpiritConcealReason.Departure);
                        }
                        break;
                    }
                    case 2:
                        if (held >= 1000L) {
                            return this.end(SpiritSessionState.SESSION_REVOKED, SpiritConcealReason.ExtraViewer);
                        }
                        break;
                    case 3:
                        if (held >= 1000L) {
                            return this.end(SpiritSessionState.SESSION_REVOKED, SpiritConcealReason.PossibleDevice);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return this.confirmUnclear(now);
    }

    public final List<SpiritSessionEffect> confirmUnclear(final long now) {
        if (this.watching()) {
            final long unclearSince = this.unclearSince;
            // Example: an unclear period that began at 2000 ends the session at now 5000 (held
            // 3000), but not at 4999.
            if (unclearSince >= 0L && now - unclearSince >= 3000L) {
                return this.end(SpiritSessionState.REAUTH_REQUIRED, SpiritConcealReason.Uncertain);
            }
        }
        return EmptyList.INSTANCE;
    }

    /**
     * Reads the clock itself and is true only when all of these hold: chat in the foreground,
     * SECURE_SESSION_ACTIVE, a session under 300000 ms old, a last verdict at most 700 ms old, no
     * unclear period and an active pin epoch. Example: a verdict at 1000 with the clock at 1701
     * gives 701, so the result is false.
     */
    public final synchronized boolean idleLockPaused() {
        final long millis = ((Number) SpiritModeRuntime.clock.invoke()).longValue();
        final LongRational session = this.session;
        boolean b2;
        if (session == null) {
            b2 = false;
        }
        else {
            b2 = (this.spiritChatForeground && this.state == SpiritSessionState.SECURE_SESSION_ACTIVE && millis - session.mDenominator < 300000L && this.lastVerdictAt >= 0L && millis - this.lastVerdictAt <= 700L && this.unclearSince < 0L && this.pinEpoch.active());
        }
        return b2;
    }

    public final ArrayList<SpiritSessionEffect> end(final SpiritSessionState state, final SpiritConcealReason lastConceal) {
        final ArrayList<SpiritSessionEffect> list = new ArrayList<>();
        // Read before the state changes, so StopMonitoring is emitted only if monitoring was
        // running.
        final boolean watching = this.watching();
        // RECOVERY_REQUIRED is sticky, and end replaces it only with another RECOVERY_REQUIRED.
        // The reason is still recorded and keys are still dropped.
        if (state == SpiritSessionState.RECOVERY_REQUIRED || this.state != SpiritSessionState.RECOVERY_REQUIRED) {
            this.state = state;
        }
        this.lastConceal = lastConceal;
        list.add(new SpiritSessionEffect.Conceal(lastConceal));
        list.add(SpiritSessionEffect.DropKeys.INSTANCE);
        if (watching) {
            list.add(SpiritSessionEffect.StopMonitoring.INSTANCE);
        }
        // Clears all per-session timing, so later confirm, confirmUnclear and idleLockPaused calls
        // see no session.
        this.session = null;
        this.lastVerdictAt = -1L;
        this.unclearSince = -1L;
        this.kind = null;
        this.kindSince = -1L;
        this.clearStreak = 0;
        return list;
    }

    public final synchronized List<SpiritSessionEffect> onAuthResult(final SpiritAuthResult spiritAuthResult) {
        List<SpiritSessionEffect> listOf;
        // Results that arrive outside AUTHENTICATING are ignored and yield no effects.
        if (this.state != SpiritSessionState.AUTHENTICATING) {
            listOf = EmptyList.INSTANCE;
        }
        else if (spiritAuthResult instanceof SpiritAuthResult.Authorised) {
            final long millis = ((Number) SpiritModeRuntime.clock.invoke()).longValue();
            this.session = new LongRational(this.nextId++, millis, (byte) 1);
            this.state = SpiritSessionState.AUTHENTICATED;
            // A negative clock reading is stored as the -1 sentinel instead of as a real verdict
            // time.
            this.lastVerdictAt = millis < 0L ? -1L : millis;
            this.unclearSince = -1L;
            this.kind = null;
            this.kindSince = -1L;
            this.clearStreak = 0;
            this.revealedSinceAuth = false;
            listOf = CollectionsKt.listOf(SpiritSessionEffect.StartMonitoring.INSTANCE);
        }
        else if (spiritAuthResult instanceof SpiritAuthResult.Failed) {
            this.state = SpiritSessionState.AUTH_REQUIRED;
            listOf = EmptyList.INSTANCE;
        }
        else if (spiritAuthResult instanceof SpiritAuthResult.Cancelled) {
            this.state = SpiritSessionState.AUTH_REQUIRED;
            listOf = EmptyList.INSTANCE;
        }
        else {
            if (!(spiritAuthResult instanceof SpiritAuthResult.Unavailable)) {
                throw new StartupException();
            }
            this.state = SpiritSessionState.AUTH_REQUIRED;
            listOf = EmptyList.INSTANCE;
        }
        return listOf;
    }

    public final synchronized List<SpiritSessionEffect> onDetectorFailure() {
        return this.watching() ? this.end(SpiritSessionState.SESSION_REVOKED, SpiritConcealReason.DetectorFailure)
                : EmptyList.INSTANCE;
    }

    public final synchronized ArrayList<SpiritSessionEffect> onKeyInvalidated() {
        // Ends the session whatever the current state, even LOCKED, and also ends the pin epoch.
        final ArrayList<SpiritSessionEffect> list = this.end(SpiritSessionState.RECOVERY_REQUIRED, SpiritConcealReason.KeyInvalidated);
        this.pinEpoch.end(SpiritPinEpoch.EndReason.RecoveryRequired);
        if (this.recoveryReason != SpiritRecoveryReason.PinFactorLost) {
            this.recoveryReason = SpiritRecoveryReason.KeyInvalidated;
        }
        return list;
    }

    public final synchronized void onRecovered() {
        if (this.state != SpiritSessionState.RECOVERY_REQUIRED) {
            return;
        }
        this.pinEpoch.end(SpiritPinEpoch.EndReason.Recovery);
        this.state = SpiritSessionState.AUTH_REQUIRED;
        this.recoveryReason = null;
    }

    public final List<SpiritSessionEffect> revokeIfOpen(final SpiritConcealReason reason) {
        // Ends the session from any state except these two, including AUTH_REQUIRED and already
        // revoked states, so Conceal and DropKeys are issued again.
        if (this.state != SpiritSessionState.LOCKED && this.state != SpiritSessionState.RECOVERY_REQUIRED) {
            return this.end(SpiritSessionState.SESSION_REVOKED, reason);
        }
        return EmptyList.INSTANCE;
    }

    /**
     * The chat listing finished while AUTHENTICATING: a session starts, numbered and timed from
     * now with a fresh verdict clock, directly as SECURE_SESSION_ACTIVE, and monitoring is asked
     * for. Anywhere else it yields no effects.
     */
    public final synchronized List<SpiritSessionEffect> onListingReady() {
        if (this.state != SpiritSessionState.AUTHENTICATING) {
            return EmptyList.INSTANCE;
        }
        final long millis = ((Number) SpiritModeRuntime.clock.invoke()).longValue();
        this.session = new LongRational(this.nextId++, millis, (byte) 1);
        this.state = SpiritSessionState.SECURE_SESSION_ACTIVE;
        this.lastVerdictAt = millis < 0L ? -1L : millis;
        this.unclearSince = -1L;
        this.kind = null;
        this.kindSince = -1L;
        this.clearStreak = 0;
        this.revealedSinceAuth = true;
        return CollectionsKt.listOf(SpiritSessionEffect.StartMonitoring.INSTANCE);
    }

    /**
     * The chat listing failed: a watched session ends as by a detector failure; otherwise an
     * attempt in AUTHENTICATING goes back to AUTH_REQUIRED, and whatever the listing opened is
     * dropped.
     */
    public final synchronized End onOpenFailed() {
        if (this.watching()) {
            return new End(this.end(SpiritSessionState.AUTH_REQUIRED, SpiritConcealReason.DetectorFailure));
        }
        if (this.state == SpiritSessionState.AUTHENTICATING) {
            this.state = SpiritSessionState.AUTH_REQUIRED;
        }
        return new End(CollectionsKt.listOf(SpiritSessionEffect.DropKeys.INSTANCE));
    }

    /** The source sees viewerCount faces: one is a clear view, more an extra viewer, none a departure. */
    public final synchronized List<SpiritSessionEffect> onPresence(final int viewerCount) {
        return this.verdict(viewerCount > 1 ? ViewerSecurityVerdict$State.MULTIPLE_VIEWERS
                : viewerCount == 1 ? ViewerSecurityVerdict$State.ONE_VIEWER : ViewerSecurityVerdict$State.NO_VIEWER);
    }

    public final synchronized List<SpiritSessionEffect> onViewerPresent() {
        return this.verdict(ViewerSecurityVerdict$State.ONE_VIEWER);
    }

    public final synchronized List<SpiritSessionEffect> onNotDetected() {
        return this.verdict(ViewerSecurityVerdict$State.NO_VIEWER);
    }

    public final synchronized List<SpiritSessionEffect> onUncertain() {
        return this.verdict(ViewerSecurityVerdict$State.UNCERTAIN);
    }

    /** A covered camera vouches for nobody, so it counts as an unclear verdict. */
    public final synchronized List<SpiritSessionEffect> onObstructed() {
        return this.verdict(ViewerSecurityVerdict$State.UNCERTAIN);
    }

    /** The viewer was proven somewhere else: a watched session needs authenticating again. */
    public final synchronized List<SpiritSessionEffect> onLocationChanged() {
        return this.watching() ? this.end(SpiritSessionState.REAUTH_REQUIRED, SpiritConcealReason.Departure)
                : EmptyList.INSTANCE;
    }

    /**
     * Records one verdict of a watched session, timed by the runtime clock. kindSince moves only
     * when the kind changes. A clear verdict (one viewer) grows clearStreak and ends an unclear
     * period; a session concealed as VIEWER_UNCERTAIN shows again after three in a row (one right
     * after authentication). Any other verdict resets the streak, and no viewer or an unclear one
     * starts the unclear period. confirm then decides whether the verdict has held long enough to
     * end the session; its effects come last.
     */
    private List<SpiritSessionEffect> verdict(final ViewerSecurityVerdict$State kind) {
        if (!this.watching()) {
            return EmptyList.INSTANCE;
        }
        final long now = ((Number) SpiritModeRuntime.clock.invoke()).longValue();
        this.lastVerdictAt = now;
        if (kind != this.kind) {
            this.kind = kind;
            this.kindSince = now;
        }
        final ArrayList<SpiritSessionEffect> effects = new ArrayList<>();
        if (kind == ViewerSecurityVerdict$State.ONE_VIEWER) {
            this.clearStreak++;
            this.unclearSince = -1L;
            final int needed = this.state == SpiritSessionState.AUTHENTICATED ? 1 : 3;
            if (this.state != SpiritSessionState.SECURE_SESSION_ACTIVE && this.clearStreak >= needed) {
                this.state = SpiritSessionState.SECURE_SESSION_ACTIVE;
                this.revealedSinceAuth = true;
                effects.add(SpiritSessionEffect.Reveal.INSTANCE);
            }
        } else {
            this.clearStreak = 0;
            if (kind == ViewerSecurityVerdict$State.MULTIPLE_VIEWERS) {
                this.unclearSince = -1L;
            } else if (this.unclearSince < 0L) {
                this.unclearSince = now;
            }
        }
        effects.addAll(this.confirm(now));
        return effects;
    }

    /** How a failed open ended: the effects for the caller to carry out. */
    public static final class End {
        public final List<SpiritSessionEffect> effects;

        public End(final List<SpiritSessionEffect> effects) {
            this.effects = effects;
        }
    }

    /**
     * Numbers the presence source's location proofs: rotate starts a new epoch for a proof whose
     * confidence reaches one half, and refuses one without a confidence.
     */
    public static final class ProofEpoch {
        public int epoch;

        public final synchronized boolean rotate(final Float confidence) {
            if (confidence == null || confidence < 0.5f) {
                return false;
            }
            this.epoch++;
            return true;
        }
    }
}
