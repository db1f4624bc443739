/*
 * An app lambda class R8 named after Navigation's Navigator: one capture and a byte that picks the
 * body. 13 is the own gallery route's view-model initializer; 25 was the biometric setting's PIN
 * change handler over the settings bag R8 merged into okhttp3.Request (no member of that bag takes
 * a PIN here, so that body stays unwritten).
 */
package androidx.navigation

import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.ui.GalleryListViewModel

class `Navigator$$ExternalSyntheticLambda1`(private val capture: Any?, private val classId: Byte) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (classId.toInt()) {
        // The own gallery: an owner with neither a contact nor a profile id.
        13 -> GalleryListViewModel(GalleryOwner(null, null), capture as PhoneGallery, "Gallery")
        else -> throw UnsupportedOperationException("Navigator lambda $classId has no body here")
    }
}
