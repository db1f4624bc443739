/*
 * The build's optional features, each behind a switch. The switches live in the "spirit.features"
 * preferences, one boolean per feature name, on unless turned off.
 */
package app.spirit.messenger.data

object FeatureSwitches {
    enum class Feature { Market, Gallery, Wallet, Calls, AvatarStudio }

    const val PREFS = "spirit.features"
}
