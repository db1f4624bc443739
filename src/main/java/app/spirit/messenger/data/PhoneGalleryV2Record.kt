/*
 * Holds a Long visibleMs and an open flag, both fixed at construction.
 */
package app.spirit.messenger.data

class PhoneGalleryV2Record(val visibleMs: Long, val open: Boolean)
