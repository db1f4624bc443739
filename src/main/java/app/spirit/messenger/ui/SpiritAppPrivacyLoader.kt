/*
 * Starts the privacy view model's load as a two-argument suspend lambda. Its invoke makes a copy
 * through create and runs that copy's invokeSuspend once, ignoring what it returns. invokeSuspend
 * never suspends. It launches the load coroutine in the view model's own scope, so the load is
 * tied to that scope, not to this call. Only classId 0 tolerates a null view model.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Starts the privacy view model's load in its own scope; with classId 0 a missing view model is skipped. */
class SpiritAppPrivacyLoader(
    private val spiritPrivacy: SpiritPrivacyViewModel?,
    completion: Continuation<Any?>?,
    private val classId: Byte
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        @Suppress("UNCHECKED_CAST")
        val continuation = completion as Continuation<Any?>
        // Any classId other than 0 becomes 1 in the copy, so the null handling below stays the
        // same.
        return when (classId.toInt()) {
            0 -> SpiritAppPrivacyLoader(spiritPrivacy, continuation, 0)
            else -> SpiritAppPrivacyLoader(spiritPrivacy, continuation, 1)
        }
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        val coroutineScope = scope as CoroutineScope
        val continuation = completion as Continuation<*>
        // Both branches do the same thing. The scope argument is passed to create only as the
        // value, and create does not use it.
        return when (classId.toInt()) {
            0 -> {
                (create(coroutineScope, continuation) as SpiritAppPrivacyLoader).invokeSuspend(Result.success(Unit))
                Unit
            }
            else -> {
                (create(coroutineScope, continuation) as SpiritAppPrivacyLoader).invokeSuspend(Result.success(Unit))
                Unit
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        // A failed result passed in is rethrown before anything is launched.
        result.getOrThrow()
        when (classId.toInt()) {
            0 -> {
                // With classId 0, a null view model means nothing is launched and Unit is
                // returned.
                if (spiritPrivacy != null) {
                    spiritPrivacy.scope.launch(
                        block = ServicesHomeViewModelLoad1(spiritPrivacy, null) as suspend CoroutineScope.() -> Unit
                    )
                }
                return Unit
            }
        }
        // Every other classId asserts the view model is non-null. A null one throws
        // NullPointerException here instead of being skipped.
        spiritPrivacy!!.scope.launch(
            block = ServicesHomeViewModelLoad1(spiritPrivacy, null) as suspend CoroutineScope.() -> Unit
        )
        return Unit
    }
}
