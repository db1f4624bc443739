/*
 * The effects the protected-view engine returns for its controller to perform. Stateless effects
 * are shared singletons; the others are value classes compared by their fields.
 */
package app.spirit.messenger.protectedmedia

sealed class ProtectedEffect {
    /** Decrypt and show the photo. */
    data object Reveal : ProtectedEffect()

    /** Hide the photo for [reason]. */
    data class Conceal(@JvmField val reason: ConcealReason) : ProtectedEffect()

    /** Turn the detector's second stage on or off. */
    data class SecondStage(@JvmField val on: Boolean) : ProtectedEffect()

    data object StopCamera : ProtectedEffect()

    /** A view was used; [viewsUsed] is the new count. */
    data class CountView(@JvmField val viewsUsed: Int) : ProtectedEffect()

    /** Persist the visible time accrued so far. */
    data class SaveVisible(@JvmField val visibleMs: Long) : ProtectedEffect()

    /**
     * The view ended. Arguments come in the order final_ then delete, so positional callers must
     * pass final_ first.
     */
    data class ViewEnded(@JvmField val final_: Boolean, @JvmField val delete: Boolean) : ProtectedEffect() {
        override fun toString() = "ViewEnded(final=$final_, delete=$delete)"
    }

    data object Breach : ProtectedEffect()

    /** The attempt ended without using a view, for [reason]. */
    data class AttemptEnded(@JvmField val reason: AttemptEnd) : ProtectedEffect()
}
