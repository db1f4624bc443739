package app.spirit.messenger.data

/** The state of privacy mode in a chat. */
data class PrivacyModeStatus(
    /** Privacy mode is on. */
    val active: Boolean,
    /** My request is waiting for the peer's answer. */
    val waitingForThem: Boolean,
    /** My own request is on. */
    val myRequestOn: Boolean,
    /** Their request is on, or null when it is not known. */
    val theirRequestOn: Boolean?,
    /** Whether a request can be made. */
    val canRequest: Boolean,
    /** What the peer has granted. */
    val grants: Set<String>,
    /** Whether a history request is open. */
    val historyRequestOpen: Boolean,
    /** Whether the peer has a history request. */
    val theirHistoryRequest: Boolean,
)
