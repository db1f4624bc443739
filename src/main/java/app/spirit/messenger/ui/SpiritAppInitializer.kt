/*
 * The Spirit Mode settings routes build their privacy view model through the same initializer as
 * the other privacy screens.
 */
package app.spirit.messenger.ui

typealias SpiritAppInitializer = PrivacyViewModelFactory
