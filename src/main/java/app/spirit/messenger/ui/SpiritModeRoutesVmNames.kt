/*
 * The factory's other two privacy screens hand their view models the same recovery-needed callback
 * as the first, under R8's names for them.
 */
package app.spirit.messenger.ui

typealias SpiritModeRoutesPlainVm = SpiritAppPrivacyVm
typealias SpiritModeRoutesThirdVm = SpiritAppPrivacyVm
