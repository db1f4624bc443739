/*
 * Keeps one account's local keys on disk. The current key file (v3) holds three random 32-byte
 * keys sealed under the PIN by PinLayer, and that blob sealed again with AES-GCM under a key in
 * the Android keystore. A legacy v1 file holds two keys under the keystore key alone and needs a
 * PIN before it can be migrated (MigrateBlock). The namespace keeps several accounts' files and
 * keystore aliases apart.
 */
package app.relay.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.compose.runtime.Latch
import app.relay.crypto.CryptoFailure
import app.relay.crypto.PinLayer
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class LocalKeyManager(val context: Context, val namespace: String) {
    init {
        require(namespace.matches(Regex("^[a-z0-9]{0,16}$")))
    }

    private val suffix = if (namespace.isEmpty()) "" else ".$namespace"
    private val alias = "relay.local.keys.v1$suffix"

    val v1File: File get() = File(context.noBackupFilesDir, "keys$suffix.bin")
    val v3File: File get() = File(context.noBackupFilesDir, "keys.v3$suffix.bin")

    /** In ordinal order: no key file, a legacy file waiting for a PIN, PIN-sealed keys. */
    enum class State { NoAccount, NeedsPin, HasPin }

    /** Argon2-style costs for the PIN layer: memory in KiB, passes, lanes. */
    data class PinParams(val memoryCost: Int, val timeCost: Int, val parallelism: Int)

    @Synchronized
    fun state(): State = when {
        v3File.exists() -> State.HasPin
        v1File.exists() -> State.NeedsPin
        else -> State.NoAccount
    }

    fun keystoreKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return (keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
            ?: error("local keystore key missing")
    }

    /** New random keys for a new account, sealed under [pin]; refused while any key file exists. */
    @Synchronized
    fun create(pin: CharArray): Latch {
        check(state() == State.NoAccount) { "keys already exist" }
        val keys = ByteArray(96).also { SecureRandom().nextBytes(it) }
        try {
            writeKeyFile(v3File, 3, AAD_V3, PinLayer.seal(pin, tunePinParams(), keys), newKeystoreKey())
            return latchOf(keys)
        } finally {
            keys.fill(0)
        }
    }

    /**
     * Opens the keys with [pin]; a wrong PIN throws WrongPinException. The keys are then sealed
     * again under the current tuned parameters with a fresh salt and handed to [persist].
     */
    @Synchronized
    fun unlock(pin: CharArray, persist: (ByteArray) -> Unit): Latch {
        val sealed = readKeyFile(v3File, 3, AAD_V3)
        val keys = try {
            PinLayer.open(pin, sealed)
        } catch (_: CryptoFailure) {
            throw WrongPinException()
        }
        try {
            persist(PinLayer.seal(pin, tunePinParams(), keys))
            return latchOf(keys)
        } finally {
            keys.fill(0)
        }
    }

    /** Stores a PIN-sealed key blob as the v3 key file. */
    @Synchronized
    fun persist(sealed: ByteArray) {
        writeKeyFile(v3File, 3, AAD_V3, sealed, keystoreKey())
    }

    fun spiritKeyring(): SpiritKeyring = SpiritKeyring(context.noBackupFilesDir, SpiritKeystore(namespace), DeviceSeal(this), namespace)

    /** Shreds the key files and the Spirit records and deletes the keystore key. */
    @Synchronized
    fun destroy() {
        runCatching { spiritKeyring().destroy() }
        overwriteAndDelete(v1File)
        overwriteAndDelete(v3File)
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias) }
    }

    private fun readKeyFile(file: File, version: Int, aad: ByteArray): ByteArray {
        val bytes = file.readBytes()
        require(bytes.size > 1 + 12 + 16 && bytes[0] == version.toByte()) { "key file corrupt" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keystoreKey(), GCMParameterSpec(128, bytes, 1, 12))
        cipher.updateAAD(aad)
        return cipher.doFinal(bytes, 13, bytes.size - 13)
    }

    private fun newKeystoreKey(): SecretKey {
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").apply { init(spec) }.generateKey()
    }

    companion object {
        @JvmField val AAD_V1: ByteArray = "relay-local-keys-v1".toByteArray(Charsets.UTF_8)
        @JvmField val AAD_V3: ByteArray = "relay-local-keys-v3".toByteArray(Charsets.UTF_8)
        @JvmField val AAD_DEVICE_SEAL: ByteArray = "relay-device-seal-v1|".toByteArray(Charsets.UTF_8)

        /** PIN costs sized to this device: 64 MiB of memory where the heap allows it, else 19 MiB. */
        @JvmStatic
        fun tunePinParams(): PinParams =
            PinParams(if (Runtime.getRuntime().maxMemory() >= 512L shl 20) 65536 else 19456, 3, 1)

        /** Writes version, the cipher's 12-byte IV and the AES-GCM sealed payload, then renames it in place. */
        @JvmStatic
        fun writeKeyFile(file: File, version: Int, aad: ByteArray, payload: ByteArray, key: SecretKey) {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD(aad)
            val sealed = cipher.doFinal(payload)
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.writeBytes(byteArrayOf(version.toByte()) + cipher.iv + sealed)
            check(temp.renameTo(file)) { "could not store the key file" }
        }

        /** Overwrites the file with zeros, best effort, then deletes it. */
        @JvmStatic
        fun overwriteAndDelete(file: File) {
            if (!file.exists()) return
            runCatching { file.writeBytes(ByteArray(file.length().toInt())) }
            file.delete()
        }

        private fun latchOf(keys: ByteArray): Latch = when (keys.size) {
            64 -> Latch(12, keys.copyOfRange(0, 32), keys.copyOfRange(32, 64), null)
            96 -> Latch(8, keys.copyOfRange(0, 32), keys.copyOfRange(32, 64), keys.copyOfRange(64, 96))
            else -> throw IllegalArgumentException("key file corrupt")
        }
    }
}
