// Stand-in for Compose UI's paragraph internals (androidx.compose.ui.text): a span style's font
// fields, and the paragraph intrinsics that resolve a span's typeface through their font family
// resolver and keep the typefaces resolved so far.
package androidx.compose.ui.text

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight

class SpanStyle(
    val fontFamily: FontFamily? = null,
    val fontWeight: FontWeight? = null,
    val fontStyle: FontStyle? = null,
    val fontSynthesis: FontSynthesis? = null,
)

class AndroidParagraphIntrinsics(val fontFamilyResolver: Any = FontFamilyResolverImpl()) {
    /** The last typeface tracker a span resolution left here. */
    var resolvedTypefaces: Any? = null
}

/** The span-typeface callback of a paragraph: holds the intrinsics it resolves through. */
class `AndroidParagraphIntrinsics$$ExternalSyntheticLambda0`(@JvmField val `f$0`: Any?)
