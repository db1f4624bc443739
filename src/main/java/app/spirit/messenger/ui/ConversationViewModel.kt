/*
 * Builds and holds the screen state for one conversation. reload pulls the conversation from the
 * messenger, drops expired messages, updates the Privacy Mode bookkeeping and send capabilities,
 * then render turns each ChatMessage into a MessageUi, hiding locked or private content and
 * summarising protected media and attachments. Mutable fields such as revealedId, knownIncoming,
 * privacyActive, messages and spiritStatus are shared: render reads whatever the latest reload
 * stored, so reload must run before render sees current data. reload runs at start and whenever
 * the Spirit driver's revealed flag changes, and going to the background hides any revealed
 * message.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.AppVisibility
import app.spirit.messenger.data.AttachmentContent
import app.spirit.messenger.data.AttachmentDraft
import app.spirit.messenger.data.ChatMessage
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.ProtectedStatus
import app.spirit.messenger.data.SpiritModeStatus
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.canSendProtectedV2
import app.spirit.messenger.data.sendProtected
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.ui.screens.profile.TrimUi
import app.spirit.messenger.data.spiritModeStatus
import app.spirit.messenger.spiritmode.SpiritChatDriver
import app.spirit.messenger.variant.ChatVideoMessagesSource
import app.spirit.messenger.variant.prepare
import androidx.compose.ui.node.NodeChain
import app.spirit.ui.screens.conversation.AttachmentKindUi
import app.spirit.ui.screens.conversation.AttachmentUi
import app.spirit.ui.screens.conversation.ChatPinUi
import app.spirit.ui.screens.conversation.ConversationUiState
import app.spirit.ui.screens.conversation.MessageUi
import app.spirit.ui.screens.conversation.PrivacyRequestUi
import app.spirit.ui.screens.conversation.ProtectedCardUi
import app.spirit.ui.screens.conversation.QuoteUi
import app.spirit.ui.screens.conversation.VideoSendUi
import app.spirit.ui.screens.conversation.duration
import app.spirit.ui.screens.spiritmode.RemovedReason
import app.spirit.ui.screens.spiritmode.SpiritChatUi
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null optional dependency switches its feature off: a null spirit leaves spiritStatus null, so
 * no Spirit UI is built. A null protectedV2 keeps canProtectV2 false, a null contacts makes
 * canBlock false, and a null chatLock makes hasChatLock false.
 */
