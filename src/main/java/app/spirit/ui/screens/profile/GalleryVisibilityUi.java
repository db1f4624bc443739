/*
 * Two visibility levels, Everyone and Contacts, with no attached data.
 */
package app.spirit.ui.screens.profile;

/** Who can see an item. */
public enum GalleryVisibilityUi {
    Everyone,
    Contacts
}
