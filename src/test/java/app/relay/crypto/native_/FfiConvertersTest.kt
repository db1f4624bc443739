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
    fun prekeyBundleRoundTripsThroughItsConverter() {
        val bundle = PreKeyBundle("édé", "curve", "one-time", true, "sig")
        val converter = FfiConverterTypePreKeyBundle.INSTANCE
        val buf = ByteBuffer.allocate(converter.allocationSize_I7RO_PI(bundle).toInt())
        converter.write(bundle, buf)
        buf.flip()
        assertEquals(5, buf.getInt(0))
        assertEquals(bundle, converter.read(buf))
        assertTrue(!buf.hasRemaining())
    }

    @Test
    fun errorTagLiftsToItsVariant() {
        val buf = ByteBuffer.allocate(4).putInt(7)
        buf.flip()
        assertTrue(FfiConverterTypeCryptoError.INSTANCE.read(buf) is CryptoException.DecryptionFailed)
    }
}
