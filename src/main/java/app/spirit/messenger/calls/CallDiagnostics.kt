/*
 * Keeps only whitelisted keys with short plain values from call diagnostics, and decodes stored
 * text where each line is one record of semicolon-separated key=value parts.
 */
package app.spirit.messenger.calls

/** Per-call diagnostics, limited to known keys and short plain values. */
internal object CallDiagnostics {
    val KEYS = listOf(
        "at", "role", "tuned", "end", "endPhase", "endedBy", "lockedInSetup", "callSocket",
        "tokenMs", "turnMs", "turnRegion", "warmMs", "gatherMs", "gather", "gatherRetries",
        "udp", "tcp", "tls", "turnErrors", "waitAnswerMs", "acceptToAnswerMs", "connectMs", "firstAudioMs",
        "rttAvg", "rttMax", "jitterAvg", "jitterMax", "lossPct", "sendKbps", "recvKbps",
        "protocol", "port", "cpuPct", "connectedS", "samples",
    )
    /**
     * Values need 1 to 40 letters, digits, underscores, dots, commas or hyphens, so "12.5" passes
     * and "a b" fails.
     */
    val VALUE = Regex("^[A-Za-z0-9_.,-]{1,40}$")

    fun clean(values: Map<String, String>): Map<String, String> =
        values.filterKeys { it in KEYS }.filterValues { it.matches(VALUE) }

    /**
     * Blank lines are skipped, records left empty after cleaning are dropped, and at most ten are
     * kept.
     */
    fun decode(raw: String?): List<Map<String, String>> =
        raw.orEmpty().split('\n').filter(String::isNotBlank)
            .map { line ->
                clean(line.split(';').mapNotNull { part ->
                    val i = part.indexOf('=')
                    // Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c";
                    // parts with no '=' or an empty key are dropped.
                    if (i > 0) part.substring(0, i) to part.substring(i + 1) else null
                }.toMap())
            }
            .filter(Map<String, String>::isNotEmpty).take(10)
}
