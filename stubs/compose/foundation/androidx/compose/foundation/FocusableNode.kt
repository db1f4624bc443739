// Stand-in for Compose's FocusableNode (androidx.compose.foundation): a focusable element's node,
// which asks its focus target for focus.
package androidx.compose.foundation

import androidx.compose.ui.focus.FocusTargetNode

class FocusableNode(val focusTargetNode: FocusTargetNode = FocusTargetNode())
