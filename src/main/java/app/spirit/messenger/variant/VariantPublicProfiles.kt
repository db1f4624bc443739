/*
 * Turns a public profile from PhoneGallery into a ContactGalleryUi. The local render helper reads
 * the checked profile again by key on every call, so the render after warming shows whatever the
 * gallery holds at that moment.
 */
package app.spirit.messenger.variant

import app.spirit.identity.GalleryKind
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.ui.GalleryThumbs
import app.spirit.messenger.ui.tileOf
import app.spirit.ui.screens.profile.ContactGalleryUi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.spirit.messenger.data.thumb

import okhttp3.ConnectionPool

class VariantPublicProfiles(val gallery: PhoneGallery, val host: FeatureHost) {

    /**
     * Looks up a public profile, hands its rendering to [onLoaded], then warms the cover and the
     * first items and renders again once they are loaded.
     * Returns the found key with its shop id, or null if the lookup failed.
     */
    suspend fun load(scope: CoroutineScope, key: String, onLoaded: (ContactGalleryUi?) -> Unit): Pair<String, String?>? {
        val gallery = gallery

        fun render(owner: GalleryOwner, key: String): ContactGalleryUi? {
            // Returns null when no checked profile exists, so onLoaded can receive null even after
            // find succeeded.
            val content = gallery.checkedPublicProfile(key) ?: return null
            val items = content.items
            return ContactGalleryUi(
                content.displayName,
                content.bio,
                content.cover?.let { GalleryThumbs.get("pub-$key/${it.id}") },
                content.shop?.handle,
                items.mapTo(ArrayList()) { tileOf(owner, it) },
                items.count { it.kind == GalleryKind.Photo },
                items.count { it.kind == GalleryKind.Video },
            )
        }

        // An exception from find is swallowed and handled like a null result, so load returns null
        // in both cases.
        val pair = runCatching { gallery.find(key) }.getOrNull() ?: return null
        val (first, second) = pair
        val owner = GalleryOwner(null, first)

        onLoaded(render(owner, first))

        // Warms the cover, if there is one, plus at most six items. For example, a cover with ten
        // items gives seven entries.
        val warm = listOfNotNull(second.cover) + second.items.take(6)
        // The completion callback renders again with the same owner and key.
        scope.launch { warm.forEach { item -> gallery.thumb(owner, item.id)?.let { GalleryThumbs.decode("pub-$first/${item.id}", it) } }; onLoaded(render(owner, first)) }
        return Pair(first, second.shop?.shopId)
    }
}
