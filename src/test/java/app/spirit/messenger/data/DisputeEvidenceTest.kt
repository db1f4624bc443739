package app.spirit.messenger.data

import app.relay.crypto.native_.Relay_cryptoKt
import app.relay.storage.open
import java.security.MessageDigest
import java.security.SecureRandom
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Dispute evidence is sealed to the support key, bound to its case, index and kind. */
@RunWith(RobolectricTestRunner::class)
class DisputeEvidenceTest {
    @Test
    fun aPieceOpensOnlyForItsCaseAndHashesTheSealedBytes() {
        val support = Relay_cryptoKt.chatLockGenerate()
        val plain = """{"type":"statement","text":"never arrived"}""".toByteArray()
        val piece = DisputeRules.sealPiece(SecureRandom(), support.publicKey, "dsp_1", 2, "item", plain)!!

        assertArrayEquals(plain, open(support.secretKey, "spirit-dispute-v1", "dsp_1\n2\nitem".toByteArray(), piece.sealed))
        assertTrue(runCatching { open(support.secretKey, "spirit-dispute-v1", "dsp_2\n2\nitem".toByteArray(), piece.sealed) }.isFailure)
        val hex = MessageDigest.getInstance("SHA-256").digest(piece.sealed).joinToString("") { "%02x".format(it) }
        assertEquals(hex, piece.sha256)
        assertTrue(runCatching { DisputeRules.sealPiece(SecureRandom(), support.publicKey, "dsp_1", 2, "photo", plain) }.isFailure)
    }
}
