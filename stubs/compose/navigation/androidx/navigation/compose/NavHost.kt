// Stand-in for AndroidX Navigation Compose (androidx.navigation.compose): NavHost builds the graph,
// starts the back stack at its start destination and composes the top entry, in a group of its own
// (so each entry keeps its own remembered state) with the entry as view-model store and lifecycle
// owner; the host's own view-model store ends the entries' with it. The system back pops the stack
// while more than one entry is on it.
package androidx.navigation.compose

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavControllerViewModel
import androidx.navigation.NavDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController

@Composable fun rememberNavController(): NavHostController {
    val context = LocalContext.current
    return remember { NavHostController(context) }
}

fun NavGraphBuilder.composable(
    route: String,
    enterTransition: Any? = null,
    exitTransition: Any? = null,
    content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Any?,
) {
    addDestination(NavDestination(route).also { it.content = content })
}

@Composable fun NavController.currentBackStackEntryAsState(): State<NavBackStackEntry?> = current

@Composable fun NavHost(
    navController: NavHostController,
    startDestination: String,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    route: String? = null,
    enterTransition: Any? = null,
    exitTransition: Any? = null,
    builder: NavGraphBuilder.() -> Unit,
) {
    navController.graph = NavGraphBuilder(startDestination).apply(builder).destinations
    navController.start(startDestination)
    val host = LocalViewModelStoreOwner.current
    remember(host, navController) { host?.let { ViewModelProvider(it)[NavControllerViewModel::class.java].controllers.add(navController) } }
    BackHandler(enabled = navController.backStack.size > 1) { navController.popBackStack() }
    val entry = navController.current.value ?: return
    Box(modifier, contentAlignment) {
        key(entry.id) {
            CompositionLocalProvider(LocalViewModelStoreOwner provides entry, LocalLifecycleOwner provides entry) {
                val destination = navController.graph.firstOrNull { it.route == entry.destination.route } ?: entry.destination
                destination.content?.invoke(AnimatedContentScopeImpl, entry)
            }
        }
    }
}
