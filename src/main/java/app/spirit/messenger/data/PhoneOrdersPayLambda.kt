/*
 * The service call that PhoneGalleryMediaLambda's body 5 hands to PhoneAvatarStudio.net: one
 * generation job read with the enrolled key and the next request time.
 */
package app.spirit.messenger.data

import kotlin.coroutines.Continuation

internal class PhoneOrdersPayLambda(
    private val receiver: Any?,
    private val argument: Any?,
    completion: Continuation<Any?>?,
    private val classId: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? {
        val studio = receiver as PhoneAvatarStudio
        return studio.client.job(argument as String, studio.enrolled(), studio.nextTime())
    }
}
