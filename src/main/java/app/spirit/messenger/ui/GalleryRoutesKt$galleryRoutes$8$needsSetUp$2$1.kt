/*
 * The protected gallery route's second check, run as a produceState producer once the v2 check has
 * answered: an ordinary protected item needs Spirit Mode set up on this phone (its vault), so
 * without the vault the route shows the set-up prompt instead of the viewer. A v2 item never does.
 */
@file:JvmName("GalleryRoutesNeedsSetUpKt")

package app.spirit.messenger.ui

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import app.spirit.messenger.data.PhoneGallery
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class `GalleryRoutesKt$galleryRoutes$8$needsSetUp$2$1`(
    private val isProtectedV2: State<*>,
    private val gallery: PhoneGallery,
    private val contact: String,
    private val itemId: String,
    private val completion: Continuation<Any?>?,
) : suspend (ProduceStateScope<Boolean?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Boolean?>) {
        val v2 = isProtectedV2.value as Boolean? ?: return
        scope.value = !v2 && withContext(Dispatchers.IO) { gallery.vault?.vaultPublicKey() == null }
    }
}
