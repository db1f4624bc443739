// Stand-in for AndroidX Core's FileProvider (androidx.core.content): a content Uri for an app file
// under the given authority (content://authority/root/relative-path, the root being the file's
// directory name under the app's files), which is what a camera app is handed to write into.
package androidx.core.content

import android.content.Context
import android.net.Uri
import java.io.File

open class FileProvider {
    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri =
            Uri.Builder().scheme("content").authority(authority)
                .appendPath(file.parentFile?.name ?: "root").appendPath(file.name).build()
    }
}
