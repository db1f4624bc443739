/*
 * Builds a dispute evidence bundle from an order's stored messages, a trimmed statement and
 * attached files, then sends it for the order's open case. Each item is serialized to JSON, hashed
 * with SHA-256 and sealed as an "item"; the hashes, in item order, feed a manifest that is sealed
 * last. The validation checks run first, and all sealing finishes before any network call. Sending
 * then goes through the buyer or seller path and persists a running count that later calls read
 * back.
 */
package app.spirit.messenger.data

import app.spirit.identity.DisputeRecord
import app.spirit.identity.EvidenceItem
import app.spirit.identity.EvidenceManifest
import app.spirit.identity.OrderView

import java.security.MessageDigest
import java.util.Base64

import org.json.JSONObject

/**
 * Sends chosen messages/files and a written statement as evidence for this order's open
 * Spirit Support case.
 *
 * Only messages from this order's own history can be used (ids in [messageIds] that are not
 * found there are silently dropped).
 *
 * Per-item seal: every item is sealed individually, then a manifest of those item digests is
 * built and sealed too. The manifest also declares message ids, senders and `at` timestamps.
 */
suspend fun PhoneOrders.submitEvidence(
  orderId: String,
  statement: String,
  files: List<EvidenceFile>,
  messageIds: List<String>,
) {
  SendGate.check()
  val client = disputes
  val (shopBin, policy) = evidenceKey()
    ?: error("Reporting a problem is not available yet. Please try again later.")
  // Orders held under any role other than buyer or seller are treated the same as missing ones.
  val order = store.marketOrder(orderId)?.takeIf { it.role == "buyer" || it.role == "seller" }
    ?: error("This order is not on this phone.")
  // A dispute in any state except DECIDED counts as open, including one whose state is null.
  val open = order.view?.let { decode(it) }?.dispute?.takeIf { it.state != "DECIDED" }
  if (open == null) {
    error("Evidence can be sent only while Spirit Support reviews this order.")
  }

  // Order follows the stored history, not messageIds, and repeated ids add a message only once.
  val selected = store.orderMessages(orderId).filter { it.id in messageIds }
  val items = buildList {
    selected.forEach {
      add(EvidenceItem.Message(at = it.at, wireId = it.id, fromMe = it.outgoing, text = it.text))
    }
    // A statement that is blank after trimming is dropped; longer ones keep their first 2,000
    // characters.
    statement.trim().take(2_000).takeIf { it.isNotEmpty() }?.let { add(EvidenceItem.Statement(it)) }
    files.forEach { add(EvidenceItem.File(it.name, it.bytes, it.mime)) }
  }
  if (items.isEmpty()) {
    error("Choose messages, add a file or write what happened first.")
  }
  // Only file sizes are checked against the per-item limit, not messages or the statement.
  if (files.any { it.bytes.size > policy.maxItemBytes }) {
    error("A file is too large to send. Try a smaller one.")
  }
  // Counts what this case already sent, plus one for the manifest envelope.
  val alreadySent = DisputeRecord.decode(order.dispute).itemsSent
  // With maxItems 10 and 3 already sent, 6 new items pass (6+3+1=10) but 7 fail.
  if (items.size + alreadySent + 1 > policy.maxItems) {
    error("That is more than Spirit Support can take for one case. Choose fewer items.")
  }
  // The case id is bound into every sealed piece and into the manifest itself.
  val caseId = open.id ?: error("Spirit couldn't reach the case. Try again in a moment.")

  val ver = policy.supportKeyVersion

  val sealedItems = ArrayList<SealedEvidence>()
  val manifestItems = ArrayList<EvidenceManifest.Entry>()
  // Everything is sealed before anything is sent.
  for (item in items) {
    val inner = when (item) {
      is EvidenceItem.Message -> mapOf(
        "type" to "message", "wireId" to item.wireId,
        "from" to (if (item.fromMe) "me" else "them"), "at" to item.at, "text" to item.text,
      )
      is EvidenceItem.Statement -> mapOf(
        "type" to "statement", "from" to "me", "text" to item.text,
      )
      is EvidenceItem.File -> mapOf(
        "type" to "file", "from" to "me",
        "file" to mapOf(
          "name" to item.name, "mime" to item.mime,
          "bytes" to Base64.getEncoder().encodeToString(item.bytes),
        ),
      )
    }
    val plain = JSONObject(inner).toString().toByteArray()
    // The hash covers the exact bytes that get sealed, as 64 lowercase hex characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(plain)
      .joinToString("") { b -> "%02x".format(b) }
    // Statements and files both enter the manifest as "me" with no wire id or timestamp.
    val (wireId, fromMe, at) = when (item) {
      is EvidenceItem.Message -> Triple(item.wireId, item.fromMe, item.at)
      is EvidenceItem.File -> Triple(null, true, null)
      else -> Triple(null, true, null)
    }
    manifestItems += EvidenceManifest.Entry(digest, wireId, fromMe, at)
    sealedItems += checkNotNull(DisputeRules.sealPiece(
      sealer, shopBin, caseId, ver, "item", plain,
    ))
    // Zeroing is safe here because the digest and sealed piece were already produced from these
    // bytes.
    plain.fill(0)
  }

  // The manifest names the exact ordered item sequence.
  val manifestPlain = JSONObject(
    mapOf(
      "caseId" to caseId,
      "items" to manifestItems.map {
        mapOf(
          "sha256" to it.sha256,
          "wireId" to it.wireId,
          "from" to (if (it.fromMe) "me" else "them"),
          "at" to it.at,
        )
      },
    ),
  ).toString().toByteArray()
  // The manifest is appended after all items, so it is always the last piece sent.
  sealedItems += checkNotNull(DisputeRules.sealPiece(
    sealer, shopBin, caseId, ver, "manifest", manifestPlain,
  ))
  manifestPlain.fill(0)

  var sentCount = alreadySent
  sealedItems.forEach { item ->
    if (order.role == "buyer") {
      // The buyer record and its next time are fetched again for every piece.
      val buyer = buyerRecord(orderId)
      val at = nextTime(buyer)
      net { client.sendEvidence(orderId, item, policy, buyer, at) }
    } else {
      net {
        // A missing messenger makes the lambda return null, which net passes on, and the null
        // raises the no-shop error.
        network.sendEvidence(messengerFor(orderId) ?: return@net null, item, policy, orderId)
      } ?: error("This phone has no shop.")
    }
    // Each sent piece is counted right away, so progress survives a failure later in the loop.
    sentCount++
    store.marketOrder(orderId)?.let {
      // The whole dispute field is rewritten with just itemsSent and sentAt, which the earlier
      // DisputeRecord decode reads.
      store.saveMarketOrder(
        it.copy(
          dispute = JSONObject(
            mapOf("itemsSent" to sentCount.toLong(), "sentAt" to clock()),
          ).toString(),
        ),
      )
    }
  }
  backupChanged()
}
