// Stand-in for Navigation's internal controller state (androidx.navigation.internal.NavControllerImpl)
// as the app's lambda hubs reach it: the host lifecycle state, the graph (set or not) and the back
// queue of entries, to which entries are added; and the saved state a restore puts back (navigator
// state, back stack, destination-id map, saved back stacks by id).
package androidx.navigation.internal

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavBackStackEntryState
import androidx.navigation.NavDestination

class NavControllerImpl {
    var hostLifecycleState: Lifecycle.State = Lifecycle.State.INITIALIZED
    var _graph: Any? = null
    val backQueue: ArrayDeque<NavBackStackEntry> = ArrayDeque()
    var navigatorStateToRestore: Bundle? = null
    var backStackToRestore: Array<Bundle>? = null
    val backStackMap: MutableMap<Int, String?> = LinkedHashMap()
    val backStackStates: MutableMap<String, ArrayDeque<NavBackStackEntryState>> = LinkedHashMap()

    /** Pops the top entry, which must be [popUpTo]; with [saveState] its saved form goes first in [savedState]. */
    fun popEntryFromBackStack(popUpTo: NavBackStackEntry, saveState: Boolean = false, savedState: ArrayDeque<NavBackStackEntryState> = ArrayDeque()) {
        val entry = backQueue.last()
        check(entry == popUpTo) { "Attempted to pop ${popUpTo.destination}, which is not the top of the back stack (${entry.destination})" }
        backQueue.removeLast()
        if (saveState) savedState.addFirst(NavBackStackEntryState(Bundle().apply {
            putString("id", entry.id); putString("route", entry.destination.route); putBundle("args", entry.arguments)
        }))
        entry.hostLifecycleState = Lifecycle.State.DESTROYED
        entry.updateState()
    }

    fun addEntryToBackStack(node: NavDestination, finalArgs: Bundle?, backStackEntry: NavBackStackEntry, restoredEntries: List<NavBackStackEntry>) {
        backQueue.addAll(restoredEntries)
        backQueue.addLast(backStackEntry)
        backStackEntry.hostLifecycleState = hostLifecycleState
        backStackEntry.updateState()
    }
}
