// Stand-in for Compose UI's internal throw helper (androidx.compose.ui.internal).
package androidx.compose.ui.internal

fun throwIllegalStateException(message: String): Nothing = throw IllegalStateException(message)
