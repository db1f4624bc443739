// Stand-in for AndroidX core's ViewPropertyAnimatorListener (androidx.core.view): the start, end and
// cancel callbacks of a view animation, in the form the project's callbacks override them.
package androidx.core.view

interface ViewPropertyAnimatorListener {
    fun onAnimationStart()
    fun onAnimationEnd()
    fun onAnimationCancel()
}