class ConversationViewModel(
    internal val contactId: String,
    internal val chats: Messenger,
    private val attachmentsAvailable: Boolean,
    internal val chatLock: NodeChain?,
    internal val spirit: Messenger?,
    spiritDriverFactory: ((CoroutineScope) -> SpiritChatDriver)?,
    private val protectedV2: Messenger?,
    private val contacts: Messenger?,
) : ViewModel() {

    /** Protected Media v2 sender readiness, refreshed with the conversation. */
    internal var canProtectV2: Boolean = false
    /**
     * Mirrors privacyMode.historyRequestOpen as of the last reload of an unlocked conversation.
     */
    private var historyRequestOpen: Boolean = false

    /** The incoming message ids seen by the previous reload; a new one re-locks Privacy Mode. */
    private var knownIncoming: Set<String>? = null

    /** True once this ViewModel opened the chat lock, so clearing the session on exit is ours to do. */
    internal var openedLockHere: Boolean = false
    /**
     * Content held for saving. onCloseViewer wipes it unless a save confirmation is showing, and
     * onVideoClosed skips wiping player content that is this same object.
     */
    internal var pendingSave: AttachmentContent? = null
    /**
     * Set from the last unlocked reload. While it is true, render conceals every non-note message
     * except the one whose id is revealedId.
     */
    internal var privacyActive: Boolean = false
    internal var protectedDraft: AttachmentDraft? = null
    internal var replyToId: String? = null
    /**
     * The one message shown in the clear while Privacy Mode is on. It is cleared by onHidden, by a
     * locked-closed reload, by a reload that fails keepRevealed, and by onCleared.
     */
    internal var revealedId: String? = null
    /**
     * Null when spirit is null or its spiritStatus call failed. When protects is true,
     * spiritLocked and render hide all messages until the driver reports them revealed.
     */
    internal var spiritStatus: SpiritModeStatus? = null
    /**
     * Set by prepareVideo from the prepared video.
     */
    internal var videoDraft: AttachmentDraft? = null
    /**
     * Set by onVideoChosen and discarded in onCleared.
     */
    internal var videoSource: ChatVideoMessagesSource? = null

    /**
     * Used by reload to filter out expired messages.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }
    /**
     * Formats a message time in the short time style of the default locale.
     */
    private val time: (Long) -> String = { at -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at)) }
    /**
     * Draft building and video preparation run here, off the caller's thread.
     */
    internal val work: CoroutineDispatcher = Dispatchers.Default
    internal val visibility: Flow<Boolean> = AppVisibility.state

    internal val scope: CoroutineScope = viewModelScope

    val blocked = MutableStateFlow(false)

    /**
     * Starts empty, with attachmentsAvailable passed through. The first reload fills in the name,
     * messages and flags.
     */
    val state = MutableStateFlow(
        ConversationUiState(
            "", false, true, emptyList(), "", null, null, null, null, false, null, null, false, null,
            attachmentsAvailable, null, false, null, null, false, false, null, false, null, false, null,
            false, false, false, null, null, null, false, false,
        )
    )

    /**
     * Built once on viewModelScope, so the driver's coroutines end when this ViewModel is cleared.
     * Kotlin initialises properties in declaration order, so this must stay above the init block,
     * or the block would see null.
     */
    val spiritDriver: SpiritChatDriver? = spiritDriverFactory?.invoke(scope)

    /**
     * Receives the message of a UserFacingException thrown while sending an attachment.
     */
    val error = MutableStateFlow<String?>(null)

    /* One-shot UI events, held as state until the host consumes and resets them. */
    val playRequest = MutableStateFlow<Pair<String, ByteArray>?>(null)
    val saveRequest = MutableStateFlow<AttachmentContent?>(null)

    /**
     * The unexpired messages from the last unlocked reload. render passes them to
     * OrderRules.reopenable whatever list render itself was given.
     */
    internal var messages: List<ChatMessage> = emptyList()
    private var username: String = ""
    /**
     * Privacy Mode grants from the last reload, used only for the needsPermission check in render.
     */
    private var grants: Set<String> = emptySet()

    val protectedViewer = MutableStateFlow<Any?>(null)
    val videoTrim = MutableStateFlow<Any?>(null)

    /** Decrypted content for the video player; wiped when the player closes. */
    val videoPlayer = MutableStateFlow<VideoPlayUi?>(null)

    /**
     * The first reload fills the state. After that, the app going to the background hides any
     * revealed message.
     */
    init {
        scope.launch { reload() }
        scope.launch { visibility.collect { visible -> if (!visible) onHidden() } }
        // The first collector refreshes only the Spirit block on each driver update. The second
        // reloads only when revealed flips, because revealed decides through spiritLocked whether
        // render shows anything.
        spiritDriver?.let { driver ->
            scope.launch { driver.view.collect { state.update { it.copy(spirit = spiritUi()) } } }
            scope.launch { driver.view.map { it?.revealed }.distinctUntilChanged().collect { reload() } }
        }
    }

    val canBlock: Boolean get() = contacts != null

    val hasChatLock: Boolean get() = chatLock != null

    /**
     * A null driver or a null view counts as not revealed, so a protecting status stays locked
     * until revealed is exactly true.
     */
    val spiritLocked: Boolean get() {
        val s = spiritStatus ?: return false
        if (!s.protects) return false
        return spiritDriver?.view?.value?.revealed != true
    }

    fun onAttachDismissed() {
        state.update { it.copy(attachMenuOpen = false) }
    }

    /**
     * Wipes every decrypted buffer still held: the video player content, the pending save, and the
     * audio bytes, which are zero-filled. It clears the chat lock session only when openedLockHere
     * is true.
     */
    public override fun onCleared() {
        revealedId = null
        videoSource?.discard()
        videoPlayer.value?.content?.wipe()
        pendingSave?.wipe()
        playRequest.value?.second?.fill(0)
        if (openedLockHere) chatLock?.innerCoordinator?.clear()
    }

    /**
     * Pending content is wiped only if a viewer was open and no save confirmation is in progress;
     * the reference is dropped either way.
     */
    fun onCloseViewer() {
        if (state.value.viewer != null && !state.value.confirmingSave) {
            pendingSave?.wipe()
        }
        pendingSave = null
        state.update { it.copy(viewer = null) }
    }

    /**
     * Re-renders with a null playingId, so hiding also clears the playing mark on every message.
     */
    fun onHidden() {
        if (revealedId != null) {
            revealedId = null
            state.update { it.copy(messages = render(null, messages)) }
        }
    }

    fun onMoreAccessDismissed() {
        state.update { it.copy(confirmingMoreAccess = false) }
    }

    fun onOptionsDismissed() {
        state.update { it.copy(optionsFor = null) }
    }

    fun onProtectedCancel() {
        protectedDraft = null
        state.update { it.copy(protectedSend = null, protectedSendV2 = null) }
    }

    fun onRecordingStopped() {
        state.update { it.copy(recordingSeconds = null) }
    }

    /**
     * open runs in viewModelScope, and its result is kept so that onCleared can discard it.
     */
    fun onVideoChosen(open: suspend () -> ChatVideoMessagesSource?) {
        state.update { it.copy(attachMenuOpen = false, working = "Preparing video\u2026") }
        scope.launch {
            val source = open()
            videoSource = source
            state.update { it.copy(working = null) }
            // The trimmer opens at the start, its first frame loading behind it.
            if (source == null) error.value = "That video can't be read on this phone."
            else {
                videoTrim.value = TrimUi(source.durationMs, 0L, null, note = "Chat videos can be up to 30 seconds. Drag to choose where they start.")
                onVideoTrimStart(0L)
            }
        }
    }

    /**
     * Sends the protected draft with the options of the open send panel: v2 under a version-2
     * policy through [protectedV2] (plainly when its protection is off), v1 as a protected photo.
     */
    fun onProtectedSend() {
        val draft = protectedDraft ?: return
        val v1 = state.value.protectedSend
        val v2 = state.value.protectedSendV2
        onProtectedCancel()
        if (v2 != null && !v2.`protected`) return sendAttachment { draft }
        state.update { it.copy(working = "Encrypting\u2026") }
        scope.launch {
            try {
                if (v2 != null) {
                    val policy = ProtectedMediaPolicy(v2.download, v2.viewers, v2.views, v2.seconds, ProtectedMediaPolicy.Absence.Conceal, true, false, 2)
                    protectedV2?.sendProtectedMedia(contactId, draft, policy)
                } else if (v1 != null) {
                    val absence = if (v1.strict) ProtectedMediaPolicy.Absence.End else ProtectedMediaPolicy.Absence.Conceal
                    sendProtected(draft, ProtectedMediaPolicy(v1.download, v1.viewers, v1.views, v1.seconds, absence, v1.deleteAfterFinal, v1.strict, 1))
                }
            } catch (e: UserFacingException) {
                error.value = e.message
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "The attachment couldn't be sent."
            }
            state.update { it.copy(working = null) }
            reload()
        }
    }

    /**
     * The identity check (!==) leaves alone a buffer that pendingSave still owns, so content
     * waiting to be saved isn't wiped by closing the player.
     */
    fun onVideoClosed() {
        val content = videoPlayer.value?.content
        if (content != null && content !== pendingSave) {
            content.wipe()
        }
        videoPlayer.value = null
    }

    /**
     * prepare runs on the work dispatcher, and the finally block discards the source even when
     * prepare throws. The exception then reaches the caller. A video with no sound sets the second
     * VideoSendUi argument to true.
     */
    suspend fun prepareVideo(source: ChatVideoMessagesSource, limit: Long) {
        state.update { it.copy(working = "Preparing video\u2026 this can take a minute on some phones.") }
        try {
            val video: PreparedVideo = withContext(work) { source.prepare(limit) }
            videoDraft = video.draft
            state.update {
                it.copy(videoSend = VideoSendUi(duration(video.draft.durationMs), !video.hasSound))
            }
        } finally {
            source.discard()
            state.update { it.copy(working = null) }
        }
    }

    /**
     * An unknown contact returns without changing any state.
     */
    suspend fun reload() {
        val conversation = chats.conversation(contactId) ?: return
        // A conversation locked shut shows no messages. It keeps any existing pin prompt or
        // creates a fresh one.
        if (conversation.lockedClosed) {
            revealedId = null
            messages = emptyList()
            state.update {
                it.copy(
                    username = conversation.username,
                    verified = conversation.verified,
                    established = conversation.established,
                    messages = emptyList(),
                    chatPin = it.chatPin ?: ChatPinUi(),
                    chatLocked = true,
                )
            }
            return
        }
        val now = clock()
        // The comparison is strict, so a message whose expiresAt equals now is already dropped.
        val live = conversation.messages.filter { it.expiresAt > now }
        messages = live
        username = conversation.username
        // Captured before privacyActive is overwritten, so that a change of mode can be detected
        // below.
        val wasPrivate = privacyActive
        val privacyMode = conversation.privacyMode
        privacyActive = privacyMode.active
        grants = privacyMode.grants
        historyRequestOpen = privacyMode.historyRequestOpen

        // Notes and outgoing messages are excluded, so only messages from the contact can re-lock
        // Privacy Mode.
        val incoming = live.filter { !it.outgoing && !it.note }.map { it.id }.toSet()
        val known = knownIncoming
        // A revealed message stays open only while Privacy Mode holds and no new incoming message arrived.
        val keepRevealed = privacyActive && wasPrivate == privacyActive &&
            (known == null || (incoming - known).isEmpty()) &&
            live.any { it.id == revealedId }
        // Example: known is {a, b} and this reload sees {a, b, c}. Then c is new, so the revealed
        // message closes. On the first reload known is null and nothing counts as new. A switch of
        // Privacy Mode on or off also closes it.
        if (!keepRevealed) revealedId = null
        // Updated after the comparison, so each new incoming id triggers a re-lock only once.
        knownIncoming = incoming

        // The player closes when its message has expired or been removed, or when Privacy Mode is
        // on and that message is no longer the revealed one.
        videoPlayer.value?.let { player ->
            val messageId = player.messageId
            if (live.none { it.id == messageId } || (privacyActive && revealedId != messageId)) {
                onVideoClosed()
            }
        }

        // Read from the previous state before the new render, so the playing mark survives the
        // reload.
        val playingId = state.value.messages.firstOrNull { it.playing }?.id

        // A UserFacingException counts as unavailable; any other exception propagates out of
        // reload.
        val canProtect = if (attachmentsAvailable && conversation.established) {
            try {
                chats.canSendProtected(contactId)
            } catch (e: UserFacingException) {
                false
            }
        } else false

        val canSendVideo = if (attachmentsAvailable && conversation.established) {
            try {
                chats.canSendVideo(contactId)
            } catch (e: UserFacingException) {
                false
            }
        } else false

        // runCatching turns any failure into null, which hides the Spirit UI.
        spiritStatus = spirit?.let { runCatching { it.spiritModeStatus(contactId) }.getOrNull() }

        canProtectV2 = if (!attachmentsAvailable || !conversation.established) {
            false
        } else {
            // A failure counts as false. canProtect below is true when either the legacy path or
            // the v2 path can send.
            protectedV2?.let { runCatching { it.canSendProtectedV2(contactId) }.getOrDefault(false) } ?: false
        }

        // A null chatPin clears any pin prompt left by a locked reload.
        state.update {
            it.copy(
                username = conversation.username,
                verified = conversation.verified,
                established = conversation.established,
                messages = render(playingId, live),
                privacyModeOn = privacyActive,
                privacyRequest = privacyMode.theirRequestOn?.let { on -> PrivacyRequestUi(on) },
                privacyWaiting = if (privacyMode.waitingForThem) PrivacyRequestUi(privacyMode.myRequestOn) else null,
                historyRequest = privacyMode.theirHistoryRequest,
                chatPin = null,
                chatLocked = conversation.locked,
                photo = ProfilePhotos.of(conversation.photo),
                protectedAvailable = canProtect || canProtectV2,
                videoAvailable = canSendVideo,
                callAvailable = conversation.established && app.spirit.messenger.calls.Calls.coordinator != null,
                spirit = spiritUi(),
                protectedVideoAllowed = canProtectV2,
            )
        }

        // Messages are marked displayed only when Privacy Mode is off, Spirit isn't protecting,
        // and some unread message has no protected media. The check runs over all messages,
        // expired ones included.
        if (!privacyActive) {
            if (spiritStatus?.protects == true) return
            if (conversation.messages.any { it.unread && it.protectedMedia == null }) {
                chats.markDisplayed(contactId)
            }
        }
    }

    /**
     * The cases are checked in order. Spirit lock hides everything. A locked, undeleted non-note
     * becomes a locked stub. Privacy Mode conceals everything but the revealed message. All other
     * messages render in full.
     */
    fun render(playingId: String?, list: List<ChatMessage>): List<MessageUi> {
        if (spiritLocked) return emptyList()
        return list.map { message ->
            val id = message.id
            val note = message.note
            if (message.locked && !message.deleted && !note) {
                MessageUi(
                    id = id,
                    text = "",
                    outgoing = message.outgoing,
                    time = time(message.at),
                    canDeleteForBoth = message.canDeleteForBoth,
                    canDeleteLocally = message.canDeleteLocally,
                    deleted = message.deleted,
                    concealed = true,
                    locked = true,
                )
            } else if (privacyActive && !note && id != revealedId) {
                // needsPermission is true when OrderRules.reopenable refuses this message given
                // the stored messages and grants.
                MessageUi(
                    id = message.id,
                    text = "",
                    outgoing = message.outgoing,
                    time = time(message.at),
                    canDeleteForBoth = message.canDeleteForBoth,
                    canDeleteLocally = message.canDeleteLocally,
                    deleted = message.deleted,
                    concealed = true,
                    needsPermission = !OrderRules.reopenable(message, messages, grants),
                )
            } else {
                // Shadows the field; it names the other party in quotes of their messages.
                val username = this.username
                // SendState entries in declaration order.
                val status = when (message.sendState?.ordinal) {
                    null -> null
                    0 -> "Sending"
                    1 -> "Sent"
                    2 -> "Delivered"
                    3 -> "Read"
                    else -> throw NoWhenBranchMatchedException()
                }

                val quote = message.replyTo?.let { reply ->
                    val author = if (reply.outgoing) "You" else "@$username"
                    // Empty text is treated like missing text, so the quote falls back to a type
                    // label. A missing type means the quoted message is gone.
                    val text = reply.text?.takeIf { it.isNotEmpty() } ?: when (reply.type?.ordinal) {
                        null -> "Original message deleted"
                        0 -> "Photo"
                        1 -> "Voice message"
                        2 -> "File"
                        3 -> "Video"
                        else -> throw NoWhenBranchMatchedException()
                    }
                    QuoteUi(author, text)
                }

                val protectedCard = message.protectedMedia?.let { media ->
                    val viewers = media.viewers
                    val outgoing = message.outgoing
                    val breachReason = media.breachReason
                    val mediaStatus = media.status
                    val policyVersion = media.policyVersion
                    // For example, viewers = 3 gives "3 viewers allowed". Exactly 1 gives a
                    // personal wording that depends on the direction.
                    val audience = if (viewers == 1) {
                        if (outgoing) "Only them" else "Only you"
                    } else {
                        "$viewers viewers allowed"
                    }
                    val views = media.views
                    // A count of 0 means views are unlimited until expiry; 1 means view once.
                    val allowance = when (views) {
                        0 -> "until it expires"
                        1 -> "view once"
                        else -> "$views views"
                    }
                    val video = media.video
                    val title = if (video) "Protected Video" else "Protected Photo"
                    val length = if (video) "video length" else "${media.photoSeconds} second view"
                    // For example, an incoming photo with viewers 1, photoSeconds 5 and views 1
                    // gives "Only you · 5 second view · view once".
                    val summary = "$audience \u00b7 $length \u00b7 $allowance"
                    if (outgoing) {
                        // The sender sees a breach note under policy 2 or later. A
                        // recipient-unavailable note is shown only when there is no breach.
                        if (policyVersion >= 2) {
                            if (mediaStatus == ProtectedStatus.Breach) {
                                // A null reason gives the generic removal note rather than a
                                // specific cause.
                                val reason = when (breachReason?.ordinal) {
                                    null -> null
                                    0 -> RemovedReason.ExtraViewer
                                    1 -> RemovedReason.Interrupted
                                    2 -> RemovedReason.Device
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                val breachNote = when (reason) {
                                    null -> "The recipient's protected copy was removed."
                                    RemovedReason.Interrupted ->
                                        "Protected viewing was interrupted repeatedly, so the recipient's protected copy was removed."
                                    RemovedReason.ExtraViewer ->
                                        "More viewers were detected than you allowed, so the recipient's protected copy was removed."
                                    RemovedReason.Device ->
                                        "A possible recording device was detected while your protected media was being viewed, so the recipient's protected copy was removed."
                                }
                                ProtectedCardUi(title, summary, "Sent protected", false, breachNote, "Spirit protected your media")
                            } else if (media.recipientUnavailable) {
                                ProtectedCardUi(
                                    title, summary, "Sent protected", false,
                                    "This protected media couldn't be opened on the recipient's phone.",
                                )
                            } else {
                                ProtectedCardUi(title, summary, "Sent protected", false)
                            }
                        } else {
                            // Older policies only report breaches, worded by whether a single
                            // viewer was allowed.
                            val breachNote = if (mediaStatus == ProtectedStatus.Breach) {
                                if (viewers == 1) {
                                    "Spirit protected this media because another viewer appeared to be present."
                                } else {
                                    "Spirit protected your media. More viewers were detected than you allowed, so the recipient's protected copy was removed."
                                }
                            } else null
                            ProtectedCardUi(title, summary, "Sent protected", false, breachNote)
                        }
                    } else {
                        // ProtectedStatus entries in declaration order.
                        when (mediaStatus.ordinal) {
                            // Only this status makes the card tappable, which is the fourth
                            // argument, true.
                            0 -> ProtectedCardUi(
                                title, summary,
                                if (policyVersion >= 2) "Tap to verify and view privately" else "Tap to view privately",
                                true,
                            )
                            1 -> ProtectedCardUi(title, summary, "Viewed", false)
                            2 -> ProtectedCardUi(title, summary, "No longer available", false)
                            3 -> if (policyVersion < 2) {
                                ProtectedCardUi(
                                    "Protected media removed", summary,
                                    "More viewers were detected than the sender allowed.", false,
                                )
                            } else {
                                val reason = when (breachReason?.ordinal) {
                                    // Unlike the sender branch, a null reason on the recipient
                                    // side is shown as ExtraViewer.
                                    null, 0 -> RemovedReason.ExtraViewer
                                    1 -> RemovedReason.Interrupted
                                    2 -> RemovedReason.Device
                                    else -> throw NoWhenBranchMatchedException()
                                }
                                // Only interruption is worded as a removal; the other causes are
                                // presented as protection activating.
                                val heading = if (reason == RemovedReason.Interrupted) {
                                    "Protected media removed"
                                } else {
                                    "Privacy protection activated"
                                }
                                val detail = when (reason) {
                                    RemovedReason.Interrupted -> "Viewing was interrupted repeatedly."
                                    RemovedReason.ExtraViewer ->
                                        "More viewers were detected than the sender allowed. This protected media has been removed."
                                    RemovedReason.Device ->
                                        "A possible recording device was detected. This protected media has been removed."
                                }
                                ProtectedCardUi(heading, summary, detail, false)
                            }
                            4 -> ProtectedCardUi(
                                title, "This protected message can't be opened.", "Update Spirit to open it", false,
                            )
                            else -> throw NoWhenBranchMatchedException()
                        }
                    }
                }

                val attachmentUi = message.attachment?.let { attachment ->
                    val type = attachment.type
                    // AttachmentType entries in declaration order.
                    val kind = when (type.ordinal) {
                        0 -> AttachmentKindUi.Photo
                        1 -> AttachmentKindUi.Voice
                        2 -> AttachmentKindUi.File
                        3 -> AttachmentKindUi.Video
                        else -> throw NoWhenBranchMatchedException()
                    }
                    val durationMs = attachment.durationMs
                    val label = when (type.ordinal) {
                        0 -> "Photo"
                        1 -> "Voice message \u00b7 ".plus(duration(durationMs))
                        2 -> {
                            val name = attachment.name ?: "File"
                            val size = attachment.size
                            // Sizes under 1 MiB round up to whole KB. For example, 1500 bytes
                            // gives (1500 + 1023) / 1024 = 2 KB, and 0 bytes gives 0 KB.
                            val sizeText = if (size < 1048576L) {
                                "${(size + 1023L) / 1024L} KB"
                            } else {
                                // Locale.ROOT keeps the decimal point as "."; for example, 2621440
                                // bytes gives "2.5 MB".
                                String.format(Locale.ROOT, "%.1f MB", size / 1048576.0)
                            }
                            "$name \u00b7 $sizeText"
                        }
                        3 -> "Video \u00b7 ".plus(duration(durationMs))
                        else -> throw NoWhenBranchMatchedException()
                    }
                    val width = attachment.width
                    val height = attachment.height
                    // For example, 1920×1080 gives about 1.78. A zero or negative dimension falls
                    // back to a square 1.0.
                    val aspect = if (width > 0 && height > 0) width.toFloat() / height else 1.0f
                    AttachmentUi(kind, label, attachment.thumbnail, aspect, attachment.ready, attachment.failed)
                }

                MessageUi(
                    id = message.id,
                    text = message.text,
                    outgoing = message.outgoing,
                    time = time(message.at),
                    status = status,
                    note = message.note,
                    canReply = message.canReply,
                    canDeleteForBoth = message.canDeleteForBoth,
                    canDeleteLocally = message.canDeleteLocally,
                    deleted = message.deleted,
                    quote = quote,
                    attachment = attachmentUi,
                    playing = id == playingId,
                    protectedCard = protectedCard,
                )
            }
        }
    }

    /**
     * The reply target is captured when the call is made. The draft is built on the work
     * dispatcher. A failure is reported through error, and the status is then cleared whether or
     * not the send succeeded.
     */
    fun sendAttachment(draft: () -> AttachmentDraft) {
        val replyTo = replyToId
        state.update { it.copy(attachMenuOpen = false, working = "Encrypting\u2026") }
        scope.launch {
            try {
                chats.sendAttachment(contactId, withContext(work) { draft() }, replyTo)
            } catch (e: UserFacingException) {
                error.value = e.message
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "The attachment couldn't be sent."
            }
            state.update { it.copy(working = null) }
        }
    }

    /**
     * Marks at most one message as playing; a null id clears the mark from all of them.
     */
    fun setPlaying(id: String?) {
        state.update { current ->
            current.copy(messages = current.messages.map { ui -> ui.copy(playing = ui.id == id) })
        }
    }

    /**
     * When Spirit protects the chat, the full block reflects the driver's current view. Otherwise
     * a block appears only to show the contact's pending request.
     */
    fun spiritUi(): SpiritChatUi? {
        val status = spiritStatus ?: return null
        if (status.protects) {
            val view = spiritDriver?.view?.value
            return SpiritChatUi(
                locked = spiritLocked,
                relocked = view != null && view.relocked,
                on = status.on,
                verifying = view != null && view.verifying,
                message = view?.message,
                theirRequestOn = status.theirRequestOn,
                recoveryNeeded = view != null && view.recoveryRequired,
            )
        }
        // With no protection and no request from the contact, the Spirit block is hidden.
        val theirRequestOn = status.theirRequestOn ?: return null
        return SpiritChatUi(protects = false, locked = false, on = false, theirRequestOn = theirRequestOn)
    }
}
