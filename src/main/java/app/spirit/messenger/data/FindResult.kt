/*
 * Models the three outcomes of a username lookup, so callers handle a match, no match, or failure.
 */
package app.spirit.messenger.data

/** Result of looking up a contact by username. */
sealed interface FindResult {
    data class Found(
        val token: String,
        val username: String,
        val alreadyContact: Boolean,
        /** Identity key of the found contact, if any. */
        val identityKey: String?,
    ) : FindResult
    /**
     * The lookup completed but matched no user, unlike Failed.
     */
    data object NotFound : FindResult
    data class Failed(val message: String) : FindResult
}
