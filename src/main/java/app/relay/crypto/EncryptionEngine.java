/*
 * Interface that declares no methods, so implementers take on no obligations here.
 */
package app.relay.crypto;

public interface EncryptionEngine {
}
