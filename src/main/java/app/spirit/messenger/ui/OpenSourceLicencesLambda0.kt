/*
 * The licence list's loader: reads the packaged open-source notices (an asset of the app) as text
 * with the captured context, each time it is called. The optional name reads another packaged
 * notices file instead.
 */
package app.spirit.messenger.ui

import android.content.Context

class OpenSourceLicencesLambda0(
    val context: Context,
    val name: String?,
    val classId: Byte,
) : () -> String {
    override fun invoke(): String =
        context.assets.open(name ?: NOTICES).bufferedReader(Charsets.UTF_8).use { it.readText() }

    companion object {
        /** The asset that holds the components and their licence texts. */
        const val NOTICES = "open_source_notices.json"
    }
}
