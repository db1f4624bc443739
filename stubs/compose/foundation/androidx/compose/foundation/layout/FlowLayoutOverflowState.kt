// Stand-in for Compose's flow-layout overflow state (androidx.compose.foundation.layout): only the
// type, which the project names as a field; the stand-in lays nothing out in flows.
package androidx.compose.foundation.layout

class FlowLayoutOverflowState
