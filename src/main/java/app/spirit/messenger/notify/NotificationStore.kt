/*
 * Persists the watched PeekBox list as one encrypted file in the no-backup directory, under an AES
 * key held in AndroidKeyStore. Changes go through update, which decodes the current list, applies
 * the caller's function and re-encrypts the result, all under one lock shared by every instance.
 * Rows are tab-separated ASCII fields joined by newlines, and the file holds a version byte 1, the
 * 12-byte GCM IV, then ciphertext and tag. The key is created on the first non-empty write, and
 * destroy removes both file and key.
 */
package app.spirit.messenger.notify

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import kotlin.text.Charsets

/**
 * Notification state kept as one AES-GCM record under an AndroidKeyStore key.
 * A record that cannot be read is deleted.
 */
internal class NotificationStore(context: Context) {
    /**
     * Android leaves files in noBackupFilesDir out of automatic backups, so the record stays on
     * this device.
     */
    private val dir = context.applicationContext.noBackupFilesDir
    private val file = File(dir, "$FILE_NAME$FILE_SUFFIX")
    private val alias = "$KEY_ALIAS$KEY_ALIAS_SUFFIX"

    /** Overwrites the record with zeros, deletes it and drops its key; failures are ignored. */
    fun destroy(): Unit = synchronized(LOCK) {
        if (file.exists()) {
            // Zeros of the current length overwrite the old ciphertext before the delete, and a
            // failed overwrite still goes on to the delete.
            runCatching { file.writeBytes(ByteArray(file.length().toInt())) }
            file.delete()
        }
        // Without the key, any leftover copy of the record can no longer be decrypted; load(null)
        // must run before the keystore is used.
        runCatching { KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }.deleteEntry(alias) }
    }

    fun read(): List<PeekBox> = synchronized(LOCK) { readLocked() }

    private fun readLocked(): List<PeekBox> {
        if (!file.exists()) return emptyList()
        return try {
            val envelope = file.readBytes()
            // Version byte, IV and a 128-bit tag must all be present.
            require(envelope.size > 1 + IV_BYTES + 16 && envelope[0] == 1.toByte())
            val key = (KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                .getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey
                ?: error("no key")
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, envelope, 1, IV_BYTES))
                // The AAD must match the one used when writing, or doFinal fails the tag check.
                updateAAD(AAD)
            }
            // For a 60-byte envelope, doFinal checks 47 bytes and returns 31 plaintext bytes.
            val stored = cipher.doFinal(envelope, 1 + IV_BYTES, envelope.size - 1 - IV_BYTES).toString(Charsets.US_ASCII)
            decode(stored)
        } catch (e: Exception) {
            file.delete()
            emptyList()
        }
    }

    /**
     * The read, the caller's change and the write form one step under LOCK, so two concurrent
     * updates cannot drop each other's change; if modify or encode throws, the file is left
     * unchanged.
     */
    fun update(modify: (List<PeekBox>) -> List<PeekBox>) = synchronized(LOCK) { writeLocked(modify(readLocked())) }

    private fun writeLocked(rows: List<PeekBox>) {
        // An empty list removes the file but keeps the key.
        if (rows.isEmpty()) {
            file.delete()
            return
        }
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // The existing key is reused; otherwise a 256-bit GCM key is generated that demands
        // randomized encryption.
        val key = (ks.getEntry(alias, null) as? KeyStore.SecretKeyEntry)?.secretKey ?: KeyGenerator
            .getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE).apply {
                init(
                    KeyGenParameterSpec.Builder(
                        alias,
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .build(),
                )
            }.generateKey()
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the keystore picks a fresh one, which is read back from cipher.iv
        // below.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(AAD)
        val encoded = rows.joinToString("\n", transform = { it.encode() }).toByteArray(Charsets.US_ASCII)
        val ciphertext = cipher.doFinal(encoded)
        // Writing to a temporary file and renaming it means an interrupted write leaves the
        // previous record in place.
        val tmp = File(dir, "${file.name}.tmp")
        tmp.writeBytes(byteArrayOf(1) + cipher.iv + ciphertext)
        if (!tmp.renameTo(file)) error("could not store notification state")
    }

    internal companion object {
        val LOCK = Any()
        const val FILE_NAME = "peek"
        const val FILE_SUFFIX = ".v1.bin"
        const val KEY_ALIAS = "spirit.peek"
        const val KEY_ALIAS_SUFFIX = ".v1"
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        val AAD = "spirit-peek-store-v1".toByteArray(Charsets.UTF_8)
        const val MAX_FIELD = 96
        /**
         * Fields are 1 to 96 letters, digits, underscores or hyphens, so they never contain the
         * tab or newline separators.
         */
        val FIELD = "^[A-Za-z0-9_-]{1,$MAX_FIELD}$".toRegex()
        val KINDS = setOf('m', 'o', 'u')

        fun PeekBox.encode(): String {
            require(mailboxId.matches(FIELD) && peekToken.matches(FIELD) && kind in KINDS)
            require(routeId == null || (routeId.matches(FIELD) && routeSecret?.matches(FIELD) == true))
            return listOf(mailboxId, peekToken, routeId.orEmpty(), marker, routeSecret.orEmpty(), kind.toString()).joinToString("\t")
        }

        internal fun decode(text: String): List<PeekBox> = text.split('\n').mapNotNull { it.decodeRow() }

        fun String.decodeRow(): PeekBox? {
            // With limit 6, extra tabs stay in the sixth field, so "a\tb\t\tm1\t\to\tx" yields
            // kind "o\tx" and is rejected.
            val parts = split('\t', limit = 6)
            if (parts.size != 5 && parts.size != 6) return null
            val it = parts.iterator()
            val mail = it.next()
            val peek = it.next()
            val rid = it.next()
            val marker = it.next()
            val rsec = it.next()
            // Rows without a kind field are message rows.
            val kind = if (parts.size == 6) it.next() else "m"
            if (!mail.matches(FIELD) || !peek.matches(FIELD) || kind.singleOrNull() !in KINDS) return null
            // A route id must come with a valid secret, and a secret is not allowed without an id.
            if (rid.isNotEmpty() && (!rid.matches(FIELD) || !rsec.matches(FIELD))) return null
            if (rid.isEmpty() && rsec.isNotEmpty()) return null
            return PeekBox(mail, peek, marker, rid.takeIf { it.isNotEmpty() }, rsec.takeIf { it.isNotEmpty() }, kind.single())
        }
    }
}
