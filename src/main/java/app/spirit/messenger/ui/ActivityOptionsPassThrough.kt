/*
 * ActivityOptions.setAllowPassThroughOnTouchOutside arrived in API 36, after the android-all 15
 * this builds against. PinChooserLambda6 calls it only on API 36 and later; this reaches the
 * platform method there by name.
 */
package app.spirit.messenger.ui

import android.app.ActivityOptions

/** Lets touches outside a launched activity's window pass through to the caller (API 36+). */
fun ActivityOptions.setAllowPassThroughOnTouchOutside(allow: Boolean) {
    ActivityOptions::class.java.getMethod("setAllowPassThroughOnTouchOutside", Boolean::class.javaPrimitiveType)
        .invoke(this, allow)
}
