/*
 * Turns a one-argument callback into a no-argument one: the kind byte chosen at construction
 * decides which constant the callback receives on every call.
 */
package app.spirit.ui.components

import app.spirit.ui.screens.onboarding.VerifyMethod
import app.spirit.ui.screens.profile.GalleryVisibilityUi

private class ConstantArgCallback(
    private val callback: (Any?) -> Unit,
    private val kind: Byte,
) : () -> Unit {
    override fun invoke() {
        // Each kind hands a fixed argument to the callback
        when (kind.toInt()) {
            0 -> callback("")
            1 -> callback(true)
            2 -> callback(false)
            3 -> callback(false)
            4 -> callback(true)
            5 -> callback(true)
            6 -> callback(false)
            7 -> callback(true)
            8 -> callback(false)
            // Kind 10, for example, delivers VerifyMethod.Sms.
            9 -> callback(VerifyMethod.WhatsApp)
            10 -> callback(VerifyMethod.Sms)
            11 -> callback(VerifyMethod.Invite)
            12 -> callback(GalleryVisibilityUi.Contacts)
            13 -> callback(GalleryVisibilityUi.Everyone)
            else -> callback(null)
        }
    }
}
