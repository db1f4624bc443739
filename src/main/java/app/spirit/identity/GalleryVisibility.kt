/*
 * Who sees a gallery item or a profile field, with the name each setting is saved under.
 */
package app.spirit.identity

enum class GalleryVisibility(@JvmField val wire: String) {
    Everyone("everyone"),
    Contacts("contacts");

    companion object {
        /** What an unset or unknown setting means: only contacts see it. */
        val DEFAULT = Contacts
    }
}
