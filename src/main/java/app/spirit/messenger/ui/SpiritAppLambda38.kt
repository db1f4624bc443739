/*
 * Builds a ViewModel from the captured Messenger for the selector classId and serves as the
 * factory lambda given to a ViewModel initializer; the CreationExtras argument is never read.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewmodel.CreationExtras
import app.spirit.messenger.data.Messenger

class SpiritAppLambda38(val messenger: Messenger, val classId: Byte) : Function1<CreationExtras, ViewModel?> {
    override fun invoke(p1: CreationExtras): ViewModel {
        when (classId.toInt()) {
            0 -> {
                return EnableBackupViewModel(messenger)
            }
            1 -> {
                return RequestsViewModel(messenger, messenger)
            }
            2 -> {
                return ContactsViewModel(messenger, messenger)
            }
            3 -> {
                return ScanViewModel(messenger, null)
            }
            4 -> {
                return MyQrViewModel(messenger, messenger)
            }
            5 -> {
                // Differs from selector 0 only in allowSkip, which is given here and left at its
                // default there.
                return EnableBackupViewModel(messenger, true)
            }
            // Selector 2, this selector and any unlisted value all build the same
            // ContactsViewModel.
            6 -> {
                return ContactsViewModel(messenger, messenger)
            }
            else -> {
                return ContactsViewModel(messenger, messenger)
            }
        }
    }
}
