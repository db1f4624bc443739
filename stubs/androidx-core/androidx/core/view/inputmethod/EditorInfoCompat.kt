// Stand-in for androidx.core's EditorInfoCompat (the real core AAR can't sit beside the app's own
// androidx.core.os.BundleCompat): the one flag the private-input request sets, the platform's value.
package androidx.core.view.inputmethod

object EditorInfoCompat {
    const val IME_FLAG_NO_PERSONALIZED_LEARNING: Int = android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
}
