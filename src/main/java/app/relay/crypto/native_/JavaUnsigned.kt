/*
 * Java's way to Kotlin's unsigned types. Java code can neither box nor unbox a ULong or UInt, nor
 * call a constructor or getter that takes or returns one, so the converters written in Java reach
 * them through these functions.
 */
@file:JvmName("JavaUnsigned")

package app.relay.crypto.native_

internal fun boxULong(value: Long): Any = value.toULong()

internal fun unboxULong(value: Any): Long = (value as ULong).toLong()

internal fun boxUInt(value: Int): Any = value.toUInt()

internal fun unboxUInt(value: Any): Int = (value as UInt).toInt()

internal fun attachmentSealed(tail: ByteArray, digest: ByteArray, blobLen: Long): AttachmentSealed =
    AttachmentSealed(tail, digest, blobLen.toULong())

internal fun blobLen(sealed: AttachmentSealed): Long = sealed.blobLen.toLong()
