/*
 * The account screen's notification rows; [classId] 1 opens the app's notification settings
 * screen ([openSettings]), or the system's when Android blocks the app's notifications; 2 opens
 * the system's settings of the message channel, falling back to [openSettings].
 */
package app.spirit.messenger.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.State
import app.spirit.ui.screens.conversation.ProfileUiState

class SpiritAppLambda7(
    private val state: State<*>,
    private val openSettings: () -> Unit,
    private val context: Context,
    private val classId: Int,
) : Function0<Unit> {
    override fun invoke() {
        val intent = when (classId) {
            1 -> {
                if (!(state.value as ProfileUiState).notificationsBlocked) return openSettings()
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            }
            2 -> Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_CHANNEL_ID, "messages") // BackgroundCheck's message channel
            else -> throw IllegalArgumentException("No settings action $classId")
        }
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: RuntimeException) {
            openSettings()
        }
    }
}
