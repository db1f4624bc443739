/*
 * Declares the manifest type and its nested per-item evidence record.
 */
package app.spirit.identity

class EvidenceManifest {
    /** One evidence item in the manifest. */
    data class Entry(val sha256: String, val wireId: String?, val fromMe: Boolean, val at: Long?)
}
