// Stand-in for androidx.core's ContextCompat, as far as the app calls it: the main-thread executor
// and the permission check, handed on to the platform (API 26+ here).
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    @JvmStatic
    fun getMainExecutor(context: Context): Executor = context.mainExecutor

    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
