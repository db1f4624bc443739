// Stand-in for Compose's text cursor blink state (androidx.compose.foundation.text.input.internal):
// the running blink job and the cursor's current alpha.
package androidx.compose.foundation.text.input.internal

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

class CursorAnimationState {
    val animationJob = AtomicReference<Job?>(null)
    @Volatile var cursorAlpha: Float = 0f
}
