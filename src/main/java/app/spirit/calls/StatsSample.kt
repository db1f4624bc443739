/*
 * One timestamped call-statistics snapshot; round-trip time, jitter, protocol and port may be
 * null.
 */
package app.spirit.calls

data class StatsSample(
    val atMs: Long,
    val rttMs: Double?,
    val jitterMs: Double?,
    val packetsLost: Long,
    val packetsReceived: Long,
    val bytesSent: Long,
    val bytesReceived: Long,
    val protocol: String?,
    val port: Int?,
)
