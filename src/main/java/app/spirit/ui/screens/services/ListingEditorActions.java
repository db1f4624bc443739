/*
 * Collects the twenty-two callbacks the listing editor screen raises, from field edits to step
 * navigation. Text fields report each change through a String callback, photo removal and the
 * radius through an Integer, and the in-person and acknowledgement toggles through a Boolean; taps
 * use no-argument callbacks. Only the callbacks are stored, so the owner holds the form state and
 * must keep it between calls such as onTitle and a later onSubmit. The constructor requires every
 * callback.
 */
package app.spirit.ui.screens.services;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** The Listing editor's actions: the header's next, the category chooser, the photo rail,
 *  the place block (in person, area, radius), the price and days fields, and the final steps. */
public final class ListingEditorActions {

    /** Go to the next step. */
    public final Function0<Unit> onNext;
    /** Submit the listing. */
    public final Function0<Unit> onSubmit;
    /** Show the rules. */
    public final Function0<Unit> onRules;
    public final Function0<Unit> onDone;
    public final Function0<Unit> onBack;
    public final Function1<? super String, Unit> onTitle;
    public final Function0<Unit> onChooseCategory;
    /** Category text change. */
    public final Function1<? super String, Unit> onCategory;
    /** Ask for a new category. */
    public final Function0<Unit> onRequestCategory;
    /** Close the category chooser. */
    public final Function0<Unit> onCloseChooser;
    public final Function1<? super String, Unit> onDescription;
    /** Add a video. */
    public final Function0<Unit> onAddVideo;
    /** Remove the video. */
    public final Function0<Unit> onRemoveVideo;
    /** Add a photo. */
    public final Function0<Unit> onAddPhoto;
    /**
     * Takes an Integer and applies no range check here, so the owner must handle any int it
     * receives, negative or out of range included.
     */
    public final Function1<? super Integer, Unit> onRemovePhoto;
    /** In-person toggle. */
    public final Function1<? super Boolean, Unit> onInPerson;
    /**
     * Paired with the next field the way onChooseCategory is paired with onCategory: a tap with no
     * value, then the chosen value as a String.
     */
    public final Function0<Unit> onChooseArea;
    public final Function1<? super String, Unit> onArea;
    /**
     * Also an Integer with no range check here, so any limit on the radius belongs to the owner or
     * to the control that calls it.
     */
    public final Function1<? super Integer, Unit> onRadius;
    /**
     * Price and days arrive as raw String text, not numbers, so parsing them and rejecting bad or
     * empty input is left to the owner.
     */
    public final Function1<? super String, Unit> onPrice;
    public final Function1<? super String, Unit> onDays;
    /** The acknowledgement toggle. */
    public final Function1<? super Boolean, Unit> onAcknowledge;

    /**
     * The parameter order differs from the field order, with onNext through onRemoveVideo last.
     * Many parameters share a type, so positional mistakes compile; callers should follow this
     * signature rather than the field list.
     */
    public ListingEditorActions(Function0<Unit> onBack,
            Function1<? super String, Unit> onTitle,
            Function0<Unit> onChooseCategory,
            Function1<? super String, Unit> onCategory,
            Function0<Unit> onRequestCategory,
            Function0<Unit> onCloseChooser,
            Function1<? super String, Unit> onDescription,
            Function0<Unit> onAddPhoto, Function1<? super Integer, Unit> onRemovePhoto,
            Function1<? super Boolean, Unit> onInPerson, Function0<Unit> onChooseArea,
            Function1<? super String, Unit> onArea, Function1<? super Integer, Unit> onRadius,
            Function1<? super String, Unit> onPrice, Function1<? super String, Unit> onDays,
            Function1<? super Boolean, Unit> onAcknowledge,
            Function0<Unit> onNext, Function0<Unit> onSubmit, Function0<Unit> onRules,
            Function0<Unit> onDone, Function0<Unit> onAddVideo, Function0<Unit> onRemoveVideo) {
        // All twenty-two checks run before any assignment, so a null fails with the parameter's
        // name and no partly built object exists.
        if (onBack == null) throw new NullPointerException("onBack");
        if (onTitle == null) throw new NullPointerException("onTitle");
        if (onChooseCategory == null) throw new NullPointerException("onChooseCategory");
        if (onCategory == null) throw new NullPointerException("onCategory");
        if (onRequestCategory == null) throw new NullPointerException("onRequestCategory");
        if (onCloseChooser == null) throw new NullPointerException("onCloseChooser");
        if (onDescription == null) throw new NullPointerException("onDescription");
        if (onAddPhoto == null) throw new NullPointerException("onAddPhoto");
        if (onRemovePhoto == null) throw new NullPointerException("onRemovePhoto");
        if (onInPerson == null) throw new NullPointerException("onInPerson");
        if (onChooseArea == null) throw new NullPointerException("onChooseArea");
        if (onArea == null) throw new NullPointerException("onArea");
        if (onRadius == null) throw new NullPointerException("onRadius");
        if (onPrice == null) throw new NullPointerException("onPrice");
        if (onDays == null) throw new NullPointerException("onDays");
        if (onAcknowledge == null) throw new NullPointerException("onAcknowledge");
        if (onNext == null) throw new NullPointerException("onNext");
        if (onSubmit == null) throw new NullPointerException("onSubmit");
        if (onRules == null) throw new NullPointerException("onRules");
        if (onDone == null) throw new NullPointerException("onDone");
        if (onAddVideo == null) throw new NullPointerException("onAddVideo");
        if (onRemoveVideo == null) throw new NullPointerException("onRemoveVideo");
        this.onBack = onBack;
        this.onTitle = onTitle;
        this.onChooseCategory = onChooseCategory;
        this.onCategory = onCategory;
        this.onRequestCategory = onRequestCategory;
        this.onCloseChooser = onCloseChooser;
        this.onDescription = onDescription;
        this.onAddPhoto = onAddPhoto;
        this.onRemovePhoto = onRemovePhoto;
        this.onInPerson = onInPerson;
        this.onChooseArea = onChooseArea;
        this.onArea = onArea;
        this.onRadius = onRadius;
        this.onPrice = onPrice;
        this.onDays = onDays;
        this.onAcknowledge = onAcknowledge;
        this.onNext = onNext;
        this.onSubmit = onSubmit;
        this.onRules = onRules;
        this.onDone = onDone;
        this.onAddVideo = onAddVideo;
        this.onRemoveVideo = onRemoveVideo;
    }
}
