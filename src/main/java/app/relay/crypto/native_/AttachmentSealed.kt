/*
 * Carries a sealed attachment's tail bytes, its digest bytes and an unsigned blob length.
 */
package app.relay.crypto.native_

public data class AttachmentSealed (
    public var `tail`: ByteArray,
    public var `digest`: ByteArray,
    public var `blobLen`: ULong
) {
    public companion object
}
