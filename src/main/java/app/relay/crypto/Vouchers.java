/*
 * Holds the fixed ASCII labels for vouchers and key lists, the currency code bytes and one static
 * SecureRandom that all callers share.
 */
package app.relay.crypto;

import java.security.SecureRandom;

import kotlin.text.Charsets;

public abstract class Vouchers {

    public static final byte[] MAGIC = "spirit-voucher-v1".getBytes(Charsets.US_ASCII);

    /// `"GHS"` as ASCII bytes.
    public static final byte[] CURRENCY = "GHS".getBytes(Charsets.US_ASCII);

    public static final byte[] LIST_MAGIC = "spirit-keylist-v1".getBytes(Charsets.US_ASCII);
    public static final SecureRandom random = new SecureRandom();

}
