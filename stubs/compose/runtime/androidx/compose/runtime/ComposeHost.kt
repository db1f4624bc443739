// Stand-in for the Compose host (what ComposeView/Recomposer do on a device): runs the tree once per
// pass, again after a state write or an event, and lets the caller read the screen's texts and act on
// a control found by its text.
package androidx.compose.runtime

import androidx.compose.ui.node.LayoutNode
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap

/**
 * Hosts one composition. Effects run on [dispatcher]; by default a queue that [idle] drains on the
 * calling thread. With [schedule] (an activity's main looper), a state write schedules the next pass.
 */
class ComposeHost(dispatcher: CoroutineDispatcher? = null, private val schedule: ((Runnable) -> Unit)? = null) {
    private val queue = ConcurrentLinkedQueue<Runnable>()
    private val queueDispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) { queue.add(block) }
    }
    private val job = SupervisorJob()
    val effectContext: CoroutineContext = job + (dispatcher ?: queueDispatcher)
    private val dirty = AtomicBoolean(false)
    internal var rootLocals: PersistentCompositionLocalHashMap = PersistentCompositionLocalHashMap.Empty
    private var content: (@Composable () -> Unit)? = null
    val composer = GapComposer(this)
    /** The tree recorded by the last pass. */
    var root: LayoutNode = LayoutNode("root")
        private set
    /** How many passes ran. */
    var passes = 0
        private set

    init { hosts.add(this) }

    /** Provides composition locals (context, lifecycle owner, …) to the whole tree. */
    fun provide(vararg values: ProvidedValue<*>) { rootLocals = rootLocals.plus(values.toList()) }

    fun setContent(content: @Composable () -> Unit) { this.content = content; compose() }

    @Volatile private var composingOn: Thread? = null

    /** The system-back handlers the last pass registered, in composition order. */
    internal val backHandlers = ArrayList<() -> Unit>()

    /** Runs one pass of the whole tree. */
    fun compose() {
        val c = content ?: return
        dirty.set(false)
        backHandlers.clear()
        val node = LayoutNode("root")
        val previous = runCatching { Composer.current }.getOrNull()
        Composer.setCurrent(composer)
        try {
            composingOn = Thread.currentThread()
            composer.beginPass(node)
            c()
            composer.endPass()
        } finally { composingOn = null; Composer.setCurrent(previous) }
        root = node
        passes++
        passDone.trySend(Unit)
    }

    internal fun invalidate() {
        if (!dirty.getAndSet(true)) schedule?.invoke(Runnable { if (dirty.get()) compose() })
    }

    /** The system back: runs the handler composed last; false when none is enabled. */
    fun back(): Boolean {
        val handler = backHandlers.lastOrNull() ?: return false
        handler()
        idle()
        return true
    }

    /** Runs queued effect work and composes again until nothing is left to do. */
    fun idle(maxRounds: Int = 1000) {
        var rounds = 0
        while (rounds++ < maxRounds) {
            var ran = false
            while (true) { val r = queue.poll() ?: break; r.run(); ran = true }
            if (dirty.get()) compose() else if (!ran) return
        }
    }

    fun dispose() {
        composer.root.forget()
        job.cancel()
        hosts.remove(this)
    }

    // Finder: texts and controls of the recorded tree.
    /** Every text shown, in tree order. */
    fun texts(): List<String> = root.allTexts()
    /**
     * Where a touch lands first: the window (dialog, popup) or dismissable overlay drawn last over the
     * screen, else the screen. A node not found there is looked for on the whole screen.
     */
    private fun <T> onTop(search: (LayoutNode) -> T?): T? {
        var top: LayoutNode? = null
        fun walk(n: LayoutNode) {
            if (n.extras["window"] == true || (n.clickLabel() in SCRIMS && n.modifier.elements.any { it is androidx.compose.ui.NamedElement && it.name == "fillMaxSize" })) top = n
            n.children.forEach(::walk)
        }
        walk(root)
        return top?.let(search) ?: search(root)
    }
    fun findByText(text: String, substring: Boolean = false): LayoutNode =
        onTop { it.find { n -> n.texts.any { if (substring) it.contains(text) else it == text } || n.description() == text || n.clickLabel() == text } }
            ?: throw AssertionError("No node shows \"$text\"; the screen shows ${texts()}")
    /** The first node showing [text] that [usable] accepts (a row's label before its switch, a label before its field). */
    private fun findUsable(text: String, usable: (LayoutNode) -> Boolean): LayoutNode =
        onTop { it.find { n -> (text in n.texts || n.description() == text) && usable(n) } } ?: findByText(text)
    /** Taps the control that shows [text] (the nearest clickable at or above it). */
    fun click(text: String) {
        // A control named by its description wins over the same words drawn as separate text before it;
        // both are looked for in the top window before the screen under it.
        (onTop { top -> top.find { n -> n.description() == text && n.modifier.elements.any { it is androidx.compose.foundation.ClickableElement } }
            ?: top.find { n -> (text in n.texts || n.description() == text) && n.clickable() } } ?: findByText(text)).performClick(); idle()
    }
    fun longClick(text: String) { findByText(text).performLongClick(); idle() }
    /** Flips the switch beside [text]: its label, its own description, or an icon's description beside it. */
    fun flip(text: String) {
        generateSequence(findByText(text)) { it.parent }.firstNotNullOf { row ->
            row.find { it.kind == "Switch" || "toggleableState" in it.semantics().values }
        }.performClick(); idle()
    }
    /** Types [value] into the field found by its text, label or placeholder. */
    fun typeText(text: String, value: String) {
        // A field named by its description, or showing the text as its own label or placeholder, comes
        // before a label beside it.
        (onTop { it.find { it.onValueChange != null && it.description() == text } } ?: onTop { it.find { it.onValueChange != null && text in it.allTexts() } }
            ?: findUsable(text) { it.hasField() }).performTextInput(value); idle()
    }
    fun imeAction(text: String) { findByText(text).performImeAction(); idle() }

    companion object {
        private val hosts = CopyOnWriteArrayList<ComposeHost>()
        /** The click labels of a scrim that fills the screen under a dialog or sheet (tapping it closes what it holds). */
        val SCRIMS = setOf("Dismiss", "Close")
        private val passDone = Channel<Unit>(Channel.CONFLATED)
        /** A write the pass itself makes (a remembered holder set to this pass's value) asks for no new pass, as in Compose. */
        internal fun stateWritten() { for (h in hosts) if (h.composingOn !== Thread.currentThread()) h.invalidate() }
        internal suspend fun awaitPass() { passDone.receive() }
    }
}
