/*
 * Wraps a caller callback and the profile view model's onOpenAppSettings into one no-argument
 * action. The callback always runs first, so any UI it closes is handled before settings are
 * requested.
 */
package app.spirit.messenger.ui

/**
 * Runs a callback, then asks the profile view model to open the app settings.
 *
 * @property action Callback invoked first.
 *
 * @property model Profile view model that opens the app settings.
 *
 * @property classId Selects the action variant; both variants behave the same.
 */
class OpenAppSettingsAction(private val action: Function0<Unit>, private val model: ProfileViewModel, private val classId: Byte) : Function0<Unit> {

    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                action.invoke()
                model.onOpenAppSettings()
            }
            else -> {
                action.invoke()
                model.onOpenAppSettings()
            }
        }
    }
}
