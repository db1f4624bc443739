/*
 * Stores this device's capability flags as "spirit:protectedView:unavailable", then shares them
 * and signals a change.
 */
package app.spirit.messenger.data

internal suspend fun Messenger.saveOwnCapabilities(
    spirit: Boolean,
    protectedView: Boolean,
    permanentlyUnavailable: Boolean,
) {
    store.saveSetting(
        "spirit_own_caps",
        (if (spirit) "1" else "0") +
            ":" +
            (if (protectedView) "1" else "0") +
            ":" +
            (if (permanentlyUnavailable && !protectedView) "1" else "0")
    )
    shareCapabilities()
    changed()
}
