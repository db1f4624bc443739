// Stand-in for Compose's NestedScrollConnection (androidx.compose.ui.input.nestedscroll): what a
// scrollable tells its parents; no scroll deltas travel here.
package androidx.compose.ui.input.nestedscroll

interface NestedScrollConnection
