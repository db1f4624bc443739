/*
 * Builds the privacy view model for one of three screens. Each pairs a keys-backed
 * SpiritModeRoutesKeysVm, whose last argument is chosen per screen, with a matching singleton as
 * the third argument.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.viewmodel.CreationExtras
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys

/**
 * Creates a [SpiritPrivacyViewModel] for the given messenger and phone keys.
 *
 * @property classId Selects which of the privacy screens the view model is set up for.
 */
class PrivacyViewModelFactory(private val messenger: Messenger, private val keys: KeyringPhoneKeys, private val classId: Byte) : Function1<CreationExtras, Any> {

    override fun invoke(extras: CreationExtras): Any {
        return when (classId.toInt()) {
            // The mapping is not an identity: selector 0 passes 1 to SpiritModeRoutesKeysVm,
            // selector 1 passes 0, and any other selector passes 2.
            0 -> SpiritPrivacyViewModel(messenger, SpiritModeRoutesKeysVm(keys, null, 1), SpiritAppPrivacyVm.INSTANCE)
            1 -> SpiritPrivacyViewModel(messenger, SpiritModeRoutesKeysVm(keys, null, 0), SpiritModeRoutesPlainVm.INSTANCE)
            else -> SpiritPrivacyViewModel(messenger, SpiritModeRoutesKeysVm(keys, null, 2), SpiritModeRoutesThirdVm.INSTANCE)
        }
    }
}
