// Stand-in for Compose foundation's MutableInteractionSourceImpl (androidx.compose.foundation.interaction), the
// implementation class the app's merged classes name: it carries the interactions emitted into it.
package androidx.compose.foundation.interaction

import kotlinx.coroutines.flow.MutableSharedFlow

class MutableInteractionSourceImpl {
    val interactions = MutableSharedFlow<Interaction>(extraBufferCapacity = 16)
    suspend fun emit(interaction: Interaction) = interactions.emit(interaction)
    fun tryEmit(interaction: Interaction) = interactions.tryEmit(interaction)
}
