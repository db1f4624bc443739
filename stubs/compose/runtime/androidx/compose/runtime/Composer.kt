// Stand-in for Jetpack Compose runtime (androidx.compose.runtime): the composer shared by ordinary
// Compose source (ambient Composer.current) and compiler-output code (explicit GapComposer). It runs
// the whole tree once per pass, keeps remembered values in slots by group and position, and records
// the emitted nodes under the host's root (see ComposeHost).
package androidx.compose.runtime

import androidx.collection.MutableIntObjectMap
import androidx.compose.runtime.composer.gapbuffer.SlotReader
import androidx.compose.runtime.composer.gapbuffer.changelist.ComposerChangeListWriter
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.LayoutNode

/** Marks a composable function; a plain annotation here (no compiler plugin). */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.FUNCTION, AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER, AnnotationTarget.PROPERTY_GETTER)
annotation class Composable

@Retention(AnnotationRetention.BINARY)
annotation class ReadOnlyComposable

@Retention(AnnotationRetention.BINARY)
annotation class Stable

@Retention(AnnotationRetention.BINARY)
annotation class Immutable

/** Called when a remembered value enters or leaves the composition. */
interface RememberObserver {
    fun onRemembered() {}
    fun onForgotten() {}
    fun onAbandoned() {}
}

/** A group of the slot table: positional slots plus child groups by key and occurrence. */
internal class Group(val key: Any?) {
    val slots = ArrayList<Any?>()
    val children = LinkedHashMap<Any?, MutableList<Group>>()
    var cursor = 0
    val seen = HashMap<Any?, Int>()
    var pass = 0

    fun child(key: Any?, pass: Int): Group {
        val n = seen[key] ?: 0
        seen[key] = n + 1
        val list = children.getOrPut(key) { ArrayList() }
        val g = list.getOrNull(n) ?: Group(key).also { list.add(it) }
        g.cursor = 0
        g.seen.clear()
        g.pass = pass
        return g
    }

    /** Drops the child groups not visited in [pass], telling their remembered observers. */
    fun sweep(pass: Int) {
        for (list in children.values) {
            val it = list.iterator()
            while (it.hasNext()) {
                val g = it.next()
                if (g.pass != pass) { g.forget(); it.remove() } else g.sweep(pass)
            }
        }
    }

    fun forget() {
        for (v in slots.asReversed()) (v as? RememberObserver)?.onForgotten()
        for (list in children.values) for (g in list) g.forget()
        slots.clear(); children.clear()
    }
}

private class Frame(val group: Group, var node: LayoutNode?, val locals: PersistentCompositionLocalHashMap)

/** Restart scope returned by endRestartGroup; the block is stored, the whole tree re-runs instead. */
class ScopeUpdateScope {
    @JvmField var block: Function2<Any?, Any?, Any?>? = null
}

/**
 * The composer. Skipping is off: every pass runs every composable, so shouldExecute is always true
 * and defaultsInvalid always true.
 */
abstract class Composer internal constructor(internal val host: ComposeHost) {
    companion object {
        /** The sentinel rememberedValue returns for an empty slot. */
        @JvmField val Empty: NeverEqualPolicy = NeverEqualPolicy()

        private val currentLocal = ThreadLocal<GapComposer?>()

        /** The composer of the pass running on this thread. */
        @JvmStatic val current: GapComposer
            get() = currentLocal.get() ?: error("No composition is running on this thread")

        internal fun setCurrent(c: GapComposer?) = currentLocal.set(c)
    }

    internal var pass = 0
    internal val root = Group("root")
    private val frames = ArrayList<Frame>()
    internal lateinit var rootNode: LayoutNode

    private val top get() = frames.last()
    internal val currentGroup: Group get() = top.group
    /** The node that emitted nodes are added to. */
    val currentNode: LayoutNode get() = frames.asReversed().firstNotNullOf { it.node }

    internal fun beginPass(node: LayoutNode) {
        pass++
        rootNode = node
        root.cursor = 0; root.seen.clear(); root.pass = pass
        frames.clear()
        frames.add(Frame(root, node, host.rootLocals))
    }

    internal fun endPass() {
        frames.clear()
        root.sweep(pass)
    }

    private fun push(key: Any?, node: LayoutNode? = null, locals: PersistentCompositionLocalHashMap = top.locals) {
        frames.add(Frame(top.group.child(key, pass), node, locals))
    }

    private fun pop() { frames.removeAt(frames.size - 1) }

