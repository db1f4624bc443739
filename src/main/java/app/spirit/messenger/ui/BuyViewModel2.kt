/*
 * Collects suspend extension functions that each carry out one asynchronous step for a screen's
 * view model or controller: resuming a purchase, waiting for device security, ticking calls,
 * opening chat locks, starting protected viewing, and handling contact, backup, market, order,
 * request and QR scan actions. Each one calls a data-layer service, then writes the outcome into
 * the owner's state flow or error holder. State changes go through update with copy, so fields
 * that aren't named keep their values. Many end with reload(), so the screen re-reads its data
 * after the action.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.node.NodeChain
import androidx.tracing.Trace
import app.relay.crypto.PinLayer
import app.spirit.messenger.MainActivity
import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.calls.CallInput
import app.spirit.messenger.data.syncOrders
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.ChatPinResult
import app.spirit.messenger.data.FindResult
import app.spirit.messenger.data.GalleryMedia
import app.spirit.identity.GalleryKind
import app.spirit.messenger.data.VideoPrep
import app.spirit.ui.screens.profile.galleryDuration
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.spirit.messenger.data.QrResult
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedViewerController
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.screens.contacts.FindContactUiState
import app.spirit.ui.screens.contacts.FoundContactUi
import app.spirit.ui.screens.conversation.ChatPinUi
import app.spirit.ui.screens.services.DeliverUi
import app.spirit.ui.screens.services.ProblemReportUi
import app.spirit.ui.screens.services.ReviewWriteUi
import app.spirit.ui.screens.wallet.BuyStep
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okio.Options
import app.spirit.messenger.data.activity
import app.spirit.messenger.data.deliver
import app.spirit.messenger.data.markOpened
import app.spirit.messenger.data.purchaseSettings
import app.spirit.messenger.data.recentlyOpened
import app.spirit.messenger.data.submitEvidence
import app.spirit.messenger.ui.WalletViewModelsKt.OPEN

/**
 * Loads the purchase settings, then resumes the newest purchase of the last
 * day that is still open. Failures of either read are ignored.
 */
internal suspend fun BuyViewModel.resume() {
    // Settings are applied apart from the activity read below. A failing settings call leaves the
    // old fee, cap, test mode and channels in state, and resume still goes on.
    runCatching { wallet.purchaseSettings() }
        .onSuccess { settings ->
            state.update {
                it.copy(
                    purchaseFeeBps = settings.purchaseFeeBps,
                    purchaseCap = settings.purchaseCap,
                    testMode = settings.testMode,
                    paymentChannels = settings.paymentChannels,
                )
            }
        }
    // A failing or null activity read ends resume with no step shown and no polling started.
    val activity = runCatching { wallet.activity() }.getOrNull() ?: return
    // Only purchase entries in an OPEN state and at most 86,400,000 ms (24 hours) old count. For
    // example, an entry stamped one hour before clock() qualifies, but one 25 hours old doesn't.
    // Of those left, the largest at wins, so the newest purchase resumes; if none is left, resume
    // returns.
    val open = activity
        .filter { it.kind == "purchase" && it.state in OPEN && clock() - it.at <= 86_400_000L }
        .maxByOrNull { it.at } ?: return
    // The resumed purchase's id and checkout link are stored on the view model before show and
    // startPolling are called.
    purchaseId = open.id
    checkoutUrl = open.checkoutUrl
    // An issuing purchase goes to the Funding step, and every other open state goes to Confirming.
    // The lambda also puts the entry itself into state as activity.
    show(if (open.state == "issuing") BuyStep.Funding else BuyStep.Confirming) { it.copy(activity = open) }
    startPolling()
}

/** Waits until the device is secured, then refreshes the session. */
internal suspend fun MainActivity.refreshWhenSecure(session: AppSession) {
    // Polls deviceSecure every 250 ms, so refresh runs at most about 250 ms after the flag turns
    // true. If it never does, this loops until the coroutine is cancelled.
    while (!deviceSecure.value) delay(250L)
    session.refresh()
}

