/*
 * The biometric setting row's callbacks: switch it on or off, and open it (a tap on the row while
 * it is not busy). The optimizer had merged this bag into okhttp3.Request (its url and
 * lazyCacheControl slots).
 */
package app.spirit.ui.screens.conversation

class BiometricSettingActions(
    @JvmField val onToggle: (Boolean) -> Unit,
    @JvmField val onOpen: () -> Unit,
)
