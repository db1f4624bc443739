/*
 * Moved out of Chars.kt, whose helpers are compiled into app.spirit.hubs.CharsHub (the Android test
 * host loads every class of the kotlin packages outside its sandbox); this class has no callers.
 */
package kotlin.text

import androidx.core.view.ViewPropertyAnimatorListener
import okhttp3.Dispatcher

/**
 * Gives ViewPropertyAnimatorListener empty start and cancel handlers. A subclass still has to
 * implement onAnimationEnd, onLoaded and onFailed.
 */
abstract class CharsCallbacks : ViewPropertyAnimatorListener {
    override fun onAnimationStart() {}

    override fun onAnimationCancel() {}

    abstract fun onLoaded(dispatcher: Dispatcher)

    abstract fun onFailed(e: Throwable)
}