/** Opens the chat lock with [pin]; without a stored lock there is nothing to open. */
internal suspend fun openChatLock(chain: NodeChain, pin: CharArray): ChatPinResult {
    // A null lock blob returns NoLock at once, before the PIN is used.
    val sealed = chain.outerCoordinator.chatLockBlob() ?: return ChatPinResult.NoLock
    // attempt wraps the unseal of the stored blob with the PIN, and its result is returned as is.
    return chain.attempt { chain.unseal(pin, sealed) }
}

/** Runs queued viewer work in order; each task runs to its end even when the viewer is cancelled. */
internal suspend fun ProtectedV2ViewerController.drainQueue() {
    // Tasks run one after another in queue order, each inside NonCancellable.
    for (task in queue) withContext(NonCancellable) { task() }
}

/** Runs queued viewer work in order; each task runs to its end even when the viewer is cancelled. */
internal suspend fun ProtectedViewerController.drainQueue() {
    // Same drain as the V2 controller: queue order, each task under NonCancellable.
    for (task in queue) withContext(NonCancellable) { task() }
}

/** Unlocks this chat and reloads it; a refusal shows as the screen's error. */
internal suspend fun ConversationViewModel.unlock(lock: NodeChain) {
    try {
        // reload runs only after a successful unlock. A UserFacingException skips it and leaves
        // its message in error.
        lock.unlockChat(contactId)
        reload()
    } catch (e: UserFacingException) {
        error.value = e.message
    }
}

/**
 * Turns backup on with [pin], or starts a new backup when replacing one.
 * The password is wiped afterwards whatever happened.
 */
internal suspend fun EnableBackupViewModel.enable(pin: CharArray) {
    try {
        // replacing picks startNewBackup over enableBackup, and both get the same pin array.
        if (replacing) accounts.startNewBackup(pin) else accounts.enableBackup(pin)
        // done turns true only when the call returned without throwing.
        done.value = true
    } catch (e: UserFacingException) {
        state.update { it.copy(error = e.message) }
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the general catch, so it isn't shown as the generic
        // error.
        throw e
    } catch (e: Exception) {
        state.update { it.copy(error = "Backup couldn't be turned on. Please try again.") }
    } finally {
        // finally runs on success, failure and cancellation alike. So the caller's PIN chars are
        // always zeroed and progress is always cleared.
        pin.fill('\u0000')
        state.update { it.copy(submitting = false) }
    }
}

/** Looks the typed user up; a found person may also get their public profile loaded. */
internal suspend fun FindContactViewModel.search(query: FindContactUiState) {
    val result = try {
        // A blank invite is passed as null. A UserFacingException from find becomes Failed with
        // its message, or an empty string, so the when below handles every outcome.
        contacts.find(query.username, query.invite.takeUnless { it.isBlank() })
    } catch (e: UserFacingException) {
        FindResult.Failed(e.message ?: "")
    }
    when (result) {
        is FindResult.Found -> {
            token = result.token
            state.update {
                it.copy(searching = false, result = FoundContactUi(result.username, result.alreadyContact, false, null))
            }
            val identityKey = result.identityKey
            val profiles = publicProfiles
            // The profile loads only when publicProfiles exists, the result has an identity key,
            // and the person isn't already a contact. The local copies let the nullable values
            // smart-cast.
            if (profiles != null && identityKey != null && !result.alreadyContact) {
                loadPublicProfile(profiles, identityKey, result.username)
            }
        }

        // NotFound and Failed also clear searching, so every branch ends the search flag.
        FindResult.NotFound -> state.update { it.copy(searching = false, notFound = true) }

        is FindResult.Failed -> state.update { it.copy(searching = false, error = result.message) }
    }
}

/** Market detail was opened: record it, then show the refreshed list. */
internal suspend fun ServicesHomeViewModel.opened(id: String) {
    // markOpened finishes before recentlyOpened is read. A thrown error skips the state update.
    market.markOpened(id)
    val recent = market.recentlyOpened()
    state.update { it.copy(recent = recent) }
}

/** Reads one photo, keeps its bytes and adds its thumbnail; a failure shows as the editor's error. */
internal suspend fun ListingEditorViewModel.photo(read: () -> ByteArray) {
    val thumb = try {
        // Both reading and thumbnail decoding run on work, off the caller's context.
        val bytes = withContext(work) { read() }
        // The pair goes into photos only after decoding succeeds. So a decode failure records
        // neither bytes nor thumbnail.
        val decoded = withContext(work) { decodeGalleryThumb(bytes) }
        photos += null to bytes
        decoded
    } catch (e: Exception) {
        // Any exception from reading or decoding becomes the editor's error, and no thumbnail is
        // added.
        state.update { it.copy(error = PinLayer.marketMessage(e)) }
        return
    }
    // A success also clears any earlier error.
    state.update { it.copy(photos = it.photos + thumb, error = null) }
}

