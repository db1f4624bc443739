package app.relay.storage

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SecureDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = AppGraphSchema.open(File(context.filesDir, "relay.db"))

    private fun contact() = ContactIdentity(
        contactId = "c1", username = "alice", identityEd25519 = "ed", identityCurve25519 = "cv",
        fingerprint = "123", verification = VerificationState.UNVERIFIED,
        inboundMailboxId = "in", inboundRead = "r", inboundAdmin = "a", outboundMailboxId = null, outboundWrite = null,
    )

    @Test
    fun schemaOpensAtVersion16AndAContactAndAMessageRoundTrip() {
        assertEquals(16, store.db.rawQuery("PRAGMA user_version", null).use { it.moveToFirst(); it.getInt(0) })
        store.saveContact(contact())
        assertEquals(contact(), store.contact("c1"))
        val message = MessageRecord("m1", "c1", MessageDirection.INCOMING, "hello", "RECEIVED", 1_000L, wireId = "w1")
        store.insertMessage(message)
        assertEquals(listOf(message), store.messages("c1"))
    }

    @Test
    fun purgeExpiredDropsOnlyWhatIsPastItsTime() {
        store.saveContact(contact())
        store.insertMessage(MessageRecord("old", "c1", MessageDirection.INCOMING, "a", "RECEIVED", 1_000L, expiresAt = 5_000L))
        store.insertMessage(MessageRecord("new", "c1", MessageDirection.INCOMING, "b", "RECEIVED", 1_000L, expiresAt = 9_000L))
        assertEquals(1, store.purgeExpired(5_000L))
        assertEquals(listOf("new"), store.messages("c1").map { it.messageId })
    }
}
