// Stand-in for Compose's EnterExitState (androidx.compose.animation): where an animated
// visibility's content is in its enter or exit.
package androidx.compose.animation

enum class EnterExitState { PreEnter, Visible, PostExit }