    // Groups
    fun startReplaceGroup(key: Int) = push(key)
    fun endReplaceGroup() = pop()
    fun startRestartGroup(key: Int): Composer { push(key); return this }
    fun endRestartGroup(): ScopeUpdateScope? { pop(); return ScopeUpdateScope() }
    fun startDefaults() = push("defaults")
    fun endDefaults() = pop()
    fun startReusableNode() = push("node")
    fun end(isNode: Boolean) = pop()
    /** Runs [content] in a group keyed by [key] (call-site class or an explicit key). */
    fun <T> group(key: Any?, content: () -> T): T { push(key); try { return content() } finally { pop() } }
    internal fun <T> withLocals(locals: PersistentCompositionLocalHashMap, content: () -> T): T {
        push("locals", null, locals); try { return content() } finally { pop() }
    }

    val defaultsInvalid: Boolean get() = true
    val inserting: Boolean get() = true
    fun shouldExecute(parametersChanged: Int, flags: Boolean): Boolean = true
    fun skipToGroupEnd() {}
    val compositeKeyHashCode: Long get() = frames.fold(17L) { h, f -> h * 31 + (f.group.key?.hashCode() ?: 0) }

    // Slots
    fun rememberedValue(): Any? {
        val g = currentGroup
        val v = if (g.cursor < g.slots.size) g.slots[g.cursor] else { g.slots.add(Empty); Empty }
        g.cursor++
        return v
    }

    fun updateRememberedValue(value: Any?) {
        val g = currentGroup
        val old = g.slots[g.cursor - 1]
        g.slots[g.cursor - 1] = value
        if (old !== value) {
            (old as? RememberObserver)?.onForgotten()
            (value as? RememberObserver)?.onRemembered()
        }
    }

    fun changed(value: Any?): Boolean {
        val old = rememberedValue()
        if (old !== Empty && old == value) return false
        updateRememberedValue(value); return true
    }
    fun changed(value: Boolean): Boolean = changed(value as Any?)
    fun changed(value: Int): Boolean = changed(value as Any?)
    fun changed(value: Long): Boolean = changed(value as Any?)
    fun changed(value: Float): Boolean = changed(value as Any?)
    fun changed(value: Double): Boolean = changed(value as Any?)

    fun changedInstance(value: Any?): Boolean {
        val old = rememberedValue()
        if (old === value) return false
        updateRememberedValue(value); return true
    }

    inline fun <T> cache(invalid: Boolean, block: () -> T): T {
        var v = rememberedValue()
        if (invalid || v === Empty) { v = block(); updateRememberedValue(v) }
        @Suppress("UNCHECKED_CAST") return v as T
    }

    // Nodes
    fun <T : Any?> createNode(factory: () -> T) {
        val node = factory() as LayoutNode
        currentNode.children.add(node)
        node.parent = currentNode
        top.node = node
    }
    fun useNode() {}
    /** Emits a node of [kind] with [modifier] and runs [content] with it as parent. */
    fun emit(kind: String, modifier: Modifier, key: Any?, content: (LayoutNode) -> Unit = {}): LayoutNode {
        val node = LayoutNode(kind)
        node.modifier = modifier
        currentNode.children.add(node)
        node.parent = currentNode
        push(key ?: kind, node)
        try { content(node) } finally { pop() }
        return node
    }

    // Locals
    fun currentCompositionLocalScope(): PersistentCompositionLocalHashMap = top.locals
    fun <T> consume(local: CompositionLocal<T>): T = top.locals.read(local)
    fun materializeModifier(modifier: Modifier): Modifier = modifier

    /** Invalidates the host, so it composes again. */
    internal fun invalidate() = host.invalidate()
}

/** The one composer class; compiler-output code receives it as an explicit argument. */
class GapComposer internal constructor(host: ComposeHost) : Composer(host) {
    /** What a subcomposition remembers: its parent composition context. */
    class CompositionContextHolder(val ref: CompositionContext) : RememberObserver

    /**
     * What running movable content borrows (WebRtcAudioEngineAction kind 6): the change list being
     * written, the slot reader and the per-pass overrides. The stand-in composes no movable content.
     */
    val changeListWriter = ComposerChangeListWriter()
    var reader: SlotReader? = null
    var nodeCountOverrides: IntArray? = null
    var providerUpdates: MutableIntObjectMap<Any?>? = null
    fun invokeMovableContentLambda(content: Any?, parameter: Any?) {}
}

/** The composer of the running pass (ordinary Compose source reads it implicitly). */
val currentComposer: GapComposer get() = Composer.current
