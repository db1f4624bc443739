/*
 * The screens' content markers (the app's own composable that callers reach under this package):
 * each names a piece of content and says whether it is on screen yet; once it is, PerfMarks reports
 * it, timed from the last tap.
 */
package kotlinx.atomicfu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import app.spirit.messenger.perf.PerfMarks

/** Reports [name] to PerfMarks when [ready] turns true. */
@Composable
fun PerfContent(name: String, ready: Boolean) {
    LaunchedEffect(name, ready) { if (ready) PerfMarks.markContent(name) }
}
