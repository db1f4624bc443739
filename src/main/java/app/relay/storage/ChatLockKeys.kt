/*
 * Keeps a 32-byte chat-lock code on disk inside two layers: PinLayer protects the code under a
 * PIN, and the result is sealed with AES-GCM under a key held in the Android keystore. write seals
 * a blob with a key from generateKeystoreKey, and open undoes both layers through read and
 * keystoreKey. The suffix selects a separate alias and file, so several locks can exist side by
 * side.
 */
package app.relay.storage

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import app.relay.crypto.CryptoFailure
import app.relay.crypto.PinLayer
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class ChatLockKeys(
    val context: Context,
    suffix: String,
) {

    /**
     * With an empty suffix the default alias and file name are used; with suffix "a1" they become
     * "relay.chatlock.wrap.v1.a1" and "chatlock.v1.a1.bin".
     */
    private val alias = if (suffix.isEmpty()) ALIAS else "$ALIAS.$suffix"
    private val fileName = if (suffix.isEmpty()) FILE_NAME else "chatlock.v1.$suffix.bin"

    init {
        // Runs after alias and fileName are set, and rejects anything but 0 to 16 lowercase
        // letters or digits, so the suffix cannot add path separators to the file name.
        require(suffix.matches(Regex("[a-z0-9]{0,16}")))
    }

    @Synchronized
    fun exists(): Boolean = file.exists()

    @Synchronized
    fun open(pin: CharArray, wrap: ByteArray): ByteArray {
        // This local shadows the file property and holds the PinLayer plaintext. Only a
        // CryptoFailure from PinLayer becomes WrongPinException.
        val file = try {
            PinLayer.open(pin, read())
        } catch (_: CryptoFailure) {
            throw WrongPinException()
        }
        return try {
            // The plaintext must be exactly 64 bytes: the code followed by the SHA-256 of the wrap
            // value it was stored with.
            if (file.size != CODE_SIZE + HASH_SIZE) throw IllegalArgumentException("chat lock file corrupt")
            val code = file.copyOfRange(0, CODE_SIZE)
            val stored = file.copyOfRange(CODE_SIZE, CODE_SIZE + HASH_SIZE)
            val expected = MessageDigest.getInstance("SHA-256").digest(wrap)
            // Uses a constant-time compare. A hash mismatch means the PIN opened the file but the
            // wrap value differs, which is reported as damage, not as a wrong PIN.
            if (!MessageDigest.isEqual(stored, expected)) {
                throw ChatLockDamagedException("chat lock damaged")
            }
            code
        } finally {
            // Zeroes the decrypted buffer on every path. The returned code is a separate copy.
            file.fill(0)
        }
    }

    fun keystoreKey(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        return ((keyStore.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
            ?: error("chat lock keystore key missing: locked chats are unrecoverable"))
    }

    fun generateKeystoreKey(): SecretKey {
        // StrongBox is only queried on API 28 and later.
        val hasStrongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        if (hasStrongBox) {
            try {
                return newKeystoreKey(strongBox = true)
            } catch (_: StrongBoxUnavailableException) {
                // Fall through to the software keystore.
            }
        }
        return newKeystoreKey(strongBox = false)
    }

    /** Creates the AES-GCM wrapping key under [alias] in the Android keystore. */
    private fun newKeystoreKey(strongBox: Boolean): SecretKey {
        val builder = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        if (strongBox) builder.setIsStrongBoxBacked(true)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(builder.build())
        return generator.generateKey()
    }

    private fun read(): ByteArray {
        val bytes = file.readBytes()
        require(
            bytes.size > CHAT_LOCK_VERSON_SIZE + CHAT_LOCK_UUID_SIZE + TAG_SIZE && bytes[0] == CHAT_LOCK_VERSON,
        ) { "chat lock file corrupt" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            keystoreKey(),
            GCMParameterSpec(128, bytes, CHAT_LOCK_VERSON_SIZE, CHAT_LOCK_UUID_SIZE),
        )
        cipher.updateAAD(AAD)
        // For a 100-byte file, decryption covers bytes 13 to 99, which is 87 bytes including the
        // 16-byte tag. A wrong key or a changed byte makes doFinal throw.
        return cipher.doFinal(bytes, CHAT_LOCK_UUID_SIZE + CHAT_LOCK_VERSON_SIZE, bytes.size - (CHAT_LOCK_UUID_SIZE + CHAT_LOCK_VERSON_SIZE))
    }

    fun write(plain: ByteArray, key: SecretKey) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(AAD)
        val ciphertext = cipher.doFinal(plain)
        val temporary = File(context.noBackupFilesDir, "$fileName.tmp")
        // Writes the same layout that read parses, using the IV chosen by the cipher. The file is
        // written under a temporary name first and then renamed onto the real one.
        temporary.writeBytes(byteArrayOf(CHAT_LOCK_VERSON) + cipher.iv + ciphertext)
        if (!temporary.renameTo(file)) error("could not store the chat lock file")
    }

    @Synchronized
    fun destroy() {
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry(alias)
        }
        if (file.exists()) {
            // Overwrites the contents with zero bytes before deleting. Keystore and overwrite
            // failures are ignored, so destroy never throws from those steps.
            runCatching { file.writeBytes(ByteArray(file.length().toInt())) }
            file.delete()
        }
    }

    private val file: File
        get() = File(context.noBackupFilesDir, fileName)

    companion object {
        private val AAD = "relay-chatlock-v1".toByteArray()
        private const val ALIAS = "relay.chatlock.wrap.v1"
        private const val FILE_NAME = "chatlock.v1.bin"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val CODE_SIZE = 32
        private const val HASH_SIZE = 32

        // File layout: version byte, 12-byte GCM IV, ciphertext with a 16-byte tag.
        private const val CHAT_LOCK_VERSON: Byte = 1
        private const val CHAT_LOCK_VERSON_SIZE = 1
        private const val CHAT_LOCK_UUID_SIZE = 12
        private const val TAG_SIZE = 16
    }
}
