/*
 * Converts OutboundEnvelope objects to and from a 64-bit native handle, as a Long or as eight
 * bytes in a ByteBuffer.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeOutboundEnvelope implements FfiConverter<OutboundEnvelope, Long> {
    public static final FfiConverterTypeOutboundEnvelope INSTANCE = new FfiConverterTypeOutboundEnvelope();

    private FfiConverterTypeOutboundEnvelope() {
    }

    @Override
    public OutboundEnvelope lift(Long value) {
        return new OutboundEnvelope(UniffiWithHandle.INSTANCE, value);
    }

    @Override
    public Long lower(OutboundEnvelope value) {
        // The Long handed across comes from uniffiCloneHandle on the object, not from a field read
        // directly.
        return value.uniffiCloneHandle();
    }

    @Override
    public OutboundEnvelope read(ByteBuffer buf) {
        return lift(buf.getLong());
    }

    @Override
    public void write(OutboundEnvelope value, ByteBuffer buf) {
        buf.putLong(lower(value));
    }

    @Override
    public long allocationSize_I7RO_PI(OutboundEnvelope value) {
        return 8;
    }
}
