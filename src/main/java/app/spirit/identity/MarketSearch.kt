/*
 * Pairs each listing with its title terms and other-text terms for search.
 */
package app.spirit.identity

object MarketSearch {
    /** A listing together with the search terms of its title and of its
     *  other text. */
    class Entry(val listing: MarketListing, val title: ArrayList<String>,
                val other: ArrayList<String>)
}
