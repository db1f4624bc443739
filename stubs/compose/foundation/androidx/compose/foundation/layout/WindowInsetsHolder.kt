// Stand-in for Compose's WindowInsetsHolder (androidx.compose.foundation.layout): the window's
// named insets, as compiled code reads them for the current composition.
package androidx.compose.foundation.layout

import androidx.compose.runtime.Composer

class WindowInsetsHolder private constructor() {
    val statusBars: WindowInsets = WindowInsets.of("statusBars")
    val navigationBars: WindowInsets = WindowInsets.of("navigationBars")
    val systemBars: WindowInsets = WindowInsets.of("systemBars")
    val ime: WindowInsets = WindowInsets.of("ime")

    companion object {
        @JvmStatic fun current(composer: Composer): WindowInsetsHolder = composer.cache(false) { WindowInsetsHolder() }
    }
}
