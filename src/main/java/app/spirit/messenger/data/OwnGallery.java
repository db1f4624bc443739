/*
 * Immutable bundle of what the own-gallery screen shows: availability, items, cover, name and bio,
 * plus shop and breach flags. Name, bio and cover each have their own visibility. It defines no
 * equals, so two instances with the same content compare unequal.
 */
package app.spirit.messenger.data;

import app.spirit.identity.GalleryVisibility;

import java.util.ArrayList;

/**
 * Everything needed to show a user their own gallery.
 */
public final class OwnGallery {

    public final boolean available;
    /**
     * A raw list held by reference, so changes made to it after construction show through this
     * object.
     */
    public final ArrayList<GalleryItemView> items;
    public final GalleryItemView cover;
    public final String displayName;
    public final GalleryVisibility nameVisibility;
    public final String bio;
    public final GalleryVisibility bioVisibility;
    public final GalleryVisibility coverVisibility;
    public final boolean showShop;
    public final boolean breachNotice;

    /**
     * coverVisibility comes after bioVisibility rather than beside cover, so positional callers
     * must keep this order.
     */
    public OwnGallery(boolean available, ArrayList<GalleryItemView> items, GalleryItemView cover,
                      String displayName, GalleryVisibility nameVisibility, String bio,
                      GalleryVisibility bioVisibility, GalleryVisibility coverVisibility,
                      boolean showShop, boolean breachNotice)
    {
        this.available = available;
        this.items = items;
        this.cover = cover;
        this.displayName = displayName;
        this.nameVisibility = nameVisibility;
        this.bio = bio;
        this.bioVisibility = bioVisibility;
        this.coverVisibility = coverVisibility;
        this.showShop = showShop;
        this.breachNotice = breachNotice;
    }
}
