// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * @see Messenger.handleIntro
 */
class HandleIntroState(val messenger: Messenger, completion: ContinuationImpl) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    /**
     * Keeps the one long value Messenger.handleIntro needs after it resumes.
     */
    var savedLong: Long = 0

    var label: Int = 0
    var result: Result<Any?> = Result.success(null)
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit goes onto label without disturbing the step number, e.g. 1 stays 1 in the
        // low bits, before Messenger.handleIntro is re-entered with this object.
        this.label = this.label or Integer.MIN_VALUE
        return messenger.handleIntro(null, 0L, this)
    }
}
