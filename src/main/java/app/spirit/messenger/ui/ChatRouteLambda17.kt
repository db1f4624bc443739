/*
 * Re-invokes `ChatRoute` with the arguments captured at construction, taking only the composer
 * from the caller; the stored change masks and defaults are passed through after adjustment.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys

// Recomposes ChatRoute with the captured arguments.
class ChatRouteLambda17(
val  model: ConversationViewModel,
val  onBack: () -> Unit,
val  onSettings: () -> Unit,
val  onKeyReset: () -> Unit,
val  keys: KeyringPhoneKeys,
val  session: AppSession,
val  messenger: Messenger,
val  onOpenGroup: () -> Unit,
val  startAudioCall: () -> Unit,
val  startVideoCall: () -> Unit,
val  openGallery: () -> Unit,
val  openAiTranscription: () -> Unit,
val  changed: Int,
val  changed1: Int,
val  defaults: Int,
val  classId: Byte) : Function2<Composer, Int, Unit> {
    /**
     * The incoming `changedFlags` is ignored. `changed or 1` sets bit 0 of the first mask, which
     * Compose reads as a forced recomposition, and the second mask is passed through
     * `updateChangedFlags` unchanged otherwise.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Unit {
        val updatedChanged = updateChangedFlags(changed or 1)
        val updatedChanged1 = updateChangedFlags(changed1)
        ChatRoute(
            model,
            onBack,
            onSettings,
            onKeyReset,
            keys,
            session,
            messenger,
            onOpenGroup,
            startAudioCall,
            startVideoCall,
            openGallery,
            openAiTranscription,
        )
    }
}
