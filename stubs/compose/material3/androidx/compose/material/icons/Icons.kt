// Stand-in for the Material icons (androidx.compose.material.icons): the icon sets as named vectors.
package androidx.compose.material.icons

object Icons {
    object Filled
    object Rounded
    val Default get() = Filled
}
