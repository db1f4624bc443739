/*
 * Wallet and market calls the Buy, Redeem and services screens make that PhoneWallet and
 * PhoneMarket don't hold: refreshing the operator's keys and settings, the purchase limits read
 * from those settings, waiting for a purchase to settle, the redemption quote and recipient, and
 * the list of recently opened listings.
 */
package app.spirit.messenger.data

import app.relay.crypto.Vouchers
import app.spirit.identity.WalletClient
import app.spirit.identity.WalletEngine
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/** Fetches the operator's public key list (cached by the engine); a failure leaves it for later. */
suspend fun PhoneWallet.refreshPublic() {
    try {
        io { engine.keyList() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Unreachable service: isConnected stays false until a later refresh succeeds.
    }
}

/** Fetches the operator's settings (fee, cap, channels) once; a failure leaves them for later. */
suspend fun PhoneWallet.refreshRates() {
    try {
        io { engine.settings() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Unreachable service: rates keep their empty values.
    }
}

/** The currency the wallet's vouchers are minted in. */
val PhoneWallet.currency: String
    get() = String(Vouchers.CURRENCY, Charsets.US_ASCII)

/** The purchase limits and payment methods from the operator's settings, empty before they load. */
val PhoneWallet.rates: WalletRates
    get() = engine.settingsCache.let { s ->
        WalletRates(emptyList(), 0L, s?.purchaseCap ?: 0L, s?.paymentChannels.orEmpty())
    }

/** Whether the operator's settings have been fetched, that is, the wallet service answered. */
val PhoneWallet.isConnected: Boolean
    get() = engine.settingsCache != null

/** The operator's purchase settings. */
suspend fun PhoneWallet.purchaseSettings(): WalletClient.Settings = io { engine.settings() }

/** The wallet's purchases and redemptions. */
suspend fun PhoneWallet.activity(): List<WalletEngine.Activity> = activities()

/**
 * Syncs every five seconds, up to 36 times (three minutes), until purchase [id] reaches a final
 * state; then hands it to [onSettled]. A purchase still open at the end hands over null.
 */
suspend fun PhoneWallet.awaitPurchase(id: String, onSettled: (WalletEngine.Activity?) -> Unit) {
    repeat(36) {
        delay(5_000L)
        runCatching { sync() }.onFailure { if (it is CancellationException) throw it }
        val entry = activities().firstOrNull { it.id == id }
        if (entry != null && entry.state in PhoneWallet.FINAL) {
            onSettled(entry)
            return
        }
    }
    onSettled(null)
}

/** The fee breakdown for redeeming [amount]. */
suspend fun PhoneWallet.redeemQuote(amount: Long): WalletClient.Quote = quote(amount) as WalletClient.Quote

/** Registers the mobile-money [number] on [network] as the payout recipient. */
suspend fun PhoneWallet.lookupRecipient(number: String, network: String): WalletClient.Recipient =
    io { engine.client.recipient(number, network) }

/** Puts listing [id] first in the recently opened list, which keeps at most 20 ids. */
suspend fun PhoneMarket.markOpened(id: String) {
    io {
        val recent = listOf(id) + (recentlyOpened() - id)
        db.saveSetting("market_recent", recent.take(20).joinToString("\n"))
    }
}

/** The ids of the listings opened most recently, newest first. */
suspend fun PhoneMarket.recentlyOpened(): List<String> =
    io { db.setting("market_recent")?.split("\n")?.filter { it.isNotEmpty() }.orEmpty() }
