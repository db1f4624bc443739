/*
 * Serves as the creation lambda for the view models of the PIN, unlock, restore, sign-up and
 * verify screens. It picks the class and any fixed purpose by selector and passes the same
 * possibly-null session to each.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.viewmodel.CreationExtras
import app.spirit.messenger.data.AppSession
import app.spirit.ui.screens.onboarding.PinPurpose

/**
 * Creates a view model that works on the given session.
 *
 * @property session Session handed to the created view model.
 *
 * @property classId Selects which view model is created.
 */
class SessionViewModelFactory(private val session: AppSession, private val classId: Byte) : Function1<CreationExtras, Any> {

    /**
     * @param extras Creation extras of the current navigation back-stack entry.
     *
     * @return The created view model.
     */
    override fun invoke(extras: CreationExtras): Any {
        return when (classId.toInt()) {
            0 -> BiometricSettingsViewModel(session)
            // Selectors 1 and 3 build the same class and differ only in the PinPurpose passed,
            // Change or Migration.
            1 -> PinChangeViewModel(session, PinPurpose.Change)
            // Both arguments receive the same session, because the conditional returns session
            // when it is non-null and null otherwise.
            2 -> UnlockViewModel(session, if (session != null) session else null)
            3 -> PinChangeViewModel(session, PinPurpose.Migration)
            4 -> RestoreViewModel(session)
            5 -> RestoreViewModel(session)
            6 -> RestoreViewModel(session)
            7 -> SignUpViewModel(session)
            8 -> VerifyViewModel(session)
            9 -> SignUpViewModel(session)
            10 -> VerifyViewModel(session)
            11 -> SignUpViewModel(session)
            12 -> SignUpViewModel(session)
            else -> SignUpViewModel(session)
        }
    }
}
