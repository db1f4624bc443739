// Stand-in for Compose runtime's composition stack traces (androidx.compose.runtime.tooling): one frame per
// group (its key, source information and the offset inside it), and the trace of them an error carries. The
// app's hub WebRtcAudioEngineAction (kind 7) builds one.
package androidx.compose.runtime.tooling

class ComposeStackTraceFrame(val groupKey: Int, val sourceInformation: Any?, val groupOffset: Int?)

class ComposeStackTrace(val frames: List<Any?>, val sourceInformationEnabled: Boolean)
