/*
 * Performs one of three user actions chosen by a selector byte: setting the state to false and
 * opening the system screen that lets this package install apps, or sending an invite through the
 * system share sheet. One state object serves both roles. It holds a flag for form 0 and a
 * ProfileUiState for the share forms, so the state passed in must match the chosen form or the
 * cast fails. The callback always runs before the action's own work. The share forms run it only
 * when there is something to share.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.MutableState
import app.spirit.messenger.update.Updater
import app.spirit.ui.screens.conversation.ProfileUiState

/**
 * Opens the install-permission settings or shares an invite.
 *
 * @property action Callback invoked before the action's own work.
 *
 * @property state State read or written by this action.
 *
 * @property context Android context used to start the activity.
 *
 * @property classId Selects which action runs.
 */
class ShareAndSettingsAction private constructor(private val action: Function0<Unit>, private val state: MutableState<Any?>, private val context: Context, private val classId: Byte) : Function0<Unit> {
    /**
     * Fixes the selector at 0, so callers using this constructor always get the settings action.
     */
    constructor(action: Function0<Unit>, state: MutableState<Any?>, context: Context) : this(action, state, context, 0)
    constructor(state: MutableState<Any?>, action: Function0<Unit>, context: Context, classId: Byte) : this(action, state, context, classId)

    /**
     * 0: hides the prompt and opens the unknown-sources settings for this app.
     *
     * 1: shares the username with the invite code, if one exists.
     *
     * Otherwise: shares the join invite text, if one exists.
     */
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                // The flag is cleared before the activity is started, so the prompt closes even
                // when starting the settings screen throws and the error is swallowed below.
                state.value = false
                action.invoke()
                try {
                    val updater = Updater
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:".plus(context.getPackageName())))
                    context.startActivity(intent.addFlags(268435456))
                } catch (th: Throwable) {
                    // Failures to open the settings screen are ignored.
                }
            }
            1 -> {
                // Casting state.value to ProfileUiState throws ClassCastException if the state
                // holds anything other than a ProfileUiState.
                val inviteCode = (state.value as ProfileUiState).inviteCode
                if (inviteCode != null) {
                    action.invoke()
                    val username = (state.value as ProfileUiState).username
                    val intent2 = Intent("android.intent.action.SEND")
                    intent2.setType("text/plain")
                    // The username follows an @ and the code goes on a new line; for example,
                    // username ann with code X1 produces two lines of shared text.
                    intent2.putExtra("android.intent.extra.TEXT", "Add me on Spirit Messenger: @" + username + "\nInvite code (works once): " + inviteCode)
                    context.startActivity(Intent.createChooser(intent2, "Share invite code"))
                }
            }
            else -> {
                val joinInviteText = (state.value as ProfileUiState).joinInviteText
                if (joinInviteText != null) {
                    action.invoke()
                    val intent3 = Intent("android.intent.action.SEND")
                    intent3.setType("text/plain")
                    intent3.putExtra("android.intent.extra.TEXT", "Join me on Spirit Messenger. When you create an account, choose \"I have an invite\" and paste this (it works once):\n".plus(joinInviteText))
                    context.startActivity(Intent.createChooser(intent3, "Share invite"))
                }
            }
        }
    }
}
