/*
 * Immutable four-value holder whose equality, hashing and copy cover all four properties.
 */
package app.spirit.messenger.data

import app.relay.storage.GalleryViewRecord

data class PhoneGalleryQuad(val a: Any?, val b: Boolean, val c: GalleryViewRecord, val d: PhoneGalleryV2Record) {
    override fun toString(): String = "Quad(a=$a, b=$b, c=$c, d=$d)"
}
