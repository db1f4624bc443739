// Stand-in for the Material filled Lock icon (androidx.compose.material.icons.filled).
package androidx.compose.material.icons.filled

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector

val Icons.Filled.Lock: ImageVector get() = ImageVector("Filled.Lock")
