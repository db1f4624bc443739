/*
 * Suspend helpers that view models run as coroutines. Several wait for a fixed delay and then act,
 * or delete a file on the IO dispatcher. The collectors re-read a repository each time its version
 * or change flow emits and copy the fresh result into the view model's state; the emitted value
 * itself is ignored. Other helpers run one-off actions such as removing gallery items, resolving
 * verification channels or refreshing diagnostics.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.MutableState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import app.spirit.messenger.data.GalleryProblem
import app.spirit.messenger.data.VerificationChannels
import app.spirit.messenger.data.loadContacts
import app.spirit.messenger.data.remove
import app.spirit.messenger.variant.`ChatVideoMessages$source$1`
import app.spirit.ui.screens.onboarding.VerifyChoiceUiState
import com.google.firebase.datastorage.JavaDataStorage
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * If the coroutine is cancelled during the 600 ms wait, the flag is never set.
 */
internal suspend fun showAfterDelay(missing: MutableState<Boolean>) {
    delay(600)
    missing.value = true
}

internal suspend fun delayedCall(block: () -> Unit) {
    // Cancellation within the 15 seconds means block never runs.
    delay(15_000)
    block()
}

internal suspend fun deleteFile(file: File) {
    // The boolean result of delete is discarded.
    withContext(Dispatchers.IO) {
        file.delete()
    }
}

// Loads the frame at position 0 of the video source.
internal suspend fun firstVideoFrame(source: `ChatVideoMessages$source$1`): Any? {
    return source.frameAt(0L)
}

internal suspend fun collectProfilePhotos(vm: ProfilePictureViewModel) {
    // Suspends for as long as the flow keeps emitting, reloading the photos on every emission.
    vm.photos.version.collect {
        vm.reload()
    }
}

internal suspend fun collectContacts(vm: ContactsViewModel) {
    vm.contacts.version.collect {
        val contacts = vm.contacts.loadContacts()
        vm.state.update { it.copy(contacts = contacts) }
    }
}

internal suspend fun collectContactGallery(vm: ContactGalleryViewModel) {
    vm.gallery.changes.collect {
        vm.retry()
    }
}

internal suspend fun collectRequests(vm: RequestsViewModel) {
    vm.contacts.version.collect {
        vm.reload()
    }
}

internal suspend fun collectChatLock(vm: ChatLockViewModel) {
    (vm.lock.cachedDiffer as StateFlow<*>).collect {
        val locked = vm.lock.lockedChannelIds
        vm.state.update { it.copy(lockedCount = locked.size) }
    }
}

internal suspend fun removeGalleryItem(vm: GalleryViewerViewModel) {
    // On success busy stays true and completion is signalled through removed; it is cleared
    // only on failure.
    vm.state.value = vm.state.value.copy(busy = true)
    try {
        vm.gallery.remove(vm.currentId)
        vm.removed.value = true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only a GalleryProblem's message reaches the UI; any other exception, or a null message,
        // falls back to the fixed text.
        val message = (e as? GalleryProblem)?.message ?: "Couldn't remove it. Try again."
        vm.state.value = vm.state.value.copy(busy = false, error = message)
    }
}

internal suspend fun backupGuard(clear: Boolean, vm: BackupCheckViewModel) {
    if (clear) vm.guard.succeeded() else vm.guard.attemptFailed()
}

internal suspend fun updateVerifyChoice(vm: VerifyViewModel) {
    val channels: VerificationChannels = vm.setup.resolveVerification()
    // Loading is over once the channels are known.
    vm.choice.value = VerifyChoiceUiState(
        false,
        channels.whatsapp,
        channels.whatsappSender,
        channels.sms,
        channels.invite,
        channels.test
    )
}

internal suspend fun reloadOrder(vm: OrderDetailViewModel) {
    vm.reload()
}

internal suspend fun callDiagnosticsRefresh(vm: CallDiagnosticsViewModel) {
    vm.reset()
    // reset runs in the caller, while refresh is launched in the view model's scope, so this
    // returns without waiting for it.
    vm.scope.launch { vm.refresh() }
}

internal suspend fun deliveryRefresh(vm: DeliveryDiagnosticsViewModel) {
    vm.reset()
    vm.resetBackground()
    vm.scope.launch { vm.refresh() }
}

internal suspend fun biometricState(vm: BiometricSettingsViewModel) {
    vm.lock.disableAll()
    // A null state stays null because of the safe-call copy.
    vm.state.update { it?.copy(on = false, error = null, busy = false) }
}

internal suspend fun readPreferences(storage: JavaDataStorage): Map<Preferences.Key<*>, Any> {
    // Reads only the first snapshot; if the flow ends without emitting, the result is an empty
    // map.
    return storage.dataStore.data.firstOrNull()?.asMap().orEmpty()
}

// Collects the flow only for its side effects, discarding every value.
internal suspend fun drainFlow(flow: Flow<*>) {
    flow.collect()
}

internal suspend fun collectChatVersion(vm: ChatsViewModel) {
    // Calls reconcile on every version emission, ignoring the emitted value.
    vm.chats.version.collect { vm.reload() }
}
