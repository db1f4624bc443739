// Stand-in for Jetpack Compose UI toggleable state (androidx.compose.ui.state).
package androidx.compose.ui.state

enum class ToggleableState { On, Off, Indeterminate }

fun ToggleableState(value: Boolean) = if (value) ToggleableState.On else ToggleableState.Off
