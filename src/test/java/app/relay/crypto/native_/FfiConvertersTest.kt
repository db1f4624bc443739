package app.relay.crypto.native_

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class FfiConvertersTest {
    @Test
    fun prekeyBundleRoundTripsThroughANativeBuffer() {
        val bundle = PreKeyBundle("édé", "curve", "one-time", true, "sig")
        val converter = FfiConverterTypePreKeyBundle.INSTANCE
        val buffer = converter.lowerIntoRustBuffer(bundle)
        assertEquals(4L + 5 + 4 + 5 + 4 + 8 + 1 + 4 + 3, buffer.len)
        assertEquals(bundle, converter.liftFromRustBuffer(buffer))
    }

    @Test
    fun errorTagLiftsToItsVariant() {
        val buf = ByteBuffer.allocate(4).putInt(7)
        buf.flip()
        assertTrue(FfiConverterTypeCryptoError.INSTANCE.read(buf) is CryptoException.DecryptionFailed)
    }

    @Test
    fun accountFingerprintIsTheContactFingerprintOfItsKeys() {
        val identity = CryptoAccount.generate().publicIdentity()
        assertEquals(30, identity.fingerprint.length)
        assertEquals(identity.fingerprint, Relay_cryptoKt.contactFingerprint(identity.ed25519, identity.curve25519))
    }
}
