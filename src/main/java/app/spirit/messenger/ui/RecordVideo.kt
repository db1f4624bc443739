/*
 * The app's activity-result contracts, which the optimizer merged into one class named after one of
 * them; the id picks which: 4 picks a photo or a video (a PickVisualMediaRequest in, the picked
 * Uri or null out), 6 asks for a permission (its name in, whether it was granted out), and any
 * other id records a video into the Uri given (whether the recording finished out).
 */
package app.spirit.messenger.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class RecordVideo(private val classId: Byte = 0) : ActivityResultContract<Any?, Any?>() {
    override fun createIntent(context: Context, input: Any?): Intent = when (classId.toInt()) {
        4 -> ActivityResultContracts.PickVisualMedia().createIntent(context, input as PickVisualMediaRequest)
        6 -> ActivityResultContracts.RequestPermission().createIntent(context, input as String)
        else -> Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, input as Uri)
    }

    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? = when (classId.toInt()) {
        // A permission already held is answered at once, without asking.
        6 -> ActivityResultContracts.RequestPermission().getSynchronousResult(context, input as String)?.let { SynchronousResult(it.value) }
        else -> null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Any? = when (classId.toInt()) {
        4 -> ActivityResultContracts.PickVisualMedia().parseResult(resultCode, intent)
        6 -> ActivityResultContracts.RequestPermission().parseResult(resultCode, intent)
        else -> resultCode == Activity.RESULT_OK
    }
}
