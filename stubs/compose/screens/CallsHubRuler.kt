// Stand-in for Compose UI's rulers (androidx.compose.ui.layout): a named line a layout may provide,
// which the app's hub WebRtcAudioEngineAction (kind 9) keys its cached ruler scopes by.
package androidx.compose.ui.layout

abstract class Ruler
class VerticalRuler : Ruler()
