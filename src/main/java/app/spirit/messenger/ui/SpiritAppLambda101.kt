/*
 * Acts as a ViewModel factory: invoke ignores the CreationExtras and builds one of four view
 * models from the captured Messenger and optional text, chosen by classId. The same messenger
 * object is passed into several constructor slots, so one instance fills every role those view
 * models ask for.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import app.spirit.messenger.data.CreateInviteLambda
import app.spirit.messenger.data.Messenger

/**
 * Single erased invoke class for many (CreationExtras) -> VM lambdas (viewModel factories).
 */
class SpiritAppLambda101(
    val messenger: Messenger,
    val text: String?,
    val classId: Byte
) : (CreationExtras) -> ViewModel {
    /**
     * This secondary constructor takes text first and forwards to the primary one, so callers can
     * supply the two captures in either order.
     */
    constructor(
        text: String?,
        messenger: Messenger,
        classId: Byte,
    ) : this(messenger, text, classId)

    override fun invoke(extras: CreationExtras): ViewModel {
        return when (classId.toInt()) {
            0 -> {
                // Only whether text is present reaches this view model, never its content. A null
                // text gives false.
                ProfilePictureViewModel(messenger, messenger, text != null)
            }

            1 -> {
                ScanViewModel(messenger, text)
            }

            2 -> {
                SpiritRequestViewModel(
                    text!!,
                    messenger,
                    messenger,
                    CreateInviteLambda(
                        messenger,
                        null,
                        13.toByte(),
                    ),
                )
            }

            else -> {
                // Ids 3 and above all build this view model.
                ChatPrivacyViewModel(text!!, messenger, messenger)
            }
        }
    }
}
