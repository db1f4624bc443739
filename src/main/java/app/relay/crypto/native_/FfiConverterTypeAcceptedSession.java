/*
 * Serializes an AcceptedSession as the FfiConverterTypeCryptoSession encoding of its session,
 * followed by its payload as a length-prefixed byte array.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;

public final class FfiConverterTypeAcceptedSession implements FfiConverterRustBuffer<AcceptedSession> {
    public static final FfiConverterTypeAcceptedSession INSTANCE = new FfiConverterTypeAcceptedSession();

    private FfiConverterTypeAcceptedSession() {
    }

    @Override
    public AcceptedSession read(ByteBuffer buf) {
        // Java evaluates arguments left to right, so the session is read before the payload,
        // matching the order write uses.
        return new AcceptedSession(FfiConverterTypeCryptoSession.INSTANCE.read(buf), FfiConverterByteArray.INSTANCE.read(buf));
    }

    @Override
    public void write(AcceptedSession value, ByteBuffer buf) {
        FfiConverterTypeCryptoSession.INSTANCE.write(value.getSession(), buf);
        FfiConverterByteArray.INSTANCE.write(value.getPayload(), buf);
    }

    @Override
    public long allocationSize_I7RO_PI(AcceptedSession value) {
        // The size is the sum of both parts, with no extra header between them.
        return FfiConverterTypeCryptoSession.INSTANCE.allocationSize_I7RO_PI(value.getSession()) + FfiConverterByteArray.INSTANCE.allocationSize_I7RO_PI(value.getPayload());
    }
}
