/*
 * The services search index: each listing with the words of its title and, apart, the words of
 * everything else a buyer might type (description, category and group names, shop, area).
 */
package app.spirit.identity

class MarketSearch(
    listings: List<MarketListing>,
    categoryName: (MarketListing) -> String?,
    groupName: (MarketListing) -> String?,
) {
    /** One listing's searchable words. */
    class Entry(val listing: MarketListing, val title: List<String>, val other: List<String>)

    /** The entries in the listings' order. */
    val entries: List<Entry> = listings.map { listing ->
        Entry(
            listing,
            listing.title.words(),
            listOfNotNull(
                listing.description, categoryName(listing), groupName(listing),
                listing.shop.name, listing.shop.handle, listing.area,
            ).flatMap { it.words() },
        )
    }
}

/** The lower-case words of a text: runs of letters and digits. */
fun String.words(): List<String> =
    lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }
