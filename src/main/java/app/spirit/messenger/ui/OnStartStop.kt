/*
 * A composable that follows the screen's lifecycle: [onStart] runs each time it starts and
 * [onStop] each time it stops, while the composable is shown. Java callers reach it as
 * OnStartStopKt.OnStartStop with their composer (R8 had merged it into kotlin.UnsignedKt).
 */
@file:JvmName("OnStartStopKt")
package app.spirit.messenger.ui

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.GapComposer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/** Calls [onStart] on every ON_START and [onStop] on every ON_STOP; [changed] is the caller's composer flags. */
@Suppress("UNUSED_PARAMETER")
fun OnStartStop(onStart: Function0<Unit>, onStop: Function0<Unit>, composer: GapComposer, changed: Int) {
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> onStart()
                Lifecycle.Event.ON_STOP -> onStop()
                else -> {}
            }
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
}
