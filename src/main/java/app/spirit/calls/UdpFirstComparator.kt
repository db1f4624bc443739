package app.spirit.calls

/** Sort rank of a transport: udp, then tcp, then tls, then anything else. */
private fun udpFirstRank(proto: String?): Int = when (proto) {
    "udp" -> 0
    "tcp" -> 1
    "tls" -> 2
    else -> 3
}

/** Orders TURN server URLs by the rank of their transport. */
val udpFirstComparator: Comparator<String> = Comparator { a, b ->
    compareValues(
        udpFirstRank(transportOf(a)),
        udpFirstRank(transportOf(b)),
    )
}
