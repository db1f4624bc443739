// Stand-in for Compose foundation's PressInteraction (androidx.compose.foundation.interaction): a press, and
// its release or cancel, which the app emits into an interaction source; each end refers to its press.
package androidx.compose.foundation.interaction

interface PressInteraction : Interaction {
    class Press : PressInteraction
    class Release(val press: Press) : PressInteraction
    class Cancel(val press: Press) : PressInteraction
}
