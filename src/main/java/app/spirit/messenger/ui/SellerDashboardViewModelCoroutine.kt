/*
 * The seller dashboard's entry effect as a suspend lambda (scope, continuation): it reads the
 * dashboard once when the route enters composition; later order changes reach it through the view
 * model's own collector.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

class SellerDashboardViewModelCoroutine(
    private val model: SellerDashboardViewModel,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    private val classId: Byte,
) : Function2<Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: Any?, completion: Any?): Any? =
        suspend { model.reload() }.startCoroutineUninterceptedOrReturn(completion as Continuation<Unit>)
}
