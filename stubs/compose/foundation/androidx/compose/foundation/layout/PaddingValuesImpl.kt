// Stand-in for Compose's PaddingValuesImpl (androidx.compose.foundation.layout): the padding values
// class that compiled code builds directly (all sides zero by default).
package androidx.compose.foundation.layout

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

class PaddingValuesImpl(start: Dp = 0.dp, top: Dp = 0.dp, end: Dp = 0.dp, bottom: Dp = 0.dp) :
    PaddingValues(start, top, end, bottom)
