/*
 * Small pieces the app shell's routes call and no file declares: the update card the chats list
 * shows for the updater's state, the size text it uses, and the sample notification the
 * notification settings post.
 */
package app.spirit.messenger.ui

import android.content.Context
import app.relay.crypto.PinLayer
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.notify.BackgroundCheck
import app.spirit.messenger.update.Updater
import app.spirit.ui.screens.contacts.UpdateCardUi
import java.util.Locale

/** A size in megabytes with one decimal, for example 12_400_000 gives "12.4 MB". */
fun PinLayer.mb(size: Long): String = String.format(Locale.US, "%.1f MB", size / 1_000_000.0)

/** The card for an update the user may take or leave; none while nothing is on offer. */
fun PinLayer.normalCard(state: Updater.State): UpdateCardUi? = when (state) {
    is Updater.State.Available -> UpdateCardUi("Update available", "Version ${state.versionName} \u00b7 ${mb(state.size)}", "Update")
    is Updater.State.Downloading -> UpdateCardUi(
        "Downloading update",
        "Version ${state.versionName} \u00b7 ${mb(state.size)}",
        null,
        if (state.size > 0L) state.received.toFloat() / state.size else null,
        false,
    )
    is Updater.State.Ready -> UpdateCardUi("Update ready", "Version ${state.versionName} is downloaded.", "Install")
    Updater.State.Installing -> UpdateCardUi("Installing update", "Follow the installer's steps.", null, null, false)
    is Updater.State.Failed -> UpdateCardUi("Update", state.message)
    else -> null
}

/**
 * Posts the notification a background check posts when something new arrived: for a message
 * ('m'), or for a call ('c'); the mailboxes the check watches stay as they are.
 */
fun PinLayer.postNewMessage(context: Context, kind: Char?) {
    val config = OrderRules.fromBuild() ?: return
    BackgroundCheck(context.applicationContext, config).onSeen(emptyMap(), emptySet(), true, kind == 'c')
}
