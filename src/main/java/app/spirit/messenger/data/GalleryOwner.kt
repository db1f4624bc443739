package app.spirit.messenger.data

/** Who a gallery belongs to: a contact or one of this device's profiles. */
data class GalleryOwner(val contactId: String?, val profileId: String?)
