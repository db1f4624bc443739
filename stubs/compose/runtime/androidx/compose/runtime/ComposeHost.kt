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
            composer.beginPass(node)
            c()
            composer.endPass()
        } finally { Composer.setCurrent(previous) }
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
    fun findByText(text: String, substring: Boolean = false): LayoutNode =
        root.find { n -> n.texts.any { if (substring) it.contains(text) else it == text } || n.description() == text }
            ?: throw AssertionError("No node shows \"$text\"; the screen shows ${texts()}")
    /** Taps the control that shows [text] (the nearest clickable at or above it). */
    fun click(text: String) { findByText(text).performClick(); idle() }
    fun longClick(text: String) { findByText(text).performLongClick(); idle() }
    /** Types [value] into the field found by its text, label or placeholder (a field described by [text] first). */
    fun typeText(text: String, value: String) {
        (root.find { it.onValueChange != null && it.description() == text } ?: findByText(text)).performTextInput(value); idle()
    }
    fun imeAction(text: String) { findByText(text).performImeAction(); idle() }

    companion object {
        private val hosts = CopyOnWriteArrayList<ComposeHost>()
        private val passDone = Channel<Unit>(Channel.CONFLATED)
        internal fun stateWritten() { for (h in hosts) h.invalidate() }
        internal suspend fun awaitPass() { passDone.receive() }
    }
}
