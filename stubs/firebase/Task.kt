// Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks), as the
// Firebase stand-in hands it out: a task that is complete when made, with its result or failure.
package com.google.android.gms.tasks

class Task<T> private constructor(private val value: T?, val exception: Exception?) {
    val isComplete: Boolean get() = true
    val isSuccessful: Boolean get() = exception == null
    val isCanceled: Boolean get() = false

    val result: T
        @Suppress("UNCHECKED_CAST")
        get() = if (exception != null) throw RuntimeException(exception) else value as T

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> = also { listener(it) }

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = also { if (exception == null) listener(result) }

    companion object {
        @JvmStatic
        fun <T> of(value: T): Task<T> = Task(value, null)

        @JvmStatic
        fun <T> failed(e: Exception): Task<T> = Task(null, e)
    }
}
