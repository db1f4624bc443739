// Stand-in for Compose's DecayAnimationSpec (androidx.compose.animation.core): the decay a fling
// slows down by; nothing flings here, so it only names the curve.
package androidx.compose.animation.core

interface DecayAnimationSpec<T>
