/*
 * Plain holder grouping a display name, bio, cover item, shop and a list of items, with no equals
 * or hashCode override.
 */
package app.spirit.messenger.data;

import app.spirit.identity.GalleryShop;

import java.util.ArrayList;

public final class ContactGallery {

    public final String displayName;
    public final String bio;
    public final GalleryItemView cover;
    public final GalleryShop shop;
    public final java.util.ArrayList<GalleryItemView> items;

    public ContactGallery(String displayName, String bio, GalleryItemView cover, GalleryShop shop, java.util.ArrayList<GalleryItemView> items) {
        this.displayName = displayName;
        this.bio = bio;
        this.cover = cover;
        this.shop = shop;
        // Stores the caller's raw ArrayList by reference, so later changes made through that list
        // show up here.
        this.items = items;
    }

}
