// Stand-in for Compose foundation's LazyLayoutItemProvider (androidx.compose.foundation.lazy.layout):
// what a lazy layout's item factory yields, the number of items it offers.
package androidx.compose.foundation.lazy.layout

interface LazyLayoutItemProvider {
    val itemCount: Int
}
