// Stand-in for androidx.customview's pooling container (androidx.customview.poolingcontainer): the
// listeners a view holds, told when a pooling container (a RecyclerView) releases it. Kept per view;
// nothing here pools views.
package androidx.customview.poolingcontainer

import android.view.View

fun interface PoolingContainerListener {
    fun onRelease()
}

class PoolingContainerListenerHolder {
    val listeners = ArrayList<PoolingContainerListener>()
}

private val holders = java.util.WeakHashMap<View, PoolingContainerListenerHolder>()

fun getPoolingContainerListenerHolder(view: View): PoolingContainerListenerHolder =
    synchronized(holders) { holders.getOrPut(view) { PoolingContainerListenerHolder() } }
