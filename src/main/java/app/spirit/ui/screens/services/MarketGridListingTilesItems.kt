/*
 * Answers an index-based query over a list by reading the item at that index, whatever the kind,
 * and hands back null every time.
 */
package app.spirit.ui.screens.services

// Looks up the item at the index for each list kind; no content type is reported.
class MarketGridListingTilesItems(private val items: List<*>, private val kind: Byte) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        when (kind) {
            0.toByte() -> items[index]
            1.toByte() -> items[index]
            2.toByte() -> items[index]
            3.toByte() -> items[index]
            else -> {
                items[index]
            }
        }
        return null
    }
}
