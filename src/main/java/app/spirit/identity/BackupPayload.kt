/*
 * Holds decoded backup contents, including the account bytes and optional sections that carry key
 * arrays. wipe zeroes those arrays in place once the caller is done with them, and toString keeps
 * all fields except the username and contact count out of logs.
 */
package app.spirit.identity

import java.util.ArrayList

import kotlin.collections.fill
import kotlin.text.Regex

/** Decoded backup contents; toString shows only the username and contact count. */
@Suppress("ArrayInDataClass")
class BackupPayload(
  val username: String,
  val discoverable: Boolean,
  val introMailboxId: String,
  val introRead: String,
  val introAdmin: String,
  val ownFallbackKey: String?,
  val ownFallbackSignature: String?,
  val account: ByteArray,
  val contacts: ArrayList<BackupContact>,
  val wipeAfterTenWrongPins: Boolean,
  val wallet: BackupWallet,
  val marketShop: BackupShop?,
  val marketOrders: BackupMarketOrders?,
  val profilePhoto: BackupProfilePhoto?,
  val avatarStudio: BackupGallery?,
  val gallery: BackupGallery?,
) {
  fun wipe() {
    // Writes into the held arrays, so every other reference to them sees zeros too.
    account.fill(0)
    marketShop?.let { java.util.Arrays.fill(it.key, 0, it.key.size, 0) }
    marketOrders?.wipe()
    avatarStudio?.let { java.util.Arrays.fill(it.key, 0, it.key.size, 0) }
    gallery?.let { java.util.Arrays.fill(it.key, 0, it.key.size, 0) }
  }

  override fun toString() = "BackupPayload(@$username, ${contacts.size} contacts, redacted)"

  companion object {
    val TOKEN = Regex("^[A-Za-z0-9_-]{20,96}$")
    val B64 = Regex("^[A-Za-z0-9+/]+$")
  }
}
