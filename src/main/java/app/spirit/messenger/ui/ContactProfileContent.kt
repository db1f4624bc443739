/*
 * Builds the contact profile destination for the "id" argument and renders nothing when it is
 * missing. State and a removed flag come from a per-contact ViewModel. When the removed flag turns
 * true, the screen returns to HOME. The menu always holds Contact settings and holds Privacy
 * before it only when function returns a non-null value.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.variant.FeatureHost
import app.spirit.messenger.variant.Variant
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.profile.ProfileMenuItem

/** The contact profile surface. The Privacy row is shown only when [function] yields a value. */
internal fun ContactProfileContent(
    messenger: Messenger,
    chain: NodeChain?,
    controller: NavHostController,
    host: FeatureHost,
    function: () -> Any?,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = content@{ entry ->
    val id = entry.arguments?.getString("id") ?: return@content
    // Keyed by contact id, so profiles of different contacts never share a ViewModel.
    val vm = viewModel<ContactProfileViewModel>(key = "contact-$id") {
        ContactProfileViewModel(id, messenger, messenger, chain)
    }
    val state by vm.state.collectAsState()
    val removed by vm.removed.collectAsState()
    // Keyed on removed, the effect restarts on every change, but it only acts when the value is
    // true, popping back to HOME while keeping HOME.
    LaunchedEffect(removed) {
        if (removed) controller.popBackStack("chats", inclusive = false)
    }
    val username = state.username
    val photo = state.photo
    // function is called again on every recomposition, and only whether its result is null
    // matters.
    val privacyItem = if (function() != null) {
        ProfileMenuItem("Privacy", SpiritIconPaths.Shield, { controller.navigate("chat/$id/privacy") })
    } else {
        null
    }
    val settingsItem = ProfileMenuItem(
        "Contact settings",
        SpiritIconPaths.Settings,
        { controller.navigate("contact/$id/settings") },
    )
    // listOfNotNull drops a null privacyItem, so the menu holds either one or two items, with
    // Privacy first when present.
    Variant.ContactProfile(
        host,
        id,
        username,
        photo,
        listOfNotNull(privacyItem, settingsItem),
    ) { ContactProfileDetails(state) }
}
