package app.spirit.identity

import app.relay.network.ReadCapability
import app.relay.storage.AppGraphSchema
import app.relay.storage.PinGuard
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.services.LocalServices

@RunWith(RobolectricTestRunner::class)
class WalletAndBackupTest {
    @Test
    fun aPaidPurchaseSyncsIntoHeldVouchersThroughTheWalletBook() {
        val services = LocalServices.start()
        try {
            val database = AppGraphSchema.open(File(RuntimeEnvironment.getApplication().filesDir, "wallet.db"))
            val engine = WalletEngine(
                WalletClient(ReadCapability(services.wallet.url, 7), ReadCapability(services.payouts.url, 7)),
                PinGuard(database, 28),
                Base64.getDecoder().decode(services.walletKeylist.spkiBase64),
            )
            runBlocking {
                val purchase = engine.buy(3_700)
                assertTrue(engine.balance().busy)
                services.wallet.pay(purchase.id)
                engine.sync()
                assertEquals(WalletEngine.Balance(3_700, 0, 3_700, 0, false), engine.balance())
            }
            assertEquals(listOf(2000, 1000, 500, 200), database.vouchers().map { it.value })
            assertEquals("done", database.walletOps().single().state)
        } finally {
            services.stop()
        }
    }

    @Test
    fun aBackupPayloadReadsBackWhatItsEncodingWrites() {
        val token = "A".repeat(22)
        val contact = BackupContact(
            "c1", "alice", "ed", "cv", "123", "VERIFIED", token, token, token, null, null, "fk", "fs",
            true, "week", false, true,
        )
        val order = BackupOrder(
            "o1", "buyer", "s1", "l1", "Lamp", 2_500, "amber", byteArrayOf(1, 2), null, "in", null, null,
            7L, null, 5L, null, null, null,
        )
        val payload = BackupPayload(
            "bob", true, token, token, token, null, null, byteArrayOf(9, 8, 7), arrayListOf(contact), true,
            BackupWallet(listOf(WalletBook.Held("t", "k", "fresh", "2026-01-01", 500, 3L)), emptyList()),
            BackupShop("s1", byteArrayOf(4), "lamps"), BackupMarketOrders(listOf(order), null, "{}", 0),
            BackupProfilePhoto(2, byteArrayOf(-1, 0), true), null, BackupGallery(byteArrayOf(5), "acct", "{\"entries\":[]}", 0),
        )
        val back = BackupPayload.decode(payload.encode())
        assertEquals(payload.encode().decodeToString(), back.encode().decodeToString())
        assertArrayEquals(byteArrayOf(9, 8, 7), back.account)
        assertEquals("week", back.contacts.single().privacyPeriod)
        assertArrayEquals(byteArrayOf(1, 2), back.marketOrders!!.orders.single().account)
        assertEquals(payload.wallet.vouchers, back.wallet.vouchers)
    }
}
