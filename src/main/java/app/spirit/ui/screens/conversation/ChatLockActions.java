/*
 * Bundle of twelve callbacks the chat lock screen fires. No-argument ones cover back, closing the
 * form, submit and the remove dialog. Single-argument ones cover opening a form, each PIN field
 * and the hidden switch. The constructor rejects any null callback and keeps the rest unchanged in
 * final fields.
 */
package app.spirit.ui.screens.conversation;

/** Handlers for the chat lock screen. */
public final class ChatLockActions {
    public final kotlin.jvm.functions.Function0 onBack;

    public final kotlin.jvm.functions.Function1 onOpenForm;

    public final kotlin.jvm.functions.Function0 onCloseForm;

    public final kotlin.jvm.functions.Function1 onOldPin;

    public final kotlin.jvm.functions.Function1 onAppPin;

    public final kotlin.jvm.functions.Function1 onNewPin;

    public final kotlin.jvm.functions.Function1 onConfirmPin;

    public final kotlin.jvm.functions.Function0 onSubmit;

    public final kotlin.jvm.functions.Function1 onHiddenChange;

    public final kotlin.jvm.functions.Function0 onRemoveRequested;

    /**
     * Confirm and dismiss take no value, so the holder of these callbacks must already know what a
     * removal targets, since nothing passes it through them.
     */
    public final kotlin.jvm.functions.Function0 onRemoveConfirmed;

    public final kotlin.jvm.functions.Function0 onRemoveDismissed;

    public ChatLockActions(kotlin.jvm.functions.Function0 onBack, kotlin.jvm.functions.Function1 onOpenForm, kotlin.jvm.functions.Function0 onCloseForm, kotlin.jvm.functions.Function1 onOldPin, kotlin.jvm.functions.Function1 onAppPin, kotlin.jvm.functions.Function1 onNewPin, kotlin.jvm.functions.Function1 onConfirmPin, kotlin.jvm.functions.Function0 onSubmit, kotlin.jvm.functions.Function1 onHiddenChange, kotlin.jvm.functions.Function0 onRemoveRequested, kotlin.jvm.functions.Function0 onRemoveConfirmed, kotlin.jvm.functions.Function0 onRemoveDismissed) {
        // Calling getClass on each argument throws NullPointerException for a null one, and all
        // twelve checks run before any field is set.
        onBack.getClass();
        onOpenForm.getClass();
        onCloseForm.getClass();
        onOldPin.getClass();
        onAppPin.getClass();
        onNewPin.getClass();
        onConfirmPin.getClass();
        onSubmit.getClass();
        onHiddenChange.getClass();
        onRemoveRequested.getClass();
        onRemoveConfirmed.getClass();
        onRemoveDismissed.getClass();
        this.onBack = onBack;
        this.onOpenForm = onOpenForm;
        this.onCloseForm = onCloseForm;
        this.onOldPin = onOldPin;
        this.onAppPin = onAppPin;
        this.onNewPin = onNewPin;
        this.onConfirmPin = onConfirmPin;
        this.onSubmit = onSubmit;
        this.onHiddenChange = onHiddenChange;
        this.onRemoveRequested = onRemoveRequested;
        this.onRemoveConfirmed = onRemoveConfirmed;
        this.onRemoveDismissed = onRemoveDismissed;
    }
}
