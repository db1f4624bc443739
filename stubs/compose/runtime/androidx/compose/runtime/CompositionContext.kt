// Stand-in for Compose's CompositionContext, the remembered-observer holder and the subcomposition
// group's key (androidx.compose.runtime): what a subcomposition lookup compares.
package androidx.compose.runtime

/** The parent context of a composition (here only an identity). */
abstract class CompositionContext

/** A remembered value that observes remembering, as a slot holds it. */
class GapRememberObserverHolder(val wrapped: RememberObserver?)

/** The object key of a group that holds a subcomposition's context. */
val reference: Any = Any()