/** A picked photo (a null result: nothing picked) read through the context's resolver into the draft. */
internal fun ListingEditorViewModel.onPhotoPicked(context: Context, uri: Any?) {
    if (uri !is Uri) return
    scope.launch { photo { context.contentResolver.openInputStream(uri)!!.use { it.readBytes() } } }
}

/** A picked video, cut to at most 30 seconds, staged as the listing's new clip with its frame and length. */
internal fun ListingEditorViewModel.onVideoPicked(context: Context, uri: Any?) {
    if (uri !is Uri) return
    scope.launch {
        state.update { it.copy(videoBusy = true, error = null) }
        try {
            val media = withContext(Dispatchers.IO) {
                val out = File(File(context.cacheDir, "listing-prep").apply { mkdirs() }, UUID.randomUUID().toString() + ".mp4")
                try {
                    val prepared = VideoPrep.prepareForChat(context, uri, 0L, out)
                    val draft = prepared.draft
                    GalleryMedia(GalleryKind.Video, out.readBytes(), draft.thumbnail, draft.width, draft.height, draft.durationMs, !prepared.hasSound)
                } finally {
                    out.delete()
                }
            }
            newVideo = media
            val frame = media.thumbJpeg?.let { decodeGalleryThumb(it) } as AndroidImageBitmap?
            state.update { it.copy(videoBusy = false, videoThumb = frame, videoLabel = galleryDuration(media.durationMs)) }
        } catch (e: Exception) {
            state.update { it.copy(videoBusy = false, error = PinLayer.marketMessage(e)) }
        }
    }
}

/**
 * Opens the locked chats with [pin]. A wipe clears the list and reports it;
 * any other refusal shows in the PIN prompt.
 */
internal suspend fun LockedChatsViewModel.pinConfirm(pin: String) {
    // The String is copied into a new CharArray for open.
    when (val r = lock.open(pin.toCharArray())) {
        // Ok reloads the list, and only a UserFacingException from reload is shown.
        ChatPinResult.Ok -> try {
            reload()
        } catch (e: UserFacingException) {
            error.value = e.message
        }

        ChatPinResult.Destroyed -> {
            // Destroyed replaces the whole state with an empty list and null, then shows the error
            // text for r.
            state.update { LockedChatsUiState(emptyList(), null) }
            error.value = Options.Companion.chatPinErrorText(r)
        }

        else -> state.update { s ->
            s.copy(pin = ChatPinUi(error = Options.Companion.chatPinErrorText(r)))
        }
    }
}

/** Marks the order opened, then reloads on every change of the orders. */
internal suspend fun OrderDetailViewModel.opened() {
    // A failing markOpened is ignored, so collection still starts.
    runCatching { orders.markOpened(id) }
    // Opening an order or enquiry pulls its chat and the order's state.
    scope.launch { runCatching { orders.syncOrders() } }
    // collect suspends until changes completes, and reload runs once for each emission.
    orders.changes.collect { reload() }
}

/** Delivers the chosen item, closes the delivery sheet and reloads; a failure shows as the order's error. */
internal suspend fun OrderDetailViewModel.deliverSubmit(ui: DeliverUi) {
    try {
        orders.deliver(id, ui.chosen)
    } catch (e: Exception) {
        // A delivery error doesn't stop what follows: the sheet still closes and reload runs.
        state.update { it.copy(error = Trace.orderMessage(e)) }
    }
    state.update { it.copy(deliver = null) }
    reload()
}

/** Posts the review and reloads; a failure shows on the review card. */
internal suspend fun OrderDetailViewModel.reviewPost(ui: ReviewWriteUi) {
    try {
        orders.postReview(id, ui.rating, ui.text)
        // Both paths clear sending on the review card, and ?.copy leaves a null review as null.
        state.update { it.copy(review = it.review?.copy(busy = false, posted = true)) }
    } catch (e: Exception) {
        state.update { it.copy(review = it.review?.copy(busy = false, error = Trace.orderMessage(e))) }
    }
    // reload runs after success or failure.
    reload()
}

