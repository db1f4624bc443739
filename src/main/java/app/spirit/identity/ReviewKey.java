/*
 * Pairs a key id with its spki bytes. Equality, hashing and toString use the key id alone, so keys
 * with the same id but different bytes compare equal.
 */
package app.spirit.identity;

public final class ReviewKey {
    public final String keyId;
    public final byte[] spki;

    public ReviewKey(String keyId, byte[] spki) {
        this.keyId = keyId;
        this.spki = spki;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ReviewKey && ((ReviewKey) other).keyId.equals(keyId);
    }

    @Override
    public int hashCode() {
        return keyId.hashCode();
    }

    @Override
    public String toString() {
        return "ReviewKey(" + keyId + ")";
    }
}
