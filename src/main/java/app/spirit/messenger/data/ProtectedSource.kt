/*
 * Declares operations on protected files, each addressed by a container and a key, plus a flow
 * that emits when those files change.
 */
package app.spirit.messenger.data

import kotlinx.coroutines.flow.Flow

/** Access to protected files. */
interface ProtectedSource {
    /** Emits the store's change version whenever the protected files change. */
    val protectedChanges: Flow<Long>

    suspend fun prepareProtected(container: String, key: String)

    /** Opens a view session; throws UserFacingException when the media may not be viewed. */
    @Throws(UserFacingException::class)
    suspend fun protectedSession(container: String, key: String): ProtectedV2Session

    suspend fun protectedVisible(container: String, key: String, millis: Long)

    suspend fun protectedViewCounted(container: String, key: String, count: Int)

    suspend fun protectedViewEnded(container: String, key: String, thumbnail: Boolean, leftApp: Boolean)

    suspend fun protectedBreach(container: String, key: String)

    /** A copy of the media to save, or null when there is none. */
    suspend fun saveProtected(container: String, key: String): AttachmentContent?

    @Throws(UserFacingException::class)
    suspend fun openProtected(container: String, key: String): AttachmentContent
}
