// Stand-in for Jetpack Compose UI nodes (androidx.compose.ui.node): the recorded tree of a pass, with
// each node's kind, modifier, texts and handlers, and the actions a person would take on it.
package androidx.compose.ui.node

import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.SemanticsElement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.foundation.ClickableElement

interface ComposeUiNode {
    var modifier: Modifier
    var measurePolicy: MeasurePolicy?
    var compositionLocalMap: PersistentCompositionLocalHashMap?
    var compositeKeyHash: Int

    companion object {
        @JvmField val Constructor: () -> ComposeUiNode = { LayoutNode("layout") }
        @JvmField val SetMeasurePolicy: ComposeUiNode.(MeasurePolicy) -> Unit = { measurePolicy = it }
        @JvmField val SetResolvedCompositionLocals: ComposeUiNode.(PersistentCompositionLocalHashMap) -> Unit = { compositionLocalMap = it }
        @JvmField val SetCompositeKeyHash: ComposeUiNode.(Int) -> Unit = { compositeKeyHash = it }
        @JvmField val SetModifier: ComposeUiNode.(Modifier) -> Unit = { modifier = it }
    }
}

class LayoutNode(val kind: String) : ComposeUiNode {
    override var modifier: Modifier = Modifier
    override var measurePolicy: MeasurePolicy? = null
    override var compositionLocalMap: PersistentCompositionLocalHashMap? = null
    override var compositeKeyHash: Int = 0
    var parent: LayoutNode? = null
    val children = ArrayList<LayoutNode>()
    /** Texts this node shows (text composables, field values). */
    val texts = ArrayList<String>()
    /** For a text field: its change handler and IME action. */
    var onValueChange: ((String) -> Unit)? = null
    var onImeAction: (() -> Unit)? = null
    /** Any other recorded value (dialog dismiss, switch change, view, …) by name. */
    val extras = HashMap<String, Any?>()

    /** Semantics are read from the modifiers on demand, so there is nothing cached to drop. */
    fun invalidateSemantics() {}

    fun allTexts(): List<String> = texts + children.flatMap { it.allTexts() }

    fun find(predicate: (LayoutNode) -> Boolean): LayoutNode? {
        if (predicate(this)) return this
        for (c in children) c.find(predicate)?.let { return it }
        return null
    }

    /** Semantics set on this node through its modifier. */
    fun semantics(): SemanticsProperties = SemanticsProperties().also { p ->
        modifier.elements.filterIsInstance<SemanticsElement>().forEach { it.apply(p) }
    }
    /** The semantics description, or an icon's or image's own. */
    fun description(): String? = semantics().contentDescription ?: extras["contentDescription"] as String?
    /** The label a clickable modifier gives its action (what accessibility reads for an icon button). */
    fun clickLabel(): String? = modifier.elements.filterIsInstance<ClickableElement>().firstOrNull()?.onClickLabel

    private fun ancestors() = generateSequence(this) { it.parent }
    private fun nearestClickable(): ClickableElement =
        ancestors().flatMap { n -> n.modifier.elements.filterIsInstance<ClickableElement>().asSequence() }.firstOrNull()
            ?: throw AssertionError("No clickable control at or above $this")

    fun clickable(): Boolean = ancestors().any { n -> n.modifier.elements.any { it is ClickableElement } }
    fun hasField(): Boolean = find { it.onValueChange != null } != null || ancestors().any { it.onValueChange != null }
    fun performClick() { val c = nearestClickable(); check(c.enabled) { "$this is disabled" }; c.onClick() }
    // A tap-only control takes no long press: a finger's reaches the nearest control around it that takes one.
    fun performLongClick() {
        (ancestors().flatMap { n -> n.modifier.elements.filterIsInstance<ClickableElement>().asSequence() }.firstNotNullOfOrNull { it.onLongClick }
            ?: throw AssertionError("No long-click on $this"))()
    }
    // A label text beside its field (a column of label and field) names that field too.
    private fun field(): LayoutNode = find { it.onValueChange != null } ?: ancestors().firstOrNull { it.onValueChange != null }
        ?: parent?.find { it.onValueChange != null }
        ?: throw AssertionError("No text field at $this")
    fun performTextInput(value: String) { field().onValueChange!!(value) }
    fun performImeAction() { (field().onImeAction ?: throw AssertionError("No IME action on $this"))() }

    override fun toString() = "LayoutNode($kind${if (texts.isEmpty()) "" else " " + texts})"

    companion object { @JvmField val Constructor: () -> LayoutNode = { LayoutNode("layout") } }
}
