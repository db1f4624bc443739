// Stand-in for Compose UI's font resolution (androidx.compose.ui.text.font): a font family, weight,
// style and synthesis resolved to a platform Typeface.
package androidx.compose.ui.text.font

import android.graphics.Typeface

@JvmInline value class FontSynthesis(val value: Int)

sealed interface TypefaceResult {
    val value: Any
    /** A result that never changes (the platform typeface is at hand at once). */
    class Immutable(override val value: Any) : TypefaceResult
}

class FontFamilyResolverImpl {
    /** The platform typeface of [weight] and [style] (1 = italic); [synthesis] is not applied. */
    fun resolve_DPcqOEQ(fontFamily: FontFamily?, weight: FontWeight, style: Int, synthesis: Int): TypefaceResult {
        val base = if (fontFamily == null || fontFamily === FontFamily.Default) Typeface.DEFAULT else Typeface.SANS_SERIF
        return TypefaceResult.Immutable(Typeface.create(base, weight.weight.coerceIn(1, 1000), style == 1))
    }
}
