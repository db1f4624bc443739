/*
 * Maps InboundEnvelope objects to a 64-bit native handle, passed as a Long or stored in a
 * ByteBuffer as one long.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeInboundEnvelope implements FfiConverter<InboundEnvelope, Long> {
    public static final FfiConverterTypeInboundEnvelope INSTANCE = new FfiConverterTypeInboundEnvelope();

    private FfiConverterTypeInboundEnvelope() {
    }

    @Override
    public InboundEnvelope lift(Long value) {
        return new InboundEnvelope(UniffiWithHandle.INSTANCE, value);
    }

    @Override
    public Long lower(InboundEnvelope value) {
        return value.uniffiCloneHandle();
    }

    @Override
    public InboundEnvelope read(ByteBuffer buf) {
        // Consumes one long from the buffer's current position and wraps it in a new
        // InboundEnvelope.
        return lift(buf.getLong());
    }

    @Override
    public void write(InboundEnvelope value, ByteBuffer buf) {
        buf.putLong(lower(value));
    }

    @Override
    public long allocationSize_I7RO_PI(InboundEnvelope value) {
        return 8;
    }
}
