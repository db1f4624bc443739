/*
 * Holds the profile picture screen state: reload reads the own photo and the username, and
 * onPicture runs a save action and then reloads.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.ownPhoto
import app.spirit.ui.screens.profile.ProfilePictureUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfilePictureViewModel(
    internal val photos: Messenger,
    private val accounts: Messenger,
    useCamera: Boolean,
) : ViewModel() {

    internal val scope: CoroutineScope = viewModelScope

    /**
     * avatarStudio comes from useCamera; fromAvatarStudio is later set from where the stored photo
     * came from.
     */
    val state = MutableStateFlow(ProfilePictureUi("", null, false, useCamera, false, null))

    init {
        scope.launch {
            reload()
        }
    }

    fun onPicture(make: suspend () -> Result<Boolean>?) {
        state.update { current -> current.copy(busy = true) }
        scope.launch submit@{
            // Only a null result aborts here and clears saving; any Result, success or failure,
            // goes on to reload, which clears saving too.
            make() ?: run {
                state.update { current -> current.copy(busy = false) }
                return@submit
            }
            reload()
        }
    }

    suspend fun reload() {
        val photo = photos.work { photos.ownPhoto() }
        // A failing profile lookup keeps the username already in state.
        val username = runCatching { accounts.profile().username }.getOrElse { state.value.username }
        state.update { current ->
            current.copy(username = username, photo = ProfilePhotos.of(photo?.jpeg), fromAvatarStudio = photo?.fromAvatarStudio == true, busy = false)
        }
    }
}
