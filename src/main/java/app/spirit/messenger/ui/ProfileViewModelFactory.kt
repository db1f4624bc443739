/*
 * Supplies the creation lambda for the profile view model. It passes the one messenger object into
 * four parameters so it fills several roles, adds the text, session and notification controls, and
 * passes null for the last two arguments.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.viewmodel.CreationExtras
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.NotificationControls

/**
 * Creates a [ProfileViewModel] from the messenger, session and notification controls.
 *
 * @property messenger Messaging facade exposed by the app graph.
 *
 * @property text Text handed to the view model.
 *
 * @property session Current session.
 *
 * @property controls Notification controls handed to the view model.
 *
 * @property classId Selects the factory variant; both variants behave the same.
 */
class ProfileViewModelFactory(private val messenger: Messenger, private val text: String, private val session: AppSession, private val controls: NotificationControls, private val classId: Byte) : Function1<CreationExtras, Any> {

    /**
     * @param extras Creation extras of the current navigation back-stack entry.
     *
     * @return The created view model.
     */
    override fun invoke(extras: CreationExtras): Any {
        // Each invoke builds a new instance, so whether an instance is reused depends on the view
        // model store that calls this lambda.
        if (classId.toInt() != 0) {
            return ProfileViewModel(messenger, messenger, text, session, controls, messenger, messenger, null, null)
        }
        return ProfileViewModel(messenger, messenger, text, session, controls, messenger, messenger, null, null)
    }
}
