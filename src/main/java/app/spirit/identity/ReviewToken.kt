/*
 * Wraps a listing's review token pieces with content-based equality on the byte arrays, so copies
 * of the same bytes compare equal.
 */
package app.spirit.identity

/**
 * An anonymous review token for a listing: [serial] and [finished] are the raw token pieces, and
 * [keyId] is the id of the key it was made under, if one is given.
 *
 * Equality covers the listing and both token pieces; toString never prints the token bytes.
 */
class ReviewToken(
  val listingId: String,
  val keyId: String?,
  val serial: ByteArray,
  val finished: ByteArray,
) {
  /**
   * keyId is not compared, so tokens that differ only in key id are equal.
   */
  override fun equals(other: Any?): Boolean = other is ReviewToken && other.listingId == listingId &&
    other.serial.contentEquals(serial) && other.finished.contentEquals(finished)
  /**
   * Hashing serial alone stays consistent with equals, since equal tokens share serial contents.
   */
  override fun hashCode(): Int = serial.contentHashCode()
  override fun toString(): String = "ReviewToken($listingId, redacted)"
}
