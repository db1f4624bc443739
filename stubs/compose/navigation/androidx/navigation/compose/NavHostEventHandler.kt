// Stand-in for Navigation Compose's back-event handler (androidx.navigation.compose): the NavHost's
// back callback, which the host removes when it leaves the composition.
package androidx.navigation.compose

class NavHostEventHandler(private val onRemove: () -> Unit = {}) {
    var isEnabled: Boolean = true

    fun remove() {
        isEnabled = false
        onRemove()
    }
}
