/*
 * The Spirit Mode request actions the request sheet hands to SpiritRequestViewModel.run go by this
 * name too: 0 withdraws this phone's open request (Cancel request), 1 asks for Spirit Mode on, any other id asks for it off.
 */
package app.spirit.messenger.ui

internal typealias SpiritRequestCancel = SpiritRequestViewModelOnCancel1
