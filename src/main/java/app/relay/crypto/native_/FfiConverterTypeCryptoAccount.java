/*
 * Wraps and unwraps CryptoAccount objects as 64-bit native handles, either as a Long or as a
 * single long in a ByteBuffer.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeCryptoAccount implements FfiConverter<CryptoAccount, Long> {
    public static final FfiConverterTypeCryptoAccount INSTANCE = new FfiConverterTypeCryptoAccount();

    private FfiConverterTypeCryptoAccount() {
    }

    @Override
    public CryptoAccount lift(Long value) {
        return new CryptoAccount(UniffiWithHandle.INSTANCE, value);
    }

    @Override
    public Long lower(CryptoAccount value) {
        // Lowering hands out the value of uniffiCloneHandle, so every write of an account requests
        // its own handle from the object.
        return value.uniffiCloneHandle();
    }

    @Override
    public CryptoAccount read(ByteBuffer buf) {
        return lift(buf.getLong());
    }

    @Override
    public void write(CryptoAccount value, ByteBuffer buf) {
        buf.putLong(lower(value));
    }

    @Override
    public long allocationSize_I7RO_PI(CryptoAccount value) {
        return 8;
    }
}
