/*
 * Pictures as the screens draw them: image bytes decoded at a preview size, and market photos (the
 * small picture kept for a photo hash, cached on the phone under "m:<hash>", else fetched from the
 * market and cached) decoded for a card or a form.
 */
package app.spirit.messenger.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.core.os.BundleCompat
import app.relay.crypto.PinLayer
import app.spirit.messenger.data.MarketRepository
import app.spirit.messenger.data.PhoneMarket

/** The photo [sha]'s small picture, or null when it can't be had. */
suspend fun PhoneMarket.photoBitmap(sha: String): AndroidImageBitmap? {
    val bytes = db.cachedThumb("m:$sha") ?: runCatching { io { client.photoThumb(sha) } }.getOrNull()?.also {
        db.saveCachedThumb("m:$sha", it)
    } ?: return null
    return BundleCompat.decodePreview(480, bytes)
}

/** A listing card's picture from its first media [ref]; null without a market or a picture. */
suspend fun PinLayer.cardPicture(market: MarketRepository, ref: String): AndroidImageBitmap? =
    (market as? PhoneMarket)?.photoBitmap(ref)

/** Decodes [bytes] scaled so its longer side is at most about [maxSide] pixels; null when it isn't an image. */
fun BundleCompat.decodePreview(maxSide: Int, bytes: ByteArray): AndroidImageBitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    return bitmap?.let { AndroidImageBitmap(it) }
}

/** Where a listing is served, as its card shows it: the area's name, with the radius when set. */
fun PinLayer.place(policy: app.spirit.identity.MarketPolicy, listing: app.spirit.identity.MarketListing): String? {
    val area = policy.area(listing.area) ?: return null
    return listing.radiusKm?.let { "${area.name}, within $it km" } ?: area.name
}

/** A seller's listing state in words, with the tone its row is drawn in. */
fun PinLayer.sellerStatus(listing: app.spirit.identity.MyListing): Pair<String, app.spirit.ui.screens.services.ListingTone> {
    val calm = app.spirit.ui.screens.services.ListingTone.Calm
    val positive = app.spirit.ui.screens.services.ListingTone.Positive
    val caution = app.spirit.ui.screens.services.ListingTone.Caution
    return when {
        listing.state == "SUSPENDED" -> "Suspended by Spirit" to caution
        listing.state == "REMOVED" -> "Removed" to caution
        listing.state == "ARCHIVED" -> "Archived" to calm
        listing.state == "PAUSED" -> "Paused" to calm
        listing.pending?.review == "UNDER_REVIEW" -> "In review" to calm
        listing.pending?.review == "REJECTED" -> "Changes not approved" to caution
        listing.state == "PUBLISHED" || listing.state == "LIVE" -> "Live" to positive
        else -> listing.state.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() } to calm
    }
}

/** The badge on a live listing whose edit waits for review; null otherwise. */
fun PinLayer.sellerBadge(listing: app.spirit.identity.MyListing): String? =
    if (listing.live != null && listing.pending != null) "Update pending" else null
