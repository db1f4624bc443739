// Stand-in for the API 29 helper R8 placed under androidx.tracing: a view's content capture session.
package androidx.tracing

import android.view.View
import android.view.contentcapture.ContentCaptureSession

object TraceApi29Impl {
    @JvmStatic fun getContentCaptureSession(view: View): ContentCaptureSession? = view.contentCaptureSession
}
