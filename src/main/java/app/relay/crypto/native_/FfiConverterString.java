/*
 * Converts Java strings to UTF-8 across the native boundary in two forms. The lift and lower
 * methods move a whole string through a RustBuffer of its own, while read and write embed it in a
 * shared buffer behind a 4-byte byte-length prefix. Encoding goes through toUtf8, which reports
 * malformed input instead of replacing it. The allocationSize_I7RO_PI method gives an upper bound
 * for sizing a buffer before write.
 */
package app.relay.crypto.native_;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import kotlin.text.Charsets;

public final class FfiConverterString implements FfiConverter<String, RustBuffer.ByValue> {
    public static final FfiConverterString INSTANCE = new FfiConverterString();

    private FfiConverterString() {
    }

    public final ByteBuffer toUtf8(String value) {
        try {
            CharsetEncoder encoder = Charsets.UTF_8.newEncoder();
            // Malformed input, such as an unpaired surrogate, raises an exception instead of being
            // silently replaced.
            encoder.onMalformedInput(CodingErrorAction.REPORT);
            ByteBuffer encode = encoder.encode(CharBuffer.wrap(value));
            return encode;
        } catch (CharacterCodingException e) {
            // The CharacterCodingException escapes unwrapped even though toUtf8 declares no
            // checked exception.
            throw sneakyThrow(e);
        }
    }

    @Override
    public String lift(RustBuffer.ByValue value) {
        try {
            // The buffer's len field gives the byte count, which is cast to int.
            byte[] byteArr = new byte[(int) value.len];
            value.asByteBuffer().get(byteArr);
            return new String(byteArr, Charsets.UTF_8);
        } finally {
            // Frees the RustBuffer even if decoding throws, so lift owns value and the caller must
            // not use it afterwards.
            RustBuffer.Companion.free$crypto_native(value);
        }
    }

    @Override
    public String read(ByteBuffer buf) {
        // Here the length is a prefix inside the shared buffer, whereas lift takes the whole
        // RustBuffer as the string.
        int len = buf.getInt();
        byte[] byteArr = new byte[len];
        buf.get(byteArr);
        return new String(byteArr, Charsets.UTF_8);
    }

    @Override
    public RustBuffer.ByValue lower(String value) {
        ByteBuffer encoded = toUtf8(value);
        // The buffer is sized to the encoded byte count, not the char count; for example, "é"
        // needs 2 bytes.
        RustBuffer.ByValue alloc = RustBuffer.Companion.alloc_VKZWuLQ$crypto_native(encoded.limit());
        alloc.asByteBuffer().put(encoded);
        return alloc;
    }

    @Override
    public long allocationSize_I7RO_PI(String value) {
        // Up to three UTF-8 bytes per char, plus the 4-byte length prefix.
        return (value.length() * 3L) + 4L;
    }

    @Override
    public void write(String value, ByteBuffer buf) {
        ByteBuffer encoded = toUtf8(value);
        // The prefix is the actual encoded length, which can be smaller than the
        // three-bytes-per-char bound, so write may use less space than was reserved.
        buf.putInt(encoded.limit());
        buf.put(encoded);
    }

    @Override
    public RustBuffer.ByValue lowerIntoRustBuffer(String value) {
        return FfiConverter.super.lowerIntoRustBuffer(value);
    }

    @Override
    public String liftFromRustBuffer(RustBuffer.ByValue rbuf) {
        return FfiConverter.super.liftFromRustBuffer(rbuf);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
