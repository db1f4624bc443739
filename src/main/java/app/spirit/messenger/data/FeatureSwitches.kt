package app.spirit.messenger.data

/** The optional features a build can turn on (FullFeatures keeps the set that is on). */
object FeatureSwitches {
    enum class Feature { Market, Gallery, Wallet, Calls, AvatarStudio }
}
