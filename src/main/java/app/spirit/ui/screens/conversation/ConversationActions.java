/*
 * Holds every callback the conversation screen fires. They cover drafting and sending, attachments
 * and recording, saving from the viewer, privacy and history replies, chat PINs, protected media,
 * calls, video, verification, locking and blocking. The constructor null-checks most arguments and
 * stores them all in final fields; nothing here invokes them. Single-argument callbacks receive a
 * value from the screen, while no-argument ones rely on state their owner keeps to know their
 * target.
 */
package app.spirit.ui.screens.conversation;

import app.spirit.ui.screens.profile.TrimActions;

public final class ConversationActions {
    /**
     * The Function1 fields are raw, so the argument type is not enforced; the screen and whoever
     * supplies the function must agree on it.
     */
    public final kotlin.jvm.functions.Function1 onDraftChange;

    public final kotlin.jvm.functions.Function0 onSend;

    public final kotlin.jvm.functions.Function0 onBack;

    public final kotlin.jvm.functions.Function0 onOpenContact;

    public final kotlin.jvm.functions.Function1 onMessageOptions;

    public final kotlin.jvm.functions.Function0 onOptionsDismissed;

    public final kotlin.jvm.functions.Function1 onReply;

    public final kotlin.jvm.functions.Function0 onCancelReply;

    /**
     * Two delete requests share one confirm and dismiss pair that take no argument, so the holder
     * has to keep track of which delete was asked for and on what before onDeleteConfirmed runs.
     */
    public final kotlin.jvm.functions.Function1 onDeleteRequested;

    public final kotlin.jvm.functions.Function1 onLocalDeleteRequested;

    public final kotlin.jvm.functions.Function0 onDeleteConfirmed;

    public final kotlin.jvm.functions.Function0 onDeleteDismissed;

    public final kotlin.jvm.functions.Function0 onAttach;

    public final kotlin.jvm.functions.Function0 onAttachDismissed;

    public final kotlin.jvm.functions.Function0 onPickPhoto;

    public final kotlin.jvm.functions.Function0 onTakePhoto;

    public final kotlin.jvm.functions.Function0 onPickFile;

    public final kotlin.jvm.functions.Function0 onRecord;

    public final kotlin.jvm.functions.Function0 onRecordCancel;

    public final kotlin.jvm.functions.Function0 onRecordSend;

    /**
     * onOpenAttachment is the single-argument entry into the viewer; the close and save calls that
     * follow take none.
     */
    public final kotlin.jvm.functions.Function1 onOpenAttachment;

    public final kotlin.jvm.functions.Function0 onCloseViewer;

    /**
     * The save request, confirm and dismiss calls all take no argument, so the item to save is not
     * carried by these calls.
     */
    public final kotlin.jvm.functions.Function0 onSaveRequested;

    public final kotlin.jvm.functions.Function0 onSaveConfirmed;

    public final kotlin.jvm.functions.Function0 onSaveDismissed;

    public final kotlin.jvm.functions.Function1 onPrivacyRespond;

    public final kotlin.jvm.functions.Function0 onPrivacyCancel;

    public final kotlin.jvm.functions.Function1 onReveal;

    public final kotlin.jvm.functions.Function0 onMoreAccessConfirmed;

    public final kotlin.jvm.functions.Function0 onMoreAccessDismissed;

    public final kotlin.jvm.functions.Function1 onHistoryRespond;

    /**
     * The PIN reaches the holder through onChatPinChange, and onChatPinConfirm carries no value,
     * so the confirmed PIN is whatever the holder last recorded.
     */
    public final kotlin.jvm.functions.Function1 onChatPinChange;

    public final kotlin.jvm.functions.Function0 onChatPinConfirm;

    public final kotlin.jvm.functions.Function0 onPickProtectedPhoto;

    public final kotlin.jvm.functions.Function1 onOpenProtected;

    /**
     * TrimActions is a separate bundle of actions from the profile package, kept as one object
     * rather than single functions.
     */
    public final TrimActions protectedSend;

    /**
     * onCall and the four video callbacks take no arguments, so recording and sending video depend
     * on state held by whoever supplies them.
     */
    public final kotlin.jvm.functions.Function0 onCall;

    public final kotlin.jvm.functions.Function0 onPickVideo;

    public final kotlin.jvm.functions.Function0 onRecordVideo;

    public final kotlin.jvm.functions.Function0 onVideoSend;

    public final kotlin.jvm.functions.Function0 onVideoCancel;

