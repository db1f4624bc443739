/*
 * Runs one of three suspend bodies chosen by classId: a signed PUT of the profile, a one-time
 * preparation of a protected item cached in gallery.prepared, and a gallery item reservation sized to
 * the media's byte length. Fields are untyped and cast per body. For body 2, slot is the GalleryClient,
 * manifest the media, signature an optional Long and signer the signing key. Every body passes
 * this lambda as the continuation for its network call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import app.relay.storage.PinGuard

import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1
import kotlin.text.Charsets

import org.json.JSONObject

internal class PublishLambda(
    val slot: Any?,
    val key: String?,
    val manifest: Any?,
    val signature: Any?,
    val signer: Any?,
    val gallery: PhoneGallery,
    completion: Continuation<Any?>,
    val classId: Byte,
) : SuspendLambda(1, completion), Function1<Any?, Any?> {
    var label: Boolean = false

    /**
     * Builds a body-1 instance. slot and key stay null because that body never reads them.
     */
    constructor(guard: ProtectedItems, manifest: String, signature: String, gallery: PhoneGallery, cont: Continuation<Any?>) :
        this(null, null, manifest, signature, guard, gallery, cont, (1).toByte())

    /**
     * Each call runs a fresh copy bound to the given continuation. The body-1 copy drops slot and
     * key.
     */
    override fun invoke(p1: Any?): Any? {
        val cont = p1 as Continuation<Any?>
        return when (classId.toInt()) {
            0 -> PublishLambda(slot, key, manifest, signature, signer, gallery, cont, (0).toByte()).invokeSuspend(Result.success(Unit))
            1 -> PublishLambda(null, null, manifest, signature, signer, gallery, cont, (1).toByte()).invokeSuspend(Result.success(Unit))
            else -> PublishLambda(slot, key, manifest, signature, signer, gallery, cont, (2).toByte()).invokeSuspend(Result.success(Unit))
        }
    }

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        return when (classId.toInt()) {
            // slot and key must be set here: key!! throws when it is null. The request time comes
            // from gallery.nextTime().
            0 -> {
                // Signed upload of the profile: identity key without base64 padding, manifest and signature.
                (slot as GalleryClient).signed(
                    method = "PUT",
                    path = "/v1/profile",
                    body = JSONObject(
                        mapOf(
                            "identityKey" to key!!.trimEnd('='),
                            "manifest" to manifest,
                            "signature" to signature,
                        ),
                    ).toString().toByteArray(Charsets.UTF_8),
                    contentType = "application/json",
                    key = signer as PhoneGallery.Key,
                    nowSeconds = gallery.nextTime(),
                    cont = this,
                )
            }
            1 -> {
                // Prepares the protected item once and caches the result by item id.
                val blob = gallery.prepared
                // The same string keys the prepared cache and is passed to entry along with
                // manifest.
                val id = signature as String
                if (label) {
                    blob[id] = `$result`.getOrThrow() as ByteArray
                    return Unit
                }
                val item = (signer as ProtectedItems).entry(manifest as String, id)
                // With no client, the body reports the item unavailable and returns null before
                // preparing anything.
                val client = gallery.client ?: run {
                    reportError("This protected item is no longer available.")
                    return null
                }
                // An entry already cached under id ends the body with Unit. Otherwise
                // prepareProtected runs through gallery.net and its result is stored under id.
                if (blob[id] != null) return Unit
                label = true
                return gallery.net({
                    client.prepareProtected(item)
                }, this).let { if (it === COROUTINE_SUSPENDED) return it; blob[id] = it; Unit }
            }
            else -> (slot as GalleryClient).reserve(
                key!!,
                true,
                (manifest as GalleryMedia).bytes.size.toLong(),
                signature as Long?,
                null,
                signer as PhoneGallery.Key,
                gallery.nextTime(),
                this,
            )
        }
    }

    /** A failure told to the person in these words. */
    private fun reportError(message: String): Nothing = throw UserFacingException(message)
}
