// Stand-in for Jetpack Compose saveable state (androidx.compose.runtime.saveable): no instance state
// is saved across process death here, so rememberSaveable remembers like remember.
package androidx.compose.runtime.saveable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberAt

@Composable fun <T : Any> rememberSaveable(vararg inputs: Any?, init: () -> T): T = rememberAt(init, inputs, init)
