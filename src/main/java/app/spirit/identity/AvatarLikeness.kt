/*
 * Names a likeness value (0..100) by the band it falls in: each band covers the values up to its
 * max, the bands in rising order; a value above every band takes the last band's label. The
 * service's config may send its own bands; DEFAULT_BANDS stand in until then.
 */
package app.spirit.identity

object AvatarLikeness {
    data class Band(val max: Int, val label: String)

    val DEFAULT_BANDS = listOf(Band(30, "Loose"), Band(70, "Balanced"), Band(100, "Close"))

    fun label(value: Int, bands: List<Band>): String =
        (bands.firstOrNull { value <= it.max } ?: bands.last()).label
}
