// Stand-in for Compose foundation's context-menu popup placement helper, as the app's own popup
// position provider calls it: one axis of a popup placed against its anchor inside the window.
@file:JvmName("ContextMenuPopupPositionProviderKt")

package androidx.compose.foundation.contextmenu

/**
 * Where a popup of [popupLength] starts on one axis when its preferred start is [position] in a
 * window of [windowLength]: at [position] when it fits there (or ending at [position] when
 * [closeAffinity] is false and that fits), flipped to the other side when only that fits, and
 * otherwise pushed inside the window.
 */
fun alignPopupAxis(position: Int, popupLength: Int, windowLength: Int, closeAffinity: Boolean = true): Int {
    val after = position
    val before = position - popupLength
    val fitsAfter = after + popupLength <= windowLength
    val fitsBefore = before >= 0
    return when {
        closeAffinity && fitsAfter -> after
        !closeAffinity && fitsBefore -> before
        fitsAfter -> after
        fitsBefore -> before
        else -> (windowLength - popupLength).coerceAtLeast(0)
    }
}
