/*
 * Serializes a PreKeyBundle as four strings with a boolean between the third and fourth, and reads
 * it back in the same positional order. Both directions delegate each field to the shared string
 * and boolean converters.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypePreKeyBundle implements FfiConverterRustBuffer<PreKeyBundle> {
    public static final FfiConverterTypePreKeyBundle INSTANCE = new FfiConverterTypePreKeyBundle();

    private FfiConverterTypePreKeyBundle() {
    }

    @Override
    public PreKeyBundle read(ByteBuffer buf) {
        // Constructor arguments follow the write order: ed25519, curve25519, one-time key,
        // fallback flag, signature. A shift here would put a key string into the wrong field.
        return new PreKeyBundle(
                FfiConverterString.INSTANCE.read(buf),
                FfiConverterString.INSTANCE.read(buf),
                FfiConverterString.INSTANCE.read(buf),
                FfiConverterBoolean.INSTANCE.read(buf),
                FfiConverterString.INSTANCE.read(buf)
        );
    }

    @Override
    public void write(PreKeyBundle value, ByteBuffer buf) {
        FfiConverterString.INSTANCE.write(value.getEd25519(), buf);
        FfiConverterString.INSTANCE.write(value.getCurve25519(), buf);
        FfiConverterString.INSTANCE.write(value.getOneTimeKey(), buf);
        // The boolean sits between the one-time key and the signature, so read must take it
        // fourth.
        FfiConverterBoolean.INSTANCE.write(value.isFallback(), buf);
        FfiConverterString.INSTANCE.write(value.getSignature(), buf);
    }

    @Override
    public long allocationSize_I7RO_PI(PreKeyBundle value) {
        // The boolean's size uses allocationSize_I7RO_PI_2, while the strings use
        // allocationSize_I7RO_PI. The total is the sum of all five encoded fields.
        return 
            FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getEd25519())
            + FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getCurve25519())
            + FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getOneTimeKey())
            + FfiConverterBoolean.INSTANCE.allocationSize_I7RO_PI(value.isFallback())
            + FfiConverterString.INSTANCE.allocationSize_I7RO_PI(value.getSignature());
    }
}
