/*
 * Copies the account's invite to the clipboard; [classId] 0 copies the invite code, 1 the join
 * invite. Nothing is copied while the profile state holds none.
 */
package app.spirit.messenger.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.State
import app.spirit.ui.screens.conversation.ProfileUiState

class SpiritAppLambda162(private val state: State<*>, private val context: Context, private val classId: Int) : Function0<Unit> {
    override fun invoke() {
        val ui = state.value as ProfileUiState
        val (label, text) = when (classId) {
            0 -> "Invite code" to ui.inviteCode
            1 -> "Join invite" to ui.joinInviteText
            else -> throw IllegalArgumentException("No copy action $classId")
        }
        if (text == null) return
        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
