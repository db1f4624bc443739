/*
 * Collector of a view model's change counter: every new value makes the model read its data
 * again. [selector] names the model: 17 is the ProfileViewModel, which reloads the account.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

class WalletViewModelCollector(private val model: Any, private val selector: Int) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        when (selector) {
            17 -> (model as ProfileViewModel).reload()
            else -> throw IllegalArgumentException("No collector $selector")
        }
    }

    /**
     * [emit] for a caller that passes its own continuation. A [ProfileViewModelEmit] marked as
     * resuming (sign bit of its label) brings the outcome of the reload it waited for.
     */
    @JvmName("emitFrom")
    @Suppress("UNCHECKED_CAST")
    fun emit(value: Long, continuation: Continuation<*>): Any? {
        if (continuation is ProfileViewModelEmit && continuation.label and Int.MIN_VALUE != 0) {
            continuation.label = continuation.label and Int.MAX_VALUE
            (continuation.result as? Result<Any?>)?.getOrThrow()
            return Unit
        }
        val call: suspend () -> Unit = { emit(value) }
        return call.startCoroutineUninterceptedOrReturn(continuation as Continuation<Unit>)
    }
}
