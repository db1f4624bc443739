/*
 * Declares operations on protected files, each addressed by a container and a key, plus a flow
 * that emits when those files change.
 */
package app.spirit.messenger.data

import kotlinx.coroutines.flow.Flow

/** Access to protected files. */
interface ProtectedSource {
    /** Emits whenever the protected files change. */
    val protectedChanges: Flow<Unit>

    suspend fun prepareProtected(container: String, key: String)

    suspend fun protectedSession(container: String, key: String, block: suspend () -> Unit)

    suspend fun protectedVisible(container: String, key: String, millis: Long)

    suspend fun protectedViewCounted(container: String, key: String, count: Int)

    suspend fun protectedViewEnded(container: String, key: String, thumbnail: Boolean, leftApp: Boolean)

    suspend fun protectedBreach(container: String, key: String)

    suspend fun saveProtected(container: String, key: String): Boolean

    @Throws(UserFacingException::class)
    suspend fun openProtected(container: String, key: String): String?
}
