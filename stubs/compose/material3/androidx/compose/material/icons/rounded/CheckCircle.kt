// Stand-in for the Material rounded CheckCircle icon (androidx.compose.material.icons.rounded).
package androidx.compose.material.icons.rounded

import androidx.compose.material.icons.Icons
import androidx.compose.ui.graphics.vector.ImageVector

val Icons.Rounded.CheckCircle: ImageVector get() = ImageVector("Rounded.CheckCircle")
