// Stand-in for AndroidX Activity result contracts (androidx.activity.result.contract): each builds
// the platform intent for its input and reads the result back.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null
    class SynchronousResult<T>(val value: T)
}

class ActivityResultContracts private constructor() {
    companion object { const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS" }

    /** The activity answers a permission request with the permissions and their "grants". */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String) = Intent(ACTION_REQUEST_PERMISSIONS).putExtra("permissions", arrayOf(input))
        override fun parseResult(resultCode: Int, intent: Intent?) =
            resultCode == Activity.RESULT_OK && intent?.getIntArrayExtra("grants")?.firstOrNull() == PackageManager.PERMISSION_GRANTED
        override fun getSynchronousResult(context: Context, input: String) =
            if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) SynchronousResult(true) else null
    }

    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Array<String>) = Intent(ACTION_REQUEST_PERMISSIONS).putExtra("permissions", input)
        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            val grants = intent?.getIntArrayExtra("grants") ?: return emptyMap()
            return intent.getStringArrayExtra("permissions").orEmpty().withIndex().associate { (i, p) -> p to (grants.getOrNull(i) == PackageManager.PERMISSION_GRANTED) }
        }
        override fun getSynchronousResult(context: Context, input: Array<String>) =
            if (input.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) SynchronousResult(input.associateWith { true }) else null
    }

    open class PickVisualMedia : ActivityResultContract<PickVisualMediaRequest, Uri?>() {
        sealed interface VisualMediaType { val mimeType: String }
        object ImageOnly : VisualMediaType { override val mimeType = "image/*" }
        object VideoOnly : VisualMediaType { override val mimeType = "video/*" }
        object ImageAndVideo : VisualMediaType { override val mimeType = "*/*" }
        override fun createIntent(context: Context, input: PickVisualMediaRequest) =
            Intent(MediaStore.ACTION_PICK_IMAGES).setType(input.mediaType.mimeType)
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = if (resultCode == Activity.RESULT_OK) intent?.data else null
    }

    open class CreateDocument(private val mimeType: String) : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String) =
            Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType).putExtra(Intent.EXTRA_TITLE, input)
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = if (resultCode == Activity.RESULT_OK) intent?.data else null
    }

    open class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>) =
            Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, input)
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = if (resultCode == Activity.RESULT_OK) intent?.data else null
    }
}
