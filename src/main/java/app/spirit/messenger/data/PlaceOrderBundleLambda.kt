/*
 * Defers a single client request keyed by the listing's shop id, and the variant byte does not
 * change the call because both branches are identical.
 */
package app.spirit.messenger.data

import app.spirit.identity.MarketListing

/** Fetches the chat bundle of the listing's shop. */
class PlaceOrderBundleLambda(
    private val orders: PhoneOrders,
    private val listing: MarketListing,
    private val variant: Byte,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? =
        when (variant.toInt()) {
            0 -> orders.client.chatBundle(listing.shop.id)
            else -> orders.client.chatBundle(listing.shop.id)
        }
}
