/*
 * Carries reload's saved progress across a suspension; when resumed it records the outcome and
 * calls reload again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation of [ProfileViewModel.reload]; resuming re-enters it. */
class ProfileViewModelReload(
    val outer: ProfileViewModel,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit tells reload this is a resume, so it continues from the stored label.
        label = label or Int.MIN_VALUE
        return outer.reload(this)
    }
}
