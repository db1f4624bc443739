// Stand-in for Compose runtime's change lists (androidx.compose.runtime.composer.gapbuffer.changelist): the
// recorded operations a composition applies, the composer's writer of them, and the context an error while
// applying them is reported in. The app's hub WebRtcAudioEngineAction (kinds 6 and 7) swaps the writer's
// list and builds that error's trace. No operations are recorded here.
package androidx.compose.runtime.composer.gapbuffer.changelist

import androidx.compose.runtime.tooling.ComposeStackTraceFrame

class ChangeList

class ComposerChangeListWriter {
    var changeList: ChangeList = ChangeList()
    var implicitRootStart: Boolean = true
}

/** Where an operation failed: the trace of the groups it was applied in. */
class OperationErrorContext(private val frames: List<ComposeStackTraceFrame> = emptyList(), val sourceInformationEnabled: Boolean = false) {
    /** The frames, the top one moved to [currentOffset] when one is given. */
    fun buildStackTrace(currentOffset: Int?): List<ComposeStackTraceFrame> =
        if (currentOffset == null || frames.isEmpty()) frames
        else listOf(ComposeStackTraceFrame(frames[0].groupKey, frames[0].sourceInformation, currentOffset)) + frames.drop(1)
}
