/*
 * Pure string helpers for call setup: an audio-only SDP check, a relay-only candidate filter and a
 * TURN URL transport classifier; the JvmName annotation names the Java facade class CallSdp.
 */
@file:JvmName("CallSdp")

package app.spirit.calls

/**
 * SDP transforms + checks for the voice engine. Pure text functions — no
 * WebRTC calls.
 */

/** Recognised call control words. */
val CONTROL_WORDS: Set<String> = setOf("end", "failed", "ping", "mute:1", "mute:0")

/**
 * Opus profile as SDP fmtp parameters: mono, in-band FEC on, DTX off,
 * 32 kbit/s maximum average bitrate.
 */
val OPUS_PARAMS: LinkedHashMap<String, String> = linkedMapOf(
    "minptime" to "10",
    "useinbandfec" to "1",
    "usedtx" to "0",
    "stereo" to "0",
    "maxaveragebitrate" to "32000",
)

/** TURN URLs ordered udp first, then tcp, then tls. */
fun udpFirst(urls: List<String>): List<String> = urls.sortedWith(udpFirstComparator)

/** True iff the SDP has exactly one audio m-line and otherwise only application m-lines. */
fun audioOnly(sdp: String): Boolean {
    val mLines = sdp.split("\r\n", "\n").filter { it.startsWith("m=") }
    if (mLines.count { it.startsWith("m=audio ") } != 1) return false
    // For example, audio plus application passes, while audio plus video fails here.
    return mLines.all { it.startsWith("m=audio ") || it.startsWith("m=application ") }
}

/**
 * [relayOnly] — turn an SDP into a *forced-relay* one: drop empty lines and
 * every `a=candidate:` line except the TURN-relayed ones; each remaining line
 * ends in CRLF.
 */
fun relayOnly(sdp: String): String {
    val kept = sdp.split("\r\n", "\n").filter { it.isNotEmpty() }.filter { l ->
        when {
            !l.startsWith("a=candidate:") -> true
            // Keeps candidates whose typ token is relay, followed by whitespace or line end, so
            // host, srflx and prflx candidates are dropped.
            Regex("\\styp\\s+relay(\\s|$)").containsMatchIn(l) -> true
            else -> false
        }
    }
    // Adds a final CRLF, because joinToString puts none after the last line.
    return kept.joinToString("\r\n") + "\r\n"
}

/** the transport class of a TURN server URL (tls, tcp or udp), or null if it is not a TURN URL. */
fun transportOf(url: String?): String? {
    val u = (url ?: "").trim().lowercase()
    return when {
        u.startsWith("turns:") -> "tls"
        // For example, turn:host?transport=tcp gives tcp, and plain turn:host defaults to udp.
        u.startsWith("turn:") ->
            if (u.contains("transport=tcp")) "tcp" else "udp"
        else -> null
    }
}
