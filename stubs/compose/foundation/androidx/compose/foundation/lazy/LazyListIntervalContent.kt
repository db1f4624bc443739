// Stand-in for Compose foundation's LazyListIntervalContent (androidx.compose.foundation.lazy): the
// holder of a lazy list's builder, which the stand-in lists run eagerly.
package androidx.compose.foundation.lazy

class LazyListIntervalContent(val content: LazyListScope.() -> Unit)
