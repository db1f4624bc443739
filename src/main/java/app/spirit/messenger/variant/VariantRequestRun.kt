/*
 * Lets the request sheet's bound actions pass a SpiritRequestViewModelOnCancel1 to
 * SpiritRequestViewModel.run: the lambda class is a compiled suspend () -> Unit.
 */
package app.spirit.messenger.variant

import app.spirit.messenger.ui.SpiritRequestViewModel
import app.spirit.messenger.ui.SpiritRequestViewModelOnCancel1

@Suppress("UNCHECKED_CAST")
internal fun SpiritRequestViewModel.run(action: SpiritRequestViewModelOnCancel1) =
    run(action as suspend () -> Unit)
