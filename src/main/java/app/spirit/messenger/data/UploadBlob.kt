/*
 * Attachment blobs at the attachment service: the upload (puzzles for the blob's size solved
 * first, then the blob streamed at its exact length with the hashes of its download and upload
 * tokens) and the deletes.
 */
package app.spirit.messenger.data

import app.relay.network.AttachmentClient
import app.relay.network.Json
import app.relay.network.RelayException
import app.relay.storage.AttachmentRecord
import java.io.FileInputStream

internal fun AttachmentClient.deleteRecordBlob(record: AttachmentRecord, token: String) {
    delete(record.blob, token)
}

internal fun AttachmentClient.deleteBlob(blob: String, token: String) {
    delete(blob, token)
}

internal fun Messenger.uploadBlob(client: AttachmentClient, record: AttachmentRecord): String {
    val file = blobFile(record)
    val size = record.blobSize
    val downloadHash = Messenger.tokenHash(record.downloadToken)
    // A missing upload token throws here before any request is made.
    val uploadHash = Messenger.tokenHash(record.uploadToken!!)
    // The upload below uses fixed-length streaming of blobSize bytes, so the file on disk must be
    // exactly that long.
    require(file.length() == size) { "blob length mismatch" }

    val puzzles = client.open("POST", "/v1/puzzles")
    val body = try {
        puzzles.doOutput = true
        puzzles.setRequestProperty("content-type", "application/json")
        puzzles.outputStream.use { it.write("{\"size\":$size}".toByteArray(Charsets.UTF_8)) }
        // The body is read before the status is checked, and the connection is always closed in
        // finally.
        val text = AttachmentClient.bodyText(puzzles)
        if (puzzles.responseCode != 200) throw RelayException(puzzles.responseCode, "puzzles refused")
        text
    } finally {
        puzzles.disconnect()
    }

    val challenge = Json.string(body, "challenge")
    // The challenge is checked before it is placed inside the JSON proof and a request header.
    Json.safe(challenge)
    val count = Json.long_(body, "count").toInt()
    val bits = Json.long_(body, "bits").toInt()
    // Counts outside 1..64 or bit sizes outside 1..28 abort the upload before any solving work
    // begins.
    require(count in 1..64 && bits in 1..28) { "unreasonable puzzles" }
    // The relay takes the blob only with the solved puzzles for its challenge
    val proof = client.solvePuzzles("$challenge.$size", count, bits)
        .joinToString(",", "{\"challenge\":\"$challenge\",\"nonces\":[", "]}") { "\"$it\"" }

    val upload = client.open("POST", "/v1/blobs")
    try {
        upload.doOutput = true
        upload.setFixedLengthStreamingMode(size)
        upload.setRequestProperty("content-type", "application/octet-stream")
        upload.setRequestProperty("x-spirit-proof", proof)
        upload.setRequestProperty("x-spirit-download-hash", downloadHash)
        upload.setRequestProperty("x-spirit-upload-hash", uploadHash)
        upload.outputStream.use { out ->
            FileInputStream(file).use { it.copyTo(out, 65536) }
        }
        val reply = AttachmentClient.bodyText(upload)
        if (upload.responseCode != 201) throw RelayException(upload.responseCode, "upload refused")
        // Only a 201 reply is accepted. The blob address is the first capture group of BLOB in the
        // reply, and a reply without a match throws.
        return AttachmentClient.BLOB.find(reply)?.groupValues?.get(1)
            ?: throw IllegalArgumentException("unexpected blob address")
    } finally {
        upload.disconnect()
    }
}
