/*
 * The two 32-byte secrets the biometric unlock keeps in its key file, in stored order.
 */
package app.relay.storage

class SafeSecrets(val first: ByteArray, val second: ByteArray)
