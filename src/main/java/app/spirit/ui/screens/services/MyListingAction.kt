/*
 * An instance binds one listing to one action kind, so it can be passed anywhere a plain callback
 * is expected; the confirmation callback runs before the status change is dispatched.
 */
package app.spirit.ui.screens.services

/**
 * A status action on one of the user's listings: pause (kind 0), resume (kind 1) or archive
 * (any other kind). Unless the flag is set, it first runs [onConfirm] and then the chosen action
 * with the listing's id.
 */
class MyListingAction(
    val kind: Byte,
    val onConfirm: () -> Unit,
    val ui: MyListingUi,
    val actions: MyListingsActions,
    val enabled: Boolean,
) : Function0<Unit> {
    override fun invoke() {
        if (enabled) return
        onConfirm()
        // Any kind other than 0 or 1 archives the listing.
        when (kind) {
            0.toByte() -> (actions.onPause as (String) -> Unit)(ui.id)
            1.toByte() -> (actions.onResume as (String) -> Unit)(ui.id)
            else -> (actions.onArchive as (String) -> Unit)(ui.id)
        }
    }
}
