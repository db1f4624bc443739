// Stand-in for Play services tasks (com.google.android.gms.tasks): a result that completes once,
// set through a TaskCompletionSource; listeners run on the main thread, like the real ones.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }
fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

class Task<T> internal constructor() {
    private var done = false
    private var value: T? = null
    private var error: Exception? = null
    private val waiting = mutableListOf<() -> Unit>()

    val isComplete: Boolean @Synchronized get() = done
    val isSuccessful: Boolean @Synchronized get() = done && error == null
    val exception: Exception? @Synchronized get() = error

    @Suppress("UNCHECKED_CAST")
    val result: T
        @Synchronized get() {
            check(done) { "Task is not yet complete" }
            error?.let { throw RuntimeExecutionException(it) }
            return value as T
        }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> =
        whenDone { if (error == null) listener.onSuccess(value as T) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = whenDone { error?.let(listener::onFailure) }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = whenDone { listener.onComplete(this) }

    private fun whenDone(action: () -> Unit): Task<T> {
        val now = synchronized(this) { if (!done) waiting += action; done }
        if (now) post(action)
        return this
    }

    internal fun finish(result: T?, failure: Exception?): Boolean {
        val run = synchronized(this) {
            if (done) return false
            done = true; value = result; error = failure
            waiting.toList().also { waiting.clear() }
        }
        run.forEach(::post)
        return true
    }

    private fun post(action: () -> Unit) { Handler(Looper.getMainLooper()).post(action) }
}

class TaskCompletionSource<T> {
    val task: Task<T> = Task()
    fun setResult(result: T) { check(task.finish(result, null)) { "Task is already complete" } }
    fun setException(e: Exception) { check(task.finish(null, e)) { "Task is already complete" } }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)
