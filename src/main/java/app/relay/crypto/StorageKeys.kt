/*
 * Supplies the 32-byte key that the crypto engine pickles its native state under; every call
 * returns a fresh copy the caller may wipe.
 */
package app.relay.crypto

fun interface StorageKeys {
    fun serialStorageKey(): ByteArray
}
