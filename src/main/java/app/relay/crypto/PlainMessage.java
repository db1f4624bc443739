/*
 * Holds its own copy of plaintext bytes, which wipe() zeroes in place; toString reports only the
 * length, never the content.
 */
package app.relay.crypto;

import java.util.Arrays;

public final class PlainMessage {
    public final byte[] data;

    public PlainMessage(byte[] data) {
        this.data = Arrays.copyOf(data, data.length);
    }

    public void wipe() {
        Arrays.fill(this.data, (byte) 0);
    }

    public String toString() {
        byte[] bArr = this.data;
        return "PlainMessage(redacted, " + bArr.length + " bytes)";
    }
}
