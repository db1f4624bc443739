/*
 * Describes an attachment's visible metadata and ready/failed flags, without its contents, as a
 * value compared field by field.
 */
package app.spirit.messenger.data

/**
 * Видимые данные вложения (без его содержимого). [thumbnail] сравнивается
 * по ссылке, а в хеш входит его содержимое.
 */
class AttachmentInfo(
    val type: AttachmentType,
    val mime: String,
    val name: String?,
    val size: Long,
    val width: Int,
    val height: Int,
    val durationMs: Long,
    val thumbnail: ByteArray?,
    val ready: Boolean,
    val failed: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AttachmentInfo) return false
        // Thumbnails compare by reference here, so two infos whose thumbnail arrays are equal in
        // content but distinct objects are not equal.
        return type == other.type && mime == other.mime && name == other.name &&
            size == other.size && width == other.width && height == other.height &&
            durationMs == other.durationMs &&
            thumbnail == other.thumbnail &&
            ready == other.ready && failed == other.failed
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + mime.hashCode()
        result = 31 * result + (name?.hashCode() ?: 0)
        result = 31 * result + size.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + durationMs.hashCode()
        // Hashes thumbnail contents, so infos that share one thumbnail array always hash alike; a
        // null thumbnail adds 0.
        result = 31 * result + (thumbnail?.contentHashCode() ?: 0)
        result = 31 * result + ready.hashCode()
        result = 31 * result + failed.hashCode()
        return result
    }

    /**
     * Prints only the type and size, leaving the name, MIME type and thumbnail out.
     */
    override fun toString(): String = "AttachmentInfo($type, $size bytes)"
}
