/*
 * Keeps the find-contact screen state in a StateFlow and loads a public profile through a variant
 * loader, storing the profile and shop ids it returns. The loader's gallery callback patches the
 * current search result, but only while that result still belongs to the username that was
 * requested.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.Messenger
import app.spirit.messenger.variant.VariantPublicProfiles
import app.spirit.ui.screens.contacts.FindContactUiState

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Holds the find-contact screen state.
 */
class FindContactViewModel(
    val contacts: Messenger,
    val publicProfiles: VariantPublicProfiles?,
) : ViewModel() {
    val scope = viewModelScope
    val state = MutableStateFlow(FindContactUiState("", "", false, false, null, false, null))
    var token: String? = null
    var publicProfileId: String? = null
    var publicShopId: String? = null

    /**
     * Loads a public profile through [variant] and keeps its profile and shop ids. A gallery
     * delivered later is shown only while the found contact is still [username].
     */
    suspend fun loadPublicProfile(variant: VariantPublicProfiles, profileId: String, username: String) {
        val ref = variant.load(scope, profileId) { promo ->
            state.update { current ->
                val found = current.result
                // This guard drops a late gallery when there is no result or the result now shows
                // another username, so a slow load can't attach to a newer contact.
                if (found == null || found.username != username) return@update current
                current.copy(result = found.copy(profile = promo))
            }
        } ?: return
        // The pair's first value is kept as the profile id and its second as the shop id.
        publicProfileId = ref.first
        publicShopId = ref.second
    }
}
