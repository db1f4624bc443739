/*
 * Holds the nine callbacks the Profile page fires, as Kotlin function objects that the page
 * invokes on a tap; the item and listing callbacks take a String argument. Two constructors fill
 * the same final fields from differently ordered arguments: the first rejects any null, the second
 * only the back, item, listing and retry callbacks. Readers call the public fields directly, so
 * anything reading the other five after the second constructor must allow for null.
 */
package app.spirit.ui.screens.profile;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The ways out of the Profile page, gathered in one place.
 */
public final class ProfilePageActions {

    /** Return to the previous screen. */
    public final Function0<Unit> onBack;
    /** Reload the profile. */
    public final Function0<Unit> onRetry;
    /** Open an item's detail page. */
    public final Function1<? super String, Unit> onOpenItem;
    /** Edit profile. */
    public final Function0<Unit> onEdit;
    /** Open one service listing. */
    public final Function1<? super String, Unit> onOpenListing;
    /** Open the profile photo screen. */
    public final Function0<Unit> onAvatar;
    /** Add a photo. */
    public final Function0<Unit> onAddPhoto;
    /** Add a video. */
    public final Function0<Unit> onAddVideo;
    /** Open the Shop manager. */
    public final Function0<Unit> onManageShop;

    public ProfilePageActions(Function0<Unit> onBack, Function0<Unit> onRetry,
            Function1<? super String, Unit> onOpenItem, Function0<Unit> onEdit,
            Function1<? super String, Unit> onOpenListing,
            Function0<Unit> onAvatar, Function0<Unit> onAddPhoto, Function0<Unit> onAddVideo,
            Function0<Unit> onManageShop) {
        // Every check runs before the first assignment, so a null argument fails the whole build
        // with a NullPointerException naming that parameter, and no partly filled object escapes.
        if (onBack == null) throw new NullPointerException("onBack");
        if (onRetry == null) throw new NullPointerException("onRetry");
        if (onOpenItem == null) throw new NullPointerException("onOpenItem");
        if (onEdit == null) throw new NullPointerException("onEdit");
        if (onOpenListing == null) throw new NullPointerException("onOpenListing");
        if (onAvatar == null) throw new NullPointerException("onAvatar");
        if (onAddPhoto == null) throw new NullPointerException("onAddPhoto");
        if (onAddVideo == null) throw new NullPointerException("onAddVideo");
        if (onManageShop == null) throw new NullPointerException("onManageShop");
        this.onBack = onBack;
        this.onRetry = onRetry;
        this.onOpenItem = onOpenItem;
        this.onEdit = onEdit;
        this.onOpenListing = onOpenListing;
        this.onAvatar = onAvatar;
        this.onAddPhoto = onAddPhoto;
        this.onAddVideo = onAddVideo;
        this.onManageShop = onManageShop;
    }

    /** Only the first four actions are required here; the rest may be null. */
    public ProfilePageActions(Function0<Unit> onBack, Function1<? super String, Unit> onOpenItem,
            Function1<? super String, Unit> onOpenListing, Function0<Unit> onRetry,
            Function0<Unit> onEdit, Function0<Unit> onAvatar, Function0<Unit> onAddPhoto,
            Function0<Unit> onAddVideo, Function0<Unit> onManageShop) {
        // The argument order differs from the first constructor: item and listing come second and
        // third and retry fourth. Moving a call site from one constructor to the other needs the
        // arguments reordered, and same-typed Function0 arguments would still compile in the wrong
        // slots.
        if (onBack == null) throw new NullPointerException("onBack");
        if (onOpenItem == null) throw new NullPointerException("onOpenItem");
        if (onOpenListing == null) throw new NullPointerException("onOpenListing");
        if (onRetry == null) throw new NullPointerException("onRetry");
        this.onBack = onBack;
        this.onOpenItem = onOpenItem;
        this.onOpenListing = onOpenListing;
        this.onRetry = onRetry;
        // From here on, whatever the caller passes, null included, is stored as is.
        this.onEdit = onEdit;
        this.onAvatar = onAvatar;
        this.onAddPhoto = onAddPhoto;
        this.onAddVideo = onAddVideo;
        this.onManageShop = onManageShop;
    }
}
