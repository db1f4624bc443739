/*
 * Runs the updater's install step on the IO dispatcher, as a one-argument suspend lambda. Its
 * invoke builds a fresh instance with the same context and a selector cut down to 0 or 1, then
 * runs that instance's first step. The first pass of invokeSuspend builds the install block and
 * starts it. The label flag makes a later resume just hand back the block's result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.ui

import android.content.Context

import app.spirit.messenger.update.UpdaterInstall2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs the updater's install step on the IO dispatcher; [classId] picks which install step. */
class SpiritAppVmInstaller(
    private val ctx: Context,
    completion: Continuation<Any?>?,
    private val classId: Byte
) : SuspendLambda(1, completion), Function1<Any?, Any?> {

    var label = false

    override fun invoke(completion: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        val continuation = completion as Continuation<Any?>
        // Any classId other than 0 becomes 1, so a new instance only ever holds 0 or 1.
        return when (classId.toInt()) {
            0 -> SpiritAppVmInstaller(ctx, continuation, 0).invokeSuspend(Result.success(Unit))
            else -> SpiritAppVmInstaller(ctx, continuation, 1).invokeSuspend(Result.success(Unit))
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label) {
            return result.getOrThrow()
        }
        // A failed result passed in before any install is built is rethrown here.
        result.getOrThrow()
        val install = when (classId.toInt()) {
            // classId 0 builds UpdaterInstall2 with selector 1, and every other value builds it
            // with 2.
            0 -> UpdaterInstall2(ctx, null, 1)
            else -> UpdaterInstall2(ctx, null, 2)
        }
        // The flag is set before starting because the IO block resumes this same continuation.
        // Without it, a resume would build and start a second install.
        this.label = true
        // Either COROUTINE_SUSPENDED or the finished result; on resume the label branch above returns it.
        val onIo: suspend () -> Any? = {
            withContext(Dispatchers.IO, install as suspend CoroutineScope.() -> Any?)
        }
        return onIo.startCoroutineUninterceptedOrReturn(this)
    }
}
