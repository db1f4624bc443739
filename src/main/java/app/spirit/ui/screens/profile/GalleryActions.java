/*
 * Holds the six callbacks the gallery screen calls: back, filter, open an item, add, dismiss the
 * notice, and visibility. Three constructors fill the same final fields. One takes all six in
 * order, a shorter one delegates to it with built-in handlers for add and dismiss, and the third
 * takes the same six values with the one-argument functions first.
 */
package app.spirit.ui.screens.profile;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Actions the Gallery needs. */
public final class GalleryActions {
    public final Function0 onBack;
    public final Function1 onFilter;
    public final Function1 onOpen;
    public final Function0 onAdd;
    public final Function0 onDismissNotice;
    public final Function1 onVisible;

    public GalleryActions(
            Function0 onBack,
            Function1 onFilter,
            Function1 onOpen,
            Function0 onAdd,
            Function0 onDismissNotice,
            Function1 onVisible) {
        this.onBack = onBack;
        this.onFilter = onFilter;
        this.onOpen = onOpen;
        this.onAdd = onAdd;
        this.onDismissNotice = onDismissNotice;
        this.onVisible = onVisible;
    }

    /** Uses default handlers for Add and for dismissing the notice. */
    public GalleryActions(
            Function0 onBack,
            Function1 onFilter,
            Function1 onOpen,
            Function1 onVisible) {
        // The two default handlers do nothing.
        this(onBack, onFilter, onOpen, () -> Unit.INSTANCE, () -> Unit.INSTANCE, onVisible);
    }

    /**
     * Gives the same result as the first constructor, only in another argument order; swapping two
     * arguments of the same type still compiles but swaps handlers, for example onAdd and
     * onDismissNotice, which are both Function0.
     */
    public GalleryActions(
            Function1 onFilter,
            Function1 onOpen,
            Function1 onVisible,
            Function0 onBack,
            Function0 onAdd,
            Function0 onDismissNotice) {
        this.onFilter = onFilter;
        this.onOpen = onOpen;
        this.onVisible = onVisible;
        this.onBack = onBack;
        this.onAdd = onAdd;
        this.onDismissNotice = onDismissNotice;
    }
}
