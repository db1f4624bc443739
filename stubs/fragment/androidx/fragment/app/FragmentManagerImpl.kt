// Stand-in for AndroidX Fragment's FragmentManagerImpl (androidx.fragment.app): the listeners told
// when the back stack changes.
package androidx.fragment.app

open class FragmentManagerImpl {
    fun interface OnBackStackChangedListener { fun onBackStackChanged() }
    @JvmField val mBackStackChangeListeners: ArrayList<OnBackStackChangedListener> = ArrayList()
}
