// Stand-in for the API 30 helper R8 placed under androidx.core.os.BuildCompat: marks a view as
// important for content capture.
package androidx.core.os

import android.view.View

object BuildCompat {
    object Api30Impl {
        @JvmStatic fun setImportantForContentCapture(view: View) {
            view.importantForContentCapture = View.IMPORTANT_FOR_CONTENT_CAPTURE_YES
        }
    }
}
