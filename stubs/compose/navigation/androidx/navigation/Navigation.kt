// Stand-in for AndroidX Navigation (androidx.navigation runtime): a back stack of route entries. A
// destination is a route pattern ("chat/{id}"); navigating matches a route against the patterns,
// puts the path arguments in the entry's Bundle and pushes it, honouring popUpTo and launchSingleTop;
// popping drops entries and clears their view models, as does the host's end for good. Saved
// back-stack state is not kept.
package androidx.navigation

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** A destination of the graph: its route pattern and its content. */
open class NavDestination(val route: String?) {
    internal var content: (@Composable AnimatedContentScope.(NavBackStackEntry) -> Any?)? = null

    /** Path arguments of [path] when it matches this pattern, else null. */
    internal fun match(path: String): Bundle? {
        val pattern = route ?: return null
        val want = pattern.split('/')
        val have = path.substringBefore('?').split('/')
        if (want.size != have.size) return null
        val args = Bundle()
        for (i in want.indices) {
            val w = want[i]
            if (w.startsWith("{") && w.endsWith("}")) args.putString(w.substring(1, w.length - 1), Uri.decode(have[i]))
            else if (w != have[i]) return null
        }
        return args
    }
}

/** One entry of the back stack: a destination with its arguments, lifecycle and view models. */
class NavBackStackEntry internal constructor(val destination: NavDestination, val arguments: Bundle?, val id: String) :
    LifecycleOwner, ViewModelStoreOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()
    internal fun moveTo(state: Lifecycle.State) {
        if (registry.currentState != Lifecycle.State.DESTROYED) registry.currentState = state
    }
    /** The host's lifecycle state; updateState moves the entry to it. */
    var hostLifecycleState: Lifecycle.State = Lifecycle.State.INITIALIZED
    fun updateState() = moveTo(hostLifecycleState)
    override fun toString() = "NavBackStackEntry(${destination.route}, $arguments)"
}

class PopUpToBuilder {
    var inclusive: Boolean = false
    var saveState: Boolean = false
}

class NavOptionsBuilder {
    var launchSingleTop: Boolean = false
    var restoreState: Boolean = false
    var popUpToRoute: String? = null
        private set
    var inclusive: Boolean = false
    var saveState: Boolean = false

    fun popUpTo(route: String, popUpToBuilder: PopUpToBuilder.() -> Unit = {}) {
        val b = PopUpToBuilder().apply(popUpToBuilder)
        popUpToRoute = route; inclusive = b.inclusive; saveState = b.saveState
    }
    fun setPopUpToRoute(route: String?) { popUpToRoute = route }
    /** The destination-id form of popUpTo; -1 (no id) is all callers pass. */
    fun `setPopUpToId$navigation_common`(id: Int) {}

    companion object {
        /** popUpTo with the default (empty) options, under its compiled name. */
        @JvmStatic fun `popUpTo$default`(builder: NavOptionsBuilder, route: String) = builder.popUpTo(route)
    }
}

/** Collects the destinations NavHost's builder declares. */
class NavGraphBuilder internal constructor(val startDestination: String) {
    internal val destinations = ArrayList<NavDestination>()
    fun addDestination(destination: NavDestination) { destinations.add(destination) }
}

open class NavController(val context: Context?) {
    internal var graph: List<NavDestination> = emptyList()
    private val stack = ArrayList<NavBackStackEntry>()
    private var nextId = 0
    internal val current: MutableState<NavBackStackEntry?> = mutableStateOf(null)
    /** Restore-time state (saved back stacks and the like), as the app's saver writes it. */
    val impl = androidx.navigation.internal.NavControllerImpl()
    var deepLinkHandled: Boolean = false

    /** The back stack, bottom first. */
    val backStack: List<NavBackStackEntry> get() = stack.toList()
    val currentBackStackEntry: NavBackStackEntry? get() = stack.lastOrNull()
    val previousBackStackEntry: NavBackStackEntry? get() = stack.getOrNull(stack.size - 2)
    val currentDestination: NavDestination? get() = currentBackStackEntry?.destination

    private fun entryFor(route: String): NavBackStackEntry {
        for (d in graph) {
            val args = d.match(route) ?: continue
            return NavBackStackEntry(d, args, "entry-${nextId++}")
        }
        throw IllegalArgumentException("Navigation destination that matches route $route cannot be found in the navigation graph")
    }

    private fun changed() {
        stack.forEachIndexed { i, e -> e.moveTo(if (i == stack.lastIndex) Lifecycle.State.RESUMED else Lifecycle.State.CREATED) }
        current.value = stack.lastOrNull()
    }

    private fun drop(entry: NavBackStackEntry) {
        stack.remove(entry)
        entry.moveTo(Lifecycle.State.DESTROYED)
        entry.viewModelStore.clear()
    }

    internal fun start(startDestination: String) { if (stack.isEmpty()) { stack.add(entryFor(startDestination)); changed() } }

    fun navigate(route: String) = navigate(route) {}

    fun navigate(route: String, builder: NavOptionsBuilder.() -> Any?) {
        val options = NavOptionsBuilder().apply { builder() }
        val entry = entryFor(route)
        options.popUpToRoute?.let { popTo(it, options.inclusive) }
        val top = stack.lastOrNull()
        if (options.launchSingleTop && top != null && top.destination.route == entry.destination.route) {
            drop(top)
        }
        stack.add(entry)
        changed()
    }

    /** Pops the top entry; false when the stack is empty. */
    fun popBackStack(): Boolean {
        val top = stack.lastOrNull() ?: return false
        drop(top)
        changed()
        return true
    }

    /** Pops the entries above the topmost one on [route] (and that one too when [inclusive]). */
    fun popBackStack(route: String, inclusive: Boolean, saveState: Boolean = false): Boolean =
        popTo(route, inclusive).also { if (it) changed() }

    fun navigateUp(): Boolean = stack.size > 1 && popBackStack()

    private fun indexOf(route: String) = stack.indexOfLast { it.destination.route == route || it.destination.match(route) != null }

    private fun popTo(route: String, inclusive: Boolean): Boolean {
        val i = indexOf(route)
        if (i < 0) return false
        val from = if (inclusive) i else i + 1
        for (e in stack.subList(from, stack.size).toList().asReversed()) drop(e)
        return true
    }

    /** Ends every entry with the host, whose view-model store holds a [NavControllerViewModel]. */
    internal fun clearAll() { for (e in stack.toList().asReversed()) drop(e) }

    fun getBackStackEntry(route: String): NavBackStackEntry =
        stack.getOrNull(indexOf(route)) ?: throw IllegalArgumentException("No destination with route $route is on the NavController's back stack")
}

open class NavHostController(context: Context?) : NavController(context)

/** Kept in the host's view-model store: when the host ends for good, the back stack's view models end. */
internal class NavControllerViewModel : ViewModel() {
    val controllers = LinkedHashSet<NavController>()
    override fun onCleared() = controllers.forEach { it.clearAll() }
}
