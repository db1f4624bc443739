/*
 * Converts CryptoSession objects to and from the 64-bit handle that crosses the native boundary,
 * directly as a Long or as eight bytes in a ByteBuffer.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeCryptoSession implements FfiConverter<CryptoSession, Long> {
    public static final FfiConverterTypeCryptoSession INSTANCE = new FfiConverterTypeCryptoSession();

    private FfiConverterTypeCryptoSession() {
    }

    @Override
    public CryptoSession lift(Long value) {
        return new CryptoSession(UniffiWithHandle.INSTANCE, value);
    }

    @Override
    public Long lower(CryptoSession value) {
        return value.uniffiCloneHandle();
    }

    @Override
    public CryptoSession read(ByteBuffer buf) {
        // Reading consumes exactly eight bytes and lifts them into a fresh CryptoSession wrapper.
        return lift(buf.getLong());
    }

    @Override
    public void write(CryptoSession value, ByteBuffer buf) {
        buf.putLong(lower(value));
    }

    @Override
    public long allocationSize_I7RO_PI(CryptoSession value) {
        return 8;
    }
}
