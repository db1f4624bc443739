package app.spirit.identity

import app.relay.crypto.Puzzles
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The proofs the clients send (VerifyClient, IdentityClient, WalletClient) come from Puzzles.solve:
 * puzzle i of input s is solved by the nonce n whose SHA-256("s.i.n") starts with at least `bits`
 * zero bits, the rule the services check.
 */
class PuzzleProofTest {
    private fun zeroBits(text: String): Int {
        var zeros = 0
        for (b in MessageDigest.getInstance("SHA-256").digest(text.toByteArray())) {
            val v = b.toInt() and 0xff
            if (v != 0) return zeros + Integer.numberOfLeadingZeros(v) - 24
            zeros += 8
        }
        return zeros
    }

    @Test
    fun solvedNoncesMeetTheDifficultyAndAWrongNonceDoesNot() {
        val input = "challenge.sms:+233201234567"
        val nonces = Puzzles.solve(input, 3, 12).map { it as String }
        assertEquals(3, nonces.size)
        nonces.forEachIndexed { i, n -> assertTrue(zeroBits("$input.$i.$n") >= 12) }
        // Each nonce is the smallest that works, so the one before it fails.
        val first = nonces[0].toLong()
        if (first > 0) assertFalse(zeroBits("$input.0.${first - 1}") >= 12)
        assertFalse((0 until 3).all { zeroBits("$input.$it.${nonces[(it + 1) % 3]}") >= 12 })
    }
}