/** Files the problem report with the picked files, then wipes their bytes and reloads. */
internal suspend fun OrderDetailViewModel.sendEvidence(ui: ProblemReportUi) {
    try {
        // Both lists are copied with toList, so the clear below doesn't change what was passed.
        orders.submitEvidence(id, ui.statement, pickedFiles.toList(), ui.chosen.toList())
        // The bytes are zeroed and the list emptied only after a successful submit. On failure the
        // files stay picked.
        pickedFiles.forEach { it.bytes.fill(0) }
        pickedFiles.clear()
        state.update { it.copy(problem = it.problem?.copy(busy = false)) }
        // reload sits inside the try, so it runs only on success, and a failing reload also lands
        // in the problem error.
        reload()
    } catch (e: Exception) {
        state.update { it.copy(problem = it.problem?.copy(busy = false, error = Trace.orderMessage(e))) }
    }
}

/** Removes the profile photo; the screen reloads whether or not that worked. */
internal suspend fun ProfilePictureViewModel.remove() {
    // runCatching swallows any failure, so reload always follows.
    runCatching { photos.removeProfilePhoto() }
    reload()
}

/** Runs one request action; its error, if any, shows and the list re-reads either way. */
internal suspend fun RequestsViewModel.act(block: suspend () -> Unit) {
    try {
        block()
        // error is cleared only when block succeeds.
        error.value = null
    } catch (e: UserFacingException) {
        error.value = e
    }
    // busy is cleared and reload runs after success or a UserFacingException. Any other exception
    // skips both.
    state.update { it.copy(busyId = null) }
    reload()
}

/**
 * The result of one scan, dispatched to the right signed act. A rejected or
 * mismatched code is a message and nothing else.
 */
internal suspend fun ScanViewModel.scanned(raised: String) {
    val result = try {
        // contactId is read once into a local. Null means add a contact from the code; otherwise
        // that contact is verified against it.
        val id = contactId
        if (id == null) contacts.addByQr(raised) else contacts.verifyWithQr(raised, id)
    } catch (e: UserFacingException) {
        QrResult.Failed(e.message ?: "Something went wrong. Please try again.")
    }
    // working is cleared before the outcome is handled, for every result.
    state.update { it.copy(busy = false) }
    when (result) {
        is QrResult.RequestSent -> finish(
            "Request sent to @${result.username}. Their keys match this code, " +
                "so they're marked verified.",
            SpiritNoticeTone.Positive,
        )

        is QrResult.Verified -> finish(
            "@${result.username} is verified: their keys match this code.",
            SpiritNoticeTone.Positive,
        )

        // Mismatch finishes with a Caution notice and carries no username.
        QrResult.Mismatch -> finish(
            "Safety number doesn't match. Nothing was added or changed. " +
                "Make sure you scanned the right person's code, in person.",
            SpiritNoticeTone.Caution,
        )

        is QrResult.Invalid -> {
            // Unlike every other result, an Invalid code doesn't finish. The raw code is kept in
            // lastIgnored and the message shows in a Calm tone.
            lastIgnored = raised
            state.update {
                it.copy(message = result.message, tone = SpiritNoticeTone.Calm)
            }
        }

        is QrResult.Failed -> finish(result.message, SpiritNoticeTone.Caution)
    }
}

/** Runs one request action and reloads; a failure shows on both request cards. */
internal suspend fun SpiritRequestViewModel.act(block: suspend () -> Unit) {
    try {
        block()
        // reload runs only when block succeeds.
        reload()
    } catch (e: UserFacingException) {
        // A failure clears busy and sets the same message on whichever of request and received
        // exist, then returns without the update below.
        state.update { page ->
            page.copy(
                request = page.request?.copy(busy = false, error = e.message),
                received = page.received?.copy(busy = false, error = e.message),
            )
        }
        return
    }
    // After success, busy is cleared on both cards.
    state.update { page ->
        page.copy(
            request = page.request?.copy(busy = false),
            received = page.received?.copy(busy = false),
        )
    }
}
