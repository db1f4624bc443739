/*
 * A route's view-model initializer over two captures, picked by classId: 2 makes the view model of
 * a public profile's gallery (the gallery and the profile id from the route).
 */
package app.spirit.messenger.variant

import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.ui.GalleryListViewModel

class VariantInitializer(private val first: Any, private val second: Any?, private val classId: Byte) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId.toInt()) {
        2 -> GalleryListViewModel(GalleryOwner(null, second as String), first as PhoneGallery, "Gallery")
        else -> throw UnsupportedOperationException("VariantInitializer $classId has no body here")
    }
}
