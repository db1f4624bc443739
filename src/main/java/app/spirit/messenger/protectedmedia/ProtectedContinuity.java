/*
 * Times how long the viewer-detection verdict in kind has held since kindSince and, through
 * confirm, turns verdicts that last long enough into actions on the shared ProtectedAuthGate. It
 * changes the gate's state, strikes and timing directly. Work happens only while the gate is in a
 * monitoring state, and after any escalation reset clears the timers so the next verdict starts
 * fresh.
 */
package app.spirit.messenger.protectedmedia;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

public final class ProtectedContinuity {

    /**
     * Viewer-detection verdicts that ProtectedContinuity times before acting on them.
     */
    public enum Kind {
        OK,
        NONE,
        OVER,
        OVER_SUSPECT,
        DEVICE,
        DEVICE_SUSPECT,
        UNCLEAR;

        Kind() {
        }
    }

    public final ProtectedAuthGate gate;

    public final int allowedViewers;

    public Kind kind;
    /**
     * Time the current kind began, or -1 when there is none.
     */
    public long kindSince;
    public long lastVerdictAt;
    public int clearStreak;
    /**
     * Start of an unclear stretch, or -1; three seconds of it are treated as a camera-busy
     * interruption.
     */
    public long unclearSince;
    public boolean suspected;

    public ProtectedContinuity(ProtectedAuthGate gate, int allowedViewers) {
        this.gate = gate;
        this.allowedViewers = allowedViewers;
        this.kindSince = -1L;
        this.lastVerdictAt = -1L;
        this.unclearSince = -1L;
    }

    public final List<ProtectedV2Effect> confirm(long now) {
        List effects = EmptyList.INSTANCE;
        // Outside the monitoring states nothing is timed and an empty list is returned.
        if (watching()) {
            long since = this.kindSince;
            // A value of -1 when no kind has started keeps every threshold unmet.
            long elapsed = since >= 0 ? now - since : -1L;
            ProtectedAuthGate gate = this.gate;
            Kind current = this.kind;
            if (current != null) {
                switch (current) {
                    case OVER:
                        // An over-limit verdict held for 1000 ms confirms a breach, for example
                        // with kindSince 2000 and now 3000.
                        if (elapsed >= 1000) {
                            List breach = gate.onConfirmedBreach(BreachReason.VIEWER_LIMIT_EXCEEDED, now);
                            reset();
                            return breach;
                        }
                        break;
                    case DEVICE:
                        if (elapsed >= 1000) {
                            List breach = gate.onConfirmedBreach(BreachReason.RECORDING_DEVICE_DETECTED, now);
                            reset();
                            return breach;
                        }
                        break;
                    case NONE: {
                        // Missing viewer must persist for 1 s or 2 s before it counts as a strike.
                        long sinceMark = now - Long.MIN_VALUE;
                        long threshold = (sinceMark < 0 || sinceMark >= 1001) ? 2000L : 1000L;
                        if (elapsed >= threshold) {
                            int strikeLimit = gate.strikeLimit;
                            ProtectedV2State gateState = gate.state;
                            // A strike counts only while content is shown or concealed and the
                            // gate has armed it, so one long absence strikes at most once.
                            if ((gateState == ProtectedV2State.VISIBLE || gateState == ProtectedV2State.CONCEALED) && gate.strikeArmed) {
                                ArrayList strikeEffects = new ArrayList();
                                effects = strikeEffects;
                                gate.stopVisible(now, strikeEffects);
                                gate.strikeArmed = false;
                                gate.strikes++;
                                strikeEffects.add(new ProtectedV2Effect.SaveProgress(gate.strikes, gate.visibleMs));
                                // For example, with a limit of 3 the second strike pauses with
                                // PausedForStrike(2, 3) and the third breaches.
                                if (gate.strikes >= strikeLimit) {
                                    effects = CollectionsKt.plus(effects, gate.breach(BreachReason.REPEATED_VIEW_INTERRUPTION));
                                } else {
                                    gate.state = ProtectedV2State.REAUTH_REQUIRED;
                                    strikeEffects.add(ProtectedV2Effect.Conceal.INSTANCE);
                                    strikeEffects.add(ProtectedV2Effect.StopMonitoring.INSTANCE);
                                    strikeEffects.add(new ProtectedV2Effect.PausedForStrike(gate.strikes, strikeLimit));
                                }
                            }
                            // Restarting the timer means another full threshold must pass before
                            // the next check.
                            this.kindSince = now;
                            // A strike that moved the gate to REAUTH_REQUIRED or a breach stops
                            // watching, so the timers are cleared.
                            if (!watching()) {
                                reset();
                            }
                            return effects;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            long unclear = this.unclearSince;
            // This is reached only when no kind escalated; for example, unclearSince 5000 and now
            // 8000 trigger CameraBusy.
            if (unclear >= 0 && now - unclear >= 3000) {
                reset();
                return gate.onInterruption(Interruption.CameraBusy, now);
            }
        }
        return effects;
    }

    public final void reset() {
        // lastVerdictAt and suspected are left untouched.
        this.kind = null;
        this.kindSince = -1L;
        this.unclearSince = -1L;
        this.clearStreak = 0;
    }

    public final boolean watching() {
        ProtectedV2State gateState = this.gate.state;
        // BREACH_PENDING still counts as watching, so a pending breach can still be confirmed.
        return gateState == ProtectedV2State.VIEWER_CHECK || gateState == ProtectedV2State.VISIBLE
                || gateState == ProtectedV2State.CONCEALED || gateState == ProtectedV2State.BREACH_PENDING;
    }
}
