// Stand-in for Compose foundation's text-to-clip conversion (androidx.compose.foundation.internal): the
// plain text of an annotated string as a clip entry.
package androidx.compose.foundation.internal

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.text.AnnotatedString

fun AnnotatedString.toClipEntry(): ClipEntry = ClipEntry(ClipData.newPlainText("plain text", text))
