/*
 * Supplies a seller key and signs byte payloads, returning each signature as a string.
 */
package app.spirit.identity;

public interface ShopSigner {
    String getSellerKey();
    String sign(byte[] payload);
}
