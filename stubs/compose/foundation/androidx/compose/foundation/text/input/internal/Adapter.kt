// Stand-in for a Jetpack Compose foundation text-input internal (androidx.compose.foundation.text.input.internal).
package androidx.compose.foundation.text.input.internal

import kotlinx.coroutines.flow.MutableSharedFlow

class AndroidLegacyPlatformTextInputServiceAdapter {
    /** Set while stylus handwriting can start; an emission asks for it. */
    var stylusHandwritingTrigger: MutableSharedFlow<Unit>? = null
}
