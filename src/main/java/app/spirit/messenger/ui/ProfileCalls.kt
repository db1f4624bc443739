/*
 * The call forms the profile's resumable blocks use: a suspend call with the caller's own
 * continuation as the last argument, answering the value or COROUTINE_SUSPENDED when it resumes
 * the caller later.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** [ProfileViewModel.reload] for a caller that passes its own continuation. */
@Suppress("UNCHECKED_CAST")
fun ProfileViewModel.reload(continuation: Continuation<*>): Any? {
    val call: suspend () -> Unit = { reload() }
    return call.startCoroutineUninterceptedOrReturn(continuation as Continuation<Unit>)
}

/** Collects the flow into [collector] for a caller that passes its own continuation. */
@Suppress("UNCHECKED_CAST")
fun <T> Flow<T>.collect(collector: FlowCollector<T>, continuation: Continuation<*>): Any? {
    val call: suspend () -> Unit = { collect(collector) }
    return call.startCoroutineUninterceptedOrReturn(continuation as Continuation<Unit>)
}
