/*
 * The state of one protected-photo viewing attempt and the timed rules that move it. The
 * controller feeds it the detector's verdicts (their handling reads and sets these fields
 * directly) and periodic ticks, and performs the ProtectedEffect values it returns. Visible time is
 * banked from visibleSince into visibleMs, capped at the policy's photo seconds, and saved ahead of
 * itself in 500 ms steps so a crash never hands back unseen time.
 */
package app.spirit.messenger.protectedmedia

import app.spirit.identity.ProtectedMediaPolicy

class ProtectedViewEngine(
    @JvmField val policy: ProtectedMediaPolicy,
    @JvmField val config: ProtectedMediaConfig,
    /** Views already used when the attempt starts. */
    @JvmField var viewsUsed: Int,
    /** Visible time already banked for the open session, in milliseconds. */
    @JvmField var visibleMs: Long,
    /** True when the session was already open, so its view is counted and a reveal uses no other. */
    @JvmField var counted: Boolean,
    /** Faces the front camera can track. */
    @JvmField val maxFaces: Int,
) {
    @JvmField var state = ProtectedState.Sealed
    @JvmField var concealReason: ConcealReason? = null
    @JvmField var startedAt = -1L
    @JvmField var concealedSince = -1L
    @JvmField var uncertainSince = -1L
    @JvmField var pendingSince = -1L
    @JvmField var pendingPrimary = 0
    @JvmField var pendingSecondExceeds = false
    @JvmField var goodStreak = 0
    @JvmField var revealedEver = counted
    @JvmField var visibleSince = -1L
    @JvmField var lastPrimaryAt = -1L
    /** The visible time last handed out in a SaveVisible. */
    @JvmField var lastSaved = visibleMs

    private val budgetMs get() = policy.photoSeconds * 1000L

    /** Banks the time visible since the last mark and saves ahead once the banked time reaches the saved one. */
    fun accrue(now: Long, out: MutableList<ProtectedEffect>) {
        val since = visibleSince
        if (state != ProtectedState.Visible || since < 0 || now <= since) return
        visibleMs = minOf(visibleMs + (now - since), budgetMs)
        visibleSince = now
        if (visibleMs >= lastSaved && lastSaved < budgetMs) {
            lastSaved = minOf(visibleMs + 500L, budgetMs)
            out.add(ProtectedEffect.SaveVisible(lastSaved))
        }
    }

    /** Hides the photo for [reason]; a visible photo banks its time and becomes Concealed, other states keep theirs. */
    fun hide(reason: ConcealReason, now: Long, out: MutableList<ProtectedEffect>) {
        if (state == ProtectedState.Visible) {
            accrue(now, out)
            visibleSince = -1L
            state = ProtectedState.Concealed
        }
        if (concealReason != reason || concealedSince < 0) {
            if (concealedSince < 0) concealedSince = now
            concealReason = reason
            out.add(ProtectedEffect.Conceal(reason))
        }
    }

    /** Drops a pending breach: the detector's second stage goes off and the attempt waits or stays concealed. */
    fun cancelPending(out: MutableList<ProtectedEffect>) {
        if (state != ProtectedState.BreachPending) return
        state = if (revealedEver) ProtectedState.Concealed else ProtectedState.AwaitingViewer
        pendingSince = -1L
        pendingPrimary = 0
        pendingSecondExceeds = false
        out.add(ProtectedEffect.SecondStage(false))
    }

    /** Ends the attempt without using a view; the photo can be opened again later. */
    fun giveUp(reason: AttemptEnd, out: MutableList<ProtectedEffect>) {
        state = ProtectedState.Sealed
        visibleSince = -1L
        out.add(ProtectedEffect.AttemptEnded(reason))
        out.add(ProtectedEffect.StopCamera)
    }

    /**
     * Ends the view. It is final once the policy allows no further view, and the photo is deleted
     * when [delete] asks for it or a final view's policy deletes after the last view.
     */
    fun endView(out: MutableList<ProtectedEffect>, delete: Boolean) {
        visibleSince = -1L
        val final = !policy.viewAllowed(viewsUsed)
        val remove = delete || (final && policy.deleteAfterFinal)
        state = if (remove) ProtectedState.Deleted else ProtectedState.ViewCompleted
        out.add(ProtectedEffect.ViewEnded(final, remove))
        out.add(ProtectedEffect.StopCamera)
    }

    /** Applies the timed rules at [now]: the budget, breach confirmation, start and uncertainty timeouts, stale verdicts. */
    fun tick(now: Long): List<ProtectedEffect> {
        if (state.terminal || state == ProtectedState.Sealed) return emptyList()
        val out = ArrayList<ProtectedEffect>()
        accrue(now, out)
        when {
            state == ProtectedState.Visible && visibleMs >= budgetMs -> endView(out, false)
            state == ProtectedState.BreachPending && pendingSince >= 0 && now - pendingSince >= config.breachConfirmMs &&
                (pendingSecondExceeds || pendingPrimary >= config.breachMinFrames) -> {
                state = ProtectedState.BreachConfirmed
                visibleSince = -1L
                out.add(ProtectedEffect.Breach)
                out.add(ProtectedEffect.StopCamera)
            }
            state == ProtectedState.AwaitingViewer && !revealedEver && startedAt >= 0 && now - startedAt >= config.startTimeoutMs ->
                giveUp(if (concealReason == ConcealReason.Uncertain) AttemptEnd.Uncertain else AttemptEnd.NoViewer, out)
            uncertainSince >= 0 && now - uncertainSince >= config.uncertainMaxMs && !revealedEver &&
                state != ProtectedState.BreachPending -> giveUp(AttemptEnd.Uncertain, out)
            state == ProtectedState.Visible && lastPrimaryAt >= 0 && now - lastPrimaryAt > config.verdictTimeoutMs ->
                hide(ConcealReason.Camera, now, out)
        }
        return out
    }
}
