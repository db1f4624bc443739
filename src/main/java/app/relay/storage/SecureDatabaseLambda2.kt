/*
 * Packs four unrelated deferred actions into one Function0, picked by kind at invoke time; value
 * is cast differently in each branch, so a value of the wrong type throws ClassCastException.
 */
package app.relay.storage

import android.database.Cursor
import androidx.collection.CircularArray
import androidx.compose.ui.text.TextLayoutResult
import app.spirit.messenger.data.PhotoPrep
import app.spirit.ui.screens.profile.AddGalleryActions

class SecureDatabaseLambda2(
    private val value: Any?,
    private val index: Int,
    private val kind: Byte,
) : Function0<Any?> {

    /* kind selects which captured action runs; value and index are its captures. */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> {
                val cursor = value as Cursor
                // Each call advances the cursor one row and reads column index, returning null
                // once rows run out.
                if (cursor.moveToNext()) cursor.getString(index) else null
            }
            1 -> {
                ((value as CircularArray<*>).elements as TextLayoutResult).multiParagraph
                    .getLineForOffset(index)
            }
            2 -> {
                PhotoPrep.fromCamera(index, value as ByteArray)
            }
            else -> {
                ((value as AddGalleryActions).onViewSeconds as (Int) -> Unit).invoke(index)
                // Returning Unit gives this branch a value like the others, matching the Any?
                // result.
                Unit
            }
        }
    }
}
