/*
 * Holds the profile picture screen state: reload reads the own photo and the username, and
 * onPicture runs a save action and then reloads.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.Messenger
import app.spirit.ui.screens.profile.ProfilePictureUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfilePictureViewModel(
    private val photos: Messenger,
    private val accounts: Messenger,
    useCamera: Boolean,
) : ViewModel() {

    private val scope: CoroutineScope = viewModelScope

    /**
     * captureForm starts from useCamera and is later replaced by whether the photo came from the
     * avatar studio.
     */
    val state = MutableStateFlow(ProfilePictureUi(captureForm = useCamera))

    init {
        scope.launch {
            reload()
        }
    }

    fun onPicture(make: suspend () -> Result<Boolean>?) {
        state.update { current -> current.copy(saving = true) }
        scope.launch submit@{
            // Only a null result aborts here and clears saving; any Result, success or failure,
            // goes on to reload, which clears saving too.
            make() ?: run {
                state.update { current -> current.copy(saving = false) }
                return@submit
            }
            reload()
        }
    }

    suspend fun reload() {
        val photo = photos.work { ownPhoto() }
        // A failing profile lookup keeps the username already in state.
        val username = runCatching { accounts.profile().username }.getOrElse { state.value.username }
        state.update { current ->
            current.copy(username = username, photo = ProfilePhotos.of(photo?.jpeg), captureForm = photo?.fromAvatarStudio == true, saving = false)
        }
    }
}
