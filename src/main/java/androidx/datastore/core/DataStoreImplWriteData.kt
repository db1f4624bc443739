/*
 * Holds two suspend extensions: one writes a new value under a freshly bumped version, the other
 * turns a picked attachment into a protected draft and publishes a preview. writeData increments
 * the coordinator's shared version counter before writing, hands the value to the scope, and only
 * afterwards may publish it to the in-memory cache with that version. protectDraft prepares the
 * photo on the work context, stores it and updates UI state, and reports failures through error.
 * It clears the attaching flag at the end unless the coroutine was cancelled.
 */
package androidx.datastore.core

import app.spirit.messenger.data.AttachmentDraft
import app.spirit.messenger.data.AttachmentType
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.ui.ConversationViewModel
import app.spirit.messenger.ui.ProfilePhotos
import app.spirit.messenger.data.needsScan
import app.spirit.messenger.data.preparePhoto
import app.spirit.ui.screens.conversation.ProtectedSendUi
import app.spirit.ui.screens.spiritmode.ProtectedSendV2Ui

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

internal suspend fun DataStoreImpl.writeData(
    version: Ref.IntRef,
    newData: Any?,
    updateCache: Boolean,
    scope: FileWriteScope
) {
    // The new version is also stored in the caller's IntRef so the caller can read it back; for
    // example, a counter at 4 gives 5 both to the ref and to the cached Data.
    version.element = (coordinator.version.file as AtomicInteger).incrementAndGet()

    scope.writeData(newData)

    if (updateCache) {
        // The entry is built only after the write returns, so a throwing write leaves the cache
        // unchanged; a null value hashes as 0.
        inMemoryCache.tryUpdate(Data(newData?.hashCode() ?: 0, version.element, newData))
    }
}

/**
 * Prepares the picked attachment off the main thread (`withContext(work)`), keeps it as
 * [ConversationViewModel.protectedDraft] and shows the protected-send preview. Without
 * [canProtectV2] the v1 protected-send panel is shown instead.
 */
internal suspend fun ConversationViewModel.protectDraft(
    photo: () -> AttachmentDraft?,
    cancel: () -> Unit,
    overlong: Boolean,
) {
    try {
        // The pair holds the prepared draft, where null leaves state untouched, and a motion flag
        // that is used only for videos.
        val result = withContext(work) { preparePhoto(photo, cancel, overlong) }
        val prepared = result.first
        val motion = result.second
        if (prepared != null) {
            protectedDraft = prepared
            if (!canProtectV2) {
                state.update {
                    it.copy(protectedSend = ProtectedSendUi(false, 1, 1, 10, true, false, false))
                }
            } else {
                val spirit = spirit
                // Any failure of the check counts as "scan".
                val scanning = runCatching { spirit?.needsScan() ?: true }.getOrElse { true }
                val isVideo = prepared.type == AttachmentType.Video
                state.update {
                    it.copy(
                        protectedSendV2 = ProtectedSendV2Ui(
                            scanning, 1, 10, 1, false, isVideo,
                            ProfilePhotos.of(prepared.thumbnail),
                            null, isVideo && motion,
                            false, false,
                        ),
                    )
                }
            }
        }
    } catch (e: UserFacingException) {
        error.value = e.message
    } catch (e: CancellationException) {
        // Rethrowing lets cancellation propagate, which also skips the attaching reset below.
        throw e
    } catch (e: Exception) {
        error.value = "Couldn't prepare that photo."
    }
    state.update { it.copy(attachMenuOpen = false) }     // clear the attach-affordance flag
}
