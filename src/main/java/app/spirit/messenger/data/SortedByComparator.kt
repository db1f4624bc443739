/*
 * Provides five sort orders picked by classId: own gallery entries, map entries by string key, and
 * chat messages, chat summaries or message records newest first.
 */
package app.spirit.messenger.data

import app.relay.storage.MessageRecord
import app.spirit.identity.GalleryOwnEntry

import java.util.Comparator

class SortedByComparator(val classId: Byte) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return when (classId.toInt()) {
            // Sorts ascending by position. Ids of 5 and above use this same order.
            0 -> kotlin.comparisons.compareValues((a as GalleryOwnEntry).position, (b as GalleryOwnEntry).position)
            1 -> kotlin.comparisons.compareValues((a as Map.Entry<*, *>).key as String, (b as Map.Entry<*, *>).key as String)
            // Arguments are swapped for descending order, so a higher seq sorts first.
            2 -> kotlin.comparisons.compareValues((b as ChatMessage).seq, (a as ChatMessage).seq)
            // A null lastAt counts as 0, so summaries without one sort after all others.
            3 -> kotlin.comparisons.compareValues((b as ChatSummary).lastAt ?: 0L, (a as ChatSummary).lastAt ?: 0L)
            4 -> kotlin.comparisons.compareValues((b as MessageRecord).seq, (a as MessageRecord).seq)
            else -> kotlin.comparisons.compareValues((a as GalleryOwnEntry).position, (b as GalleryOwnEntry).position)
        }
    }
}
