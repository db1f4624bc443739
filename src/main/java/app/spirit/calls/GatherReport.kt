/*
 * What one gather round produced: relay candidates by transport, the TURN error codes seen, how it
 * settled, how long it took, the empty rounds retried before it and how long the factory had been
 * warm when it started.
 */
package app.spirit.calls

data class GatherReport(
    val udp: Int,
    val tcp: Int,
    val tls: Int,
    val errors: List<String>,
    val outcome: GatherOutcome,
    val elapsedMs: Long,
    val retries: Int,
    val warmHeadStartMs: Long?,
)
