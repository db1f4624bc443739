/*
 * The app's notification preferences (the optimizer left them under a Firebase class name): the
 * "spirit.notify" shared preferences that the wakeup service, the stay-connected service and the
 * notification settings read, and the last push problem shown under the background toggle.
 */
package com.google.firebase.messaging

import android.content.Context
import android.content.SharedPreferences

/** [kind] 1 is the notification settings file; it is the only kind the app opens. */
class Store(context: Context, kind: Byte) {
    val store: SharedPreferences =
        context.applicationContext.getSharedPreferences(if (kind == 1.toByte()) "spirit.notify" else "spirit.notify.$kind", Context.MODE_PRIVATE)

    /** The text explaining why push wakeups can't work, or null once they do. */
    val pushProblem: String? get() = store.getString("push_problem", null)

    fun setPushProblem(problem: String?) {
        store.edit().apply { if (problem == null) remove("push_problem") else putString("push_problem", problem) }.apply()
    }
}
