package app.spirit.messenger.data

/** A request, with the username it concerns and its kind. */
data class RequestSummary(val requestId: String, val username: String, val kind: RequestKind)
