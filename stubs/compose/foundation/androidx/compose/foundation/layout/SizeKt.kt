// Stand-in for the facade R8 named androidx.compose.foundation.layout.SizeKt: so far only the type,
// which ViewingVerdict.getWrapEllipsisInfo names as its (always null) result.
package androidx.compose.foundation.layout

object SizeKt
