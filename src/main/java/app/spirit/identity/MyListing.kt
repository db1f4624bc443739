package app.spirit.identity

/** A shop's view of one of its own listings, with its live and pending versions. */
data class MyListing(
    val id: String, val state: String, val pausedBy: String?,
    val rowVersion: Long, val moderatorMessage: String,
    val live: MarketVersion?, val pending: MarketVersion?,
)
