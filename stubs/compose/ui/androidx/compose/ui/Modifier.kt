// Stand-in for Jetpack Compose UI Modifier and Alignment (androidx.compose.ui): a modifier is the
// list of its elements, each factory appending one with its arguments.
package androidx.compose.ui

import androidx.compose.runtime.Composer

interface Modifier {
    val elements: List<Element>
    infix fun then(other: Modifier): Modifier =
        if (other === Modifier) this else if (this === Modifier) other else Chain(elements + other.elements)

    interface Element : Modifier { override val elements: List<Element> get() = listOf(this) }

    /** A node of a layout node's modifier chain: its kinds, the kinds below it, and its neighbours. */
    open class Node {
        var kindSet: Int = 0
        var aggregateChildKindSet: Int = 0
        var parent: Node? = null
        var child: Node? = null
        var isAttached: Boolean = false
        val node: Node get() = this
    }

    companion object : Modifier { override val elements: List<Element> get() = emptyList(); override fun toString() = "Modifier" }

    private class Chain(override val elements: List<Element>) : Modifier { override fun toString() = elements.toString() }
}

/** A modifier element that only records its name and arguments (layout and drawing are not run). */
data class NamedElement(val name: String, val args: List<Any?>) : Modifier.Element

fun Modifier.element(name: String, vararg args: Any?): Modifier = then(NamedElement(name, args.toList()))

fun materializeModifier(composer: Composer, modifier: Modifier): Modifier = modifier

object AbsoluteAlignment {
    @JvmStatic fun materializeModifier(composer: Composer, modifier: Modifier): Modifier = modifier
}

interface Alignment {
    interface Horizontal
    interface Vertical
    companion object {
        @JvmField val TopStart: Alignment = BiasAlignment(-1f, -1f)
        @JvmField val TopCenter: Alignment = BiasAlignment(0f, -1f)
        @JvmField val TopEnd: Alignment = BiasAlignment(1f, -1f)
        @JvmField val CenterStart: Alignment = BiasAlignment(-1f, 0f)
        @JvmField val Center: Alignment = BiasAlignment(0f, 0f)
        @JvmField val CenterEnd: Alignment = BiasAlignment(1f, 0f)
        @JvmField val BottomStart: Alignment = BiasAlignment(-1f, 1f)
        @JvmField val BottomCenter: Alignment = BiasAlignment(0f, 1f)
        @JvmField val BottomEnd: Alignment = BiasAlignment(1f, 1f)
        @JvmField val Top: Vertical = BiasAlignment.Vertical(-1f)
        @JvmField val CenterVertically: Vertical = BiasAlignment.Vertical(0f)
        @JvmField val Bottom: Vertical = BiasAlignment.Vertical(1f)
        @JvmField val Start: Horizontal = BiasAlignment.Horizontal(-1f)
        @JvmField val CenterHorizontally: Horizontal = BiasAlignment.Horizontal(0f)
        @JvmField val End: Horizontal = BiasAlignment.Horizontal(1f)
    }
}

data class BiasAlignment(val horizontalBias: Float, val verticalBias: Float) : Alignment {
    data class Horizontal(val bias: Float) : Alignment.Horizontal
    data class Vertical(val bias: Float) : Alignment.Vertical
}

@Retention(AnnotationRetention.BINARY)
@RequiresOptIn
annotation class ExperimentalComposeUiApi