    public final kotlin.jvm.functions.Function0 onSpiritVerify;

    public final kotlin.jvm.functions.Function0 onSpiritRequest;

    public final kotlin.jvm.functions.Function0 onOpenPrivacy;

    /**
     * A second TrimActions bundle, kept alongside protectedSend in the same way.
     */
    public final TrimActions protectedSendV2;

    public final kotlin.jvm.functions.Function0 onSpiritRecover;

    public final kotlin.jvm.functions.Function1 onPrivacyRequest;

    public final kotlin.jvm.functions.Function0 onLockChat;

    public final kotlin.jvm.functions.Function0 onUnlockChat;

    public final kotlin.jvm.functions.Function0 onOpenPrivacyPage;

    public final kotlin.jvm.functions.Function0 onBlockRequested;

    /**
     * Block confirm and dismiss take no argument, so the holder must know which contact is being
     * blocked; it is not passed in.
     */
    public final kotlin.jvm.functions.Function0 onBlockConfirmed;

    public final kotlin.jvm.functions.Function0 onBlockDismissed;

    /**
     * Each getClass call throws NullPointerException for a null argument, and every check runs
     * before the first assignment. protectedSend, protectedSendV2, onLockChat, onOpenPrivacyPage
     * and onBlockRequested are stored without that check, so a null there is not rejected at
     * construction.
     */
    public ConversationActions(kotlin.jvm.functions.Function1 onDraftChange, kotlin.jvm.functions.Function0 onSend, kotlin.jvm.functions.Function0 onBack, kotlin.jvm.functions.Function0 onOpenContact, kotlin.jvm.functions.Function1 onMessageOptions, kotlin.jvm.functions.Function0 onOptionsDismissed, kotlin.jvm.functions.Function1 onReply, kotlin.jvm.functions.Function0 onCancelReply, kotlin.jvm.functions.Function1 onDeleteRequested, kotlin.jvm.functions.Function1 onLocalDeleteRequested, kotlin.jvm.functions.Function0 onDeleteConfirmed, kotlin.jvm.functions.Function0 onDeleteDismissed, kotlin.jvm.functions.Function0 onAttach, kotlin.jvm.functions.Function0 onAttachDismissed, kotlin.jvm.functions.Function0 onPickPhoto, kotlin.jvm.functions.Function0 onTakePhoto, kotlin.jvm.functions.Function0 onPickFile, kotlin.jvm.functions.Function0 onRecord, kotlin.jvm.functions.Function0 onRecordCancel, kotlin.jvm.functions.Function0 onRecordSend, kotlin.jvm.functions.Function1 onOpenAttachment, kotlin.jvm.functions.Function0 onCloseViewer, kotlin.jvm.functions.Function0 onSaveRequested, kotlin.jvm.functions.Function0 onSaveConfirmed, kotlin.jvm.functions.Function0 onSaveDismissed, kotlin.jvm.functions.Function1 onPrivacyRespond, kotlin.jvm.functions.Function0 onPrivacyCancel, kotlin.jvm.functions.Function1 onReveal, kotlin.jvm.functions.Function0 onMoreAccessConfirmed, kotlin.jvm.functions.Function0 onMoreAccessDismissed, kotlin.jvm.functions.Function1 onHistoryRespond, kotlin.jvm.functions.Function1 onChatPinChange, kotlin.jvm.functions.Function0 onChatPinConfirm, kotlin.jvm.functions.Function0 onPickProtectedPhoto, kotlin.jvm.functions.Function1 onOpenProtected, TrimActions protectedSend, kotlin.jvm.functions.Function0 onCall, kotlin.jvm.functions.Function0 onPickVideo, kotlin.jvm.functions.Function0 onRecordVideo, kotlin.jvm.functions.Function0 onVideoSend, kotlin.jvm.functions.Function0 onVideoCancel, kotlin.jvm.functions.Function0 onSpiritVerify, kotlin.jvm.functions.Function0 onSpiritRequest, kotlin.jvm.functions.Function0 onOpenPrivacy, TrimActions protectedSendV2, kotlin.jvm.functions.Function0 onSpiritRecover, kotlin.jvm.functions.Function1 onPrivacyRequest, kotlin.jvm.functions.Function0 onLockChat, kotlin.jvm.functions.Function0 onUnlockChat, kotlin.jvm.functions.Function0 onOpenPrivacyPage, kotlin.jvm.functions.Function0 onBlockRequested, kotlin.jvm.functions.Function0 onBlockConfirmed, kotlin.jvm.functions.Function0 onBlockDismissed) {
        onDraftChange.getClass();
        onSend.getClass();
        onBack.getClass();
        onOpenContact.getClass();
        onMessageOptions.getClass();
        onOptionsDismissed.getClass();
        onReply.getClass();
        onCancelReply.getClass();
        onDeleteRequested.getClass();
        onLocalDeleteRequested.getClass();
        onDeleteConfirmed.getClass();
        onDeleteDismissed.getClass();
        onAttach.getClass();
        onAttachDismissed.getClass();
        onPickPhoto.getClass();
        onTakePhoto.getClass();
        onPickFile.getClass();
        onRecord.getClass();
        onRecordCancel.getClass();
        onRecordSend.getClass();
        onOpenAttachment.getClass();
        onCloseViewer.getClass();
        onSaveRequested.getClass();
        onSaveConfirmed.getClass();
        onSaveDismissed.getClass();
        onPrivacyRespond.getClass();
        onPrivacyCancel.getClass();
        onReveal.getClass();
        onMoreAccessConfirmed.getClass();
        onMoreAccessDismissed.getClass();
        onHistoryRespond.getClass();
        onChatPinChange.getClass();
        onChatPinConfirm.getClass();
        onPickProtectedPhoto.getClass();
        onOpenProtected.getClass();
        onCall.getClass();
        onPickVideo.getClass();
        onRecordVideo.getClass();
        onVideoSend.getClass();
        onVideoCancel.getClass();
        onSpiritVerify.getClass();
        onSpiritRequest.getClass();
        onOpenPrivacy.getClass();
        onSpiritRecover.getClass();
        onPrivacyRequest.getClass();
        onUnlockChat.getClass();
        onBlockConfirmed.getClass();
        onBlockDismissed.getClass();
        this.onDraftChange = onDraftChange;
        this.onSend = onSend;
        this.onBack = onBack;
        this.onOpenContact = onOpenContact;
        this.onMessageOptions = onMessageOptions;
        this.onOptionsDismissed = onOptionsDismissed;
        this.onReply = onReply;
        this.onCancelReply = onCancelReply;
        this.onDeleteRequested = onDeleteRequested;
        this.onLocalDeleteRequested = onLocalDeleteRequested;
        this.onDeleteConfirmed = onDeleteConfirmed;
        this.onDeleteDismissed = onDeleteDismissed;
        this.onAttach = onAttach;
        this.onAttachDismissed = onAttachDismissed;
        this.onPickPhoto = onPickPhoto;
        this.onTakePhoto = onTakePhoto;
        this.onPickFile = onPickFile;
        this.onRecord = onRecord;
        this.onRecordCancel = onRecordCancel;
        this.onRecordSend = onRecordSend;
        this.onOpenAttachment = onOpenAttachment;
        this.onCloseViewer = onCloseViewer;
        this.onSaveRequested = onSaveRequested;
        this.onSaveConfirmed = onSaveConfirmed;
        this.onSaveDismissed = onSaveDismissed;
        this.onPrivacyRespond = onPrivacyRespond;
        this.onPrivacyCancel = onPrivacyCancel;
        this.onReveal = onReveal;
        this.onMoreAccessConfirmed = onMoreAccessConfirmed;
        this.onMoreAccessDismissed = onMoreAccessDismissed;
        this.onHistoryRespond = onHistoryRespond;
        this.onChatPinChange = onChatPinChange;
        this.onChatPinConfirm = onChatPinConfirm;
        this.onPickProtectedPhoto = onPickProtectedPhoto;
        this.onOpenProtected = onOpenProtected;
        this.protectedSend = protectedSend;
        this.onCall = onCall;
        this.onPickVideo = onPickVideo;
        this.onRecordVideo = onRecordVideo;
        this.onVideoSend = onVideoSend;
        this.onVideoCancel = onVideoCancel;
        this.onSpiritVerify = onSpiritVerify;
        this.onSpiritRequest = onSpiritRequest;
        this.onOpenPrivacy = onOpenPrivacy;
        this.protectedSendV2 = protectedSendV2;
        this.onSpiritRecover = onSpiritRecover;
        this.onPrivacyRequest = onPrivacyRequest;
        this.onLockChat = onLockChat;
        this.onUnlockChat = onUnlockChat;
        this.onOpenPrivacyPage = onOpenPrivacyPage;
        this.onBlockRequested = onBlockRequested;
        this.onBlockConfirmed = onBlockConfirmed;
        this.onBlockDismissed = onBlockDismissed;
    }
}
