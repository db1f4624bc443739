// Stand-in for Compose UI's node owner (androidx.compose.ui.node.Owner): the host a composition's
// layout nodes belong to; plain, it only names the view it lives in.
package androidx.compose.ui.node

import android.view.View

interface Owner {
    val view: View?
}
