/*
 * The V2 protected viewer's view-ended report: the view of [key] in [container] ended for good;
 * with delete true the media may not be opened again and its copy goes. Without a protected source
 * nothing is reported.
 */
package app.spirit.messenger.protectedmedia

import app.spirit.messenger.data.ProtectedSource

class `ProtectedV2ViewerRouteKt$ProtectedV2ViewerRoute$controller$1$5`(
    private val source: ProtectedSource?,
    private val container: String,
    private val key: String,
    completion: kotlin.coroutines.Continuation<Any?>?,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(delete: Boolean) {
        source?.protectedViewEnded(container, key, true, delete)
    }
}
