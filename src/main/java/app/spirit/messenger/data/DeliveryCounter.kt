package app.spirit.messenger.data

/**
 * The delivery counters Messenger keeps while syncing, stored under their names in the
 * "delivery_diag" setting and shown with their labels in the delivery diagnostics.
 */
enum class DeliveryCounter(val label: String) {
    Pulled("Envelopes pulled"),
    Duplicate("Duplicates dropped"),
    Stored("Stored for processing"),
    Processed("Processed"),
    Control("Control messages"),
    Blocked("From blocked contacts"),
    ChatLocked("Held in locked chats"),
    LockedOnArrival("Locked on arrival"),
    Renewed("Sessions renewed"),
    UnknownSource("Unknown sender"),
    RetryLater("Retried later"),
    PullFailed("Pull failures"),
    DecodeFailed("Decode failures"),
    DecryptFailed("Decrypt failures"),
    OtherFailed("Other failures"),
}
