/*
 * Holds a fallback key and its signature, which encode nests under one "fallback" object.
 */
package app.spirit.identity;

public final class ContactMessage$Keys extends ContactMessage {
    public final String fallbackKey;
    public final String fallbackSignature;
    public ContactMessage$Keys(String fallbackKey, String fallbackSignature) { this.fallbackKey = fallbackKey; this.fallbackSignature = fallbackSignature; }
}
