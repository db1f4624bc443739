/*
 * Effects the Protected View V2 state machine emits for its consumer to act on. Stateless effects
 * are shared singletons; the others are value classes compared by their fields.
 */
package app.spirit.messenger.protectedmedia

import app.spirit.messenger.spiritmode.UnavailableKind

sealed interface ProtectedV2Effect {
    data object Reveal : ProtectedV2Effect

    data object Conceal : ProtectedV2Effect

    data object StartMonitoring : ProtectedV2Effect

    data object StopMonitoring : ProtectedV2Effect

    /** The attempt ended without ending the view. */
    data object AttemptEnded : ProtectedV2Effect

    data class CountView(@JvmField val viewsUsed: Int) : ProtectedV2Effect

    /** Persist the strikes and the visible time banked so far. */
    data class SaveProgress(@JvmField val strikes: Int, @JvmField val visibleMs: Long) : ProtectedV2Effect

    /** Paused after a strike; parameters come in the order strikes then limit. */
    data class PausedForStrike(@JvmField val strikes: Int, @JvmField val limit: Int) : ProtectedV2Effect

    data class ProtectionUnavailable(@JvmField val kind: UnavailableKind) : ProtectedV2Effect

    data class Breach(@JvmField val reason: BreachReason) : ProtectedV2Effect

    data class ViewEnded(@JvmField val delete: Boolean) : ProtectedV2Effect
}
