/*
 * The activity-result contracts the app's routes launch, kept in one class that R8 merged; the
 * byte chooses which. Without one it records a clip with the camera app into the given file
 * (result: whether a clip was written); 4 picks one photo or video (input a PickVisualMediaRequest,
 * result its Uri or null); 6 asks for one permission (input its name, result whether granted).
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
import java.io.File

class RecordVideo(private val classId: Byte = 0) : ActivityResultContract<Any?, Any?>() {
    private val pick = ActivityResultContracts.PickVisualMedia()
    private val permission = ActivityResultContracts.RequestPermission()

    override fun createIntent(context: Context, input: Any?): Intent = when (classId.toInt()) {
        4 -> pick.createIntent(context, input as PickVisualMediaRequest)
        6 -> permission.createIntent(context, input as String)
        else -> Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(input as File))
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
    }

    override fun getSynchronousResult(context: Context, input: Any?): SynchronousResult<Any?>? = when (classId.toInt()) {
        6 -> permission.getSynchronousResult(context, input as String)?.let { SynchronousResult(it.value) }
        else -> null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Any? = when (classId.toInt()) {
        4 -> pick.parseResult(resultCode, intent)
        6 -> permission.parseResult(resultCode, intent)
        else -> resultCode == Activity.RESULT_OK
    }
}
