/*
 * The typeface tracker of a span whose typeface result can still change. R8 merged its class into
 * ShopKey, so ChatRouteLambda48's typeface-span branch builds it as ShopKey(result, previous): a
 * ShopKey around the result, its lock the object that branch reads.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.text.font.TypefaceResult
import app.relay.crypto.ShopKey

/** A tracker for [result]; [previous] is the tracker it replaces, which nothing reads again. */
internal fun ShopKey(result: TypefaceResult, @Suppress("UNUSED_PARAMETER") previous: Any?): ShopKey = ShopKey(result)
