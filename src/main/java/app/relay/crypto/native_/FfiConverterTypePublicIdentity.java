/*
 * Serializes a PublicIdentity into and out of a RustBuffer as three strings in a fixed order:
 * ed25519, curve25519, then fingerprint. allocationSize sums the three string sizes so a buffer
 * can be sized before write fills it. read pulls the same three strings back in the same order.
 * lift, liftFromRustBuffer, lower and lowerIntoRustBuffer add nothing and defer to the interface
 * defaults.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypePublicIdentity
implements FfiConverterRustBuffer<PublicIdentity> {

    public static final FfiConverterTypePublicIdentity INSTANCE = new FfiConverterTypePublicIdentity();

    private FfiConverterTypePublicIdentity() {}

    @Override
    public long allocationSize_I7RO_PI(PublicIdentity value) {
        FfiConverterString ffiConverterString = FfiConverterString.INSTANCE;
        long ed25519Size = ffiConverterString.allocationSize_I7RO_PI(value.getEd25519());
        long curve25519Size = ffiConverterString.allocationSize_I7RO_PI(value.getCurve25519());
        // The total is the plain sum of the three encoded string sizes, so a buffer of this size
        // holds exactly what write puts into it.
        return ed25519Size + curve25519Size + ffiConverterString.allocationSize_I7RO_PI(value.getFingerprint());
    }

    @Override
    public PublicIdentity lift(RustBuffer.ByValue byValue) {
        return FfiConverterRustBuffer.super.lift(byValue);
    }

    @Override
    public PublicIdentity liftFromRustBuffer(RustBuffer.ByValue byValue) {
        return FfiConverterRustBuffer.super.liftFromRustBuffer(byValue);
    }

    @Override
    public PublicIdentity read(ByteBuffer byteBuffer) {
        FfiConverterString ffiConverterString = FfiConverterString.INSTANCE;
        // Java evaluates constructor arguments left to right, so the three reads run in the
        // written order; this order must match write or fields come back swapped.
        return new PublicIdentity(
                ffiConverterString.read(byteBuffer),
                ffiConverterString.read(byteBuffer),
                ffiConverterString.read(byteBuffer)
        );
    }

    @Override
    public void write(PublicIdentity value, ByteBuffer buf) {
        FfiConverterString ffiConverterString = FfiConverterString.INSTANCE;
        // Write order is the wire contract shared with read: ed25519 first, curve25519 second,
        // fingerprint last.
        ffiConverterString.write(value.getEd25519(), buf);
        ffiConverterString.write(value.getCurve25519(), buf);
        ffiConverterString.write(value.getFingerprint(), buf);
    }

    @Override
    public RustBuffer.ByValue lower(PublicIdentity value) {
        return FfiConverterRustBuffer.super.lower(value);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(PublicIdentity value) {
        return FfiConverterRustBuffer.super.lowerIntoRustBuffer(value);
    }
}
