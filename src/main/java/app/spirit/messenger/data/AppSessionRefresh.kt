/*
 * Suspend helpers that connect the app session, phone verification, relay mailboxes, the
 * protected viewer and several view models to the components that do the work (the call
 * helpers moved to CallCoordinatorWork.kt). Most helpers make one call and turn failures into a
 * state value, a result object or an error flow, so callers rarely see exceptions. The
 * long-running loops (viewer clock, recording timer) run until their coroutine is cancelled or the
 * object they watch changes. View-model
 * helpers write their results into the model's shared state flows (blob upload is in UploadBlob.kt).
 */
package app.spirit.messenger.data

import android.net.Uri
import android.os.SystemClock
import app.relay.network.AttachmentClient
import app.relay.network.Json
import app.relay.network.OutboundMailbox
import app.relay.network.RelayException
import app.relay.storage.AccountRecord
import app.relay.storage.AttachmentRecord
import app.spirit.calls.AudioCallEngine
import app.spirit.calls.WebRtcAudioEngine
import app.spirit.identity.ContactMessage
import app.spirit.identity.GalleryKind
import app.spirit.identity.MarketGroup
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.identity.VerifyException
import app.spirit.messenger.MainActivity
import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.calls.CallEffect
import app.spirit.messenger.calls.CallInput
import app.spirit.messenger.calls.MessengerCalls
import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.protectedmedia.Interruption
import app.spirit.messenger.protectedmedia.ProtectedContinuity
import app.spirit.messenger.protectedmedia.ProtectedV2State
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.ui.AddGalleryViewModel
import app.spirit.messenger.ui.CallDiagnosticsViewModel
import app.spirit.messenger.ui.ConversationViewModel
import app.spirit.messenger.ui.DeliveryDiagnosticsViewModel
import app.spirit.messenger.ui.VideoPlayUi
import app.spirit.ui.screens.conversation.ConversationUiState
import app.spirit.ui.screens.conversation.DeliveryDiagnosticsUi
import app.spirit.ui.screens.conversation.DiagnosticsSectionUi
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import okhttp3.ConnectionPool
import org.webrtc.RTCStatsReport

/**
 * Maps the key manager's state by ordinal: 0 means no account, 1 means a PIN is needed, and 2
 * means keys are open, so the database graph is opened. Exactly one new value is written to _state
 * on each call.
 */
internal suspend fun AppSession.refreshState() {
    val state = _state
    // Any exception from the key manager, the graph lookup or openState becomes StorageError
    // instead of escaping to the caller.
    val next: SessionState = try {
        when (keyManager.state().ordinal) {
            0 -> SessionState.NoAccount.INSTANCE
            1 -> SessionState.NeedsPin.INSTANCE
            2 -> {
                val graph = AppGraph.current(databaseName)
                // A missing graph for this database name, or an openState that yields null, both
                // leave the session Locked.
                if (graph == null) SessionState.Locked.INSTANCE else openState(graph) ?: SessionState.Locked.INSTANCE
            }
            else -> throw NoWhenBranchMatchedException()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        SessionState.StorageError.INSTANCE
    }
    state.value = next
}

internal suspend fun MainActivity.reconcileDelivery(messenger: Messenger) {
    // Failures from reconciling background delivery are swallowed, so a bad reconcile never breaks
    // the activity.
    runCatching { BackgroundDelivery.reconcile(applicationContext, messenger) }
}

internal suspend fun AppSession.redeemTicket(phone: String, code: String): TicketResult {
    // Both the verify client and phoneSpki must be present before a code can be redeemed.
    val client = verify ?: return TicketResult.Failed("Verification isn't available in this build.")
    val spki = phoneSpki ?: return TicketResult.Failed("Verification isn't available in this build.")
    return try {
        TicketResult.Ready(client.redeem(phone, code, spki))
    } catch (e: VerifyException) {
        // A wrong code reports how many attempts are left, or 0 when the server gave no count.
        when (e.code) {
            "wrong_code" -> TicketResult.WrongCode(e.attemptsLeft ?: 0)
            "code_expired" -> TicketResult.Expired
            else -> TicketResult.Failed("The code couldn't be checked. Please try again.")
        }
    } catch (e: IOException) {
        // IOException is caught before the generic Exception, so network trouble gets its own
        // message.
        TicketResult.Failed("Couldn't reach the server. Check your connection and try again.")
    } catch (e: Exception) {
        TicketResult.Failed("Verification failed. Please request a new code.")
    }
}

internal suspend fun AppSession.requestCode(channel: VerifyChannel, phone: String): CodeResult {
    val client = verify ?: return CodeResult.Failed("Verification isn't available in this build.")
    return try {
        // The channel is sent in its wire form. Server error codes become user-facing text below,
        // and two different codes share the same "not available" message.
        CodeResult.Sent(client.requestCode(channel.wire, phone))
    } catch (e: VerifyException) {
        val message = when (e.code) {
            "codes_paused" -> "This way of sending codes isn't available right now. Try another, or use an invite."
            "rate_limited" -> "Too many codes for this number. Please wait an hour and try again."
            "invalid_phone" -> "Check the number. Include the country code, for example +233."
            "channel_unavailable" -> "This way of sending codes isn't available right now. Try another, or use an invite."
            else -> "The code couldn't be sent. Please try again."
        }
        CodeResult.Failed(message)
    } catch (e: IOException) {
        CodeResult.Failed("Couldn't reach the server. Check your connection and try again.")
    } catch (e: Exception) {
        CodeResult.Failed("Something went wrong. Please try again.")
    }
}

internal suspend fun Messenger.destroyMailboxes(account: AccountRecord) {
    // The intro inbox comes first, followed by one inbound mailbox per contact.
    val mailboxes = listOf(Messenger.introInbox(account)) + store.contacts().map { Messenger.inbound(it) }
    for (mailbox in mailboxes) {
        try {
            relay.destroy(mailbox)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it ends the loop. Any other failure skips only that
            // mailbox.
            throw e
        } catch (e: Exception) {
            // Best effort: carry on with the other mailboxes
        }
    }
}

internal suspend fun Messenger.unringMailbox(mailbox: OutboundMailbox, envelopeIds: List<String>) {
    relay.unring(mailbox, envelopeIds)
}

internal suspend fun CoroutineScope.loadMarketGroups(market: PhoneMarket, groups: List<MarketGroup>) =
    groups.map { group -> async { market.listings(group) } }.awaitAll().flatten()

internal suspend fun ConnectionPool.attemptWith(key: Any?, block: suspend (Any?) -> Unit) {
    attempt(key, block)
}

internal suspend fun ProtectedV2ViewerController.offerSave(content: AttachmentContent) {
    // If the permission check throws, saving is treated as not allowed.
    val allowed = runCatching { source.protectedV2SaveAllowed(contactId, messageId) }.getOrDefault(false)
    // The content is handed to saveRequest only while the viewer is still running. In every other
    // case it is wiped, so it never lingers unsaved.
    if (allowed && !ended) {
        saveRequest.value = content
    } else {
        content.wipe()
    }
}

internal suspend fun CoroutineScope.runViewerClock(
    controller: ProtectedV2ViewerController,
    continuity: ProtectedContinuity,
) {
    // Each tick waits tickMs, reads the controller's clock once, and applies the effects it
    // gathers, even when there are none.
    while (isActive && !controller.ended) {
        delay(controller.tickMs)
        val now = controller.clock()
        val gate = continuity.gate
        val effects = if (continuity.watching()) {
            val timeout = if (gate.state == ProtectedV2State.VISIBLE) {
                // Visible time accrues only in the VISIBLE state. A timeout interruption fires
                // once visibleMs reaches budgetMs.
                gate.accrue(now)
                if (gate.visibleMs >= gate.budgetMs) gate.onInterruption(Interruption.Timeout, now) else emptyList()
            } else {
                emptyList()
            }
            val out = timeout.toMutableList()
            // watching() is asked again, so the verdict checks run only if watching still holds
            // after the timeout step.
            if (continuity.watching()) {
                val lastVerdictAt = continuity.lastVerdictAt
                // No verdict for too long counts as an unclear view
                if (lastVerdictAt >= 0L && now - lastVerdictAt > 700L) {
                    continuity.clearStreak = 0
                    // unclearSince keeps the earliest start of an unclear stretch, so it is set
                    // only when it is still unset.
                    if (continuity.unclearSince < 0L) {
                        continuity.unclearSince = lastVerdictAt
                    }
                    out.addAll(gate.onSuspicious(now))
                }
                out.addAll(continuity.confirm(now))
            }
            out
        } else {
            emptyList()
        }
        controller.apply(effects)
    }
}

internal suspend fun AddGalleryViewModel.addPhotos(uris: List<Uri>) {
    for (uri in uris) {
        // Free photo slots are checked before each import. The first full check stops the loop and
        // shows an error, and the remaining uris are not imported.
        if (left(GalleryKind.Photo) <= 0) {
            state.value = state.value.copy(error = "That's the most photos the gallery takes.")
            break
        }
        val media = busy("Preparing photo\u2026") { importPhoto(uri) }
        // A photo that fails to import (null) is skipped, and the loop moves on to the next uri.
        if (media != null) {
            add(media)
        }
    }
}

internal suspend fun ConversationViewModel.pauseVoiceWhileActive(player: VoicePlayer, recorder: VoiceRecorder) {
    // This collects for as long as the flow lives. Every true value stops playback and cancels any
    // recording in progress.
    active.collect { busy ->
        if (busy) {
            player.stop()
            cancelRecording(recorder)
        }
    }
}

internal suspend fun ConversationViewModel.tickRecording(ui: ConversationUiState, recorder: VoiceRecorder) {
    while (state.value.recordingSeconds != null) {
        // With no active recorder the elapsed time is 0. Whole seconds are truncated, so 2700 ms
        // shows as 2.
        val elapsed = if (recorder.recorder == null) 0L else SystemClock.elapsedRealtime() - recorder.startedAt
        val seconds = (elapsed / 1000L).toInt()
        // The count is written only while state still shows a recording, so a stop between ticks
        // is not undone.
        state.update { if (it.recordingSeconds != null) it.copy(recordingSeconds = seconds) else it }
        delay(500L)
    }
}

internal suspend fun ConversationViewModel.markRead(messageIds: List<String>) {
    for (messageId in messageIds) {
        try {
            // A user-facing failure skips only that message. Any other exception ends the loop.
            chats.markRevealed(contactId, messageId)
        } catch (e: UserFacingException) {
            // Carry on with the remaining messages
        }
    }
}

internal suspend fun ConversationViewModel.showAttachment(messageId: String, info: AttachmentInfo) {
    try {
        val content = chats.openAttachment(contactId, messageId) as AttachmentContent
        // The attachment type's ordinal selects the display: 0 opens a preview and keeps the
        // content for saving, 1 plays it, 2 asks whether to save it, and 3 opens the video player.
        when (info.type.ordinal) {
            0 -> {
                pendingSave = content
                state.update { it.copy(viewer = ConnectionPool(messageId, content.bytes)) }
            }
            1 -> {
                playRequest.value = Pair(messageId, content.bytes)
                setPlaying(messageId)
            }
            2 -> {
                pendingSave = content
                state.update { it.copy(confirmingSave = true) }
            }
            3 -> {
                // Audio playback is stopped, and the previous video's content is wiped, before the
                // new video replaces it.
                playRequest.value = null
                setPlaying(null)
                videoPlayer.value?.content?.wipe()
                // The aspect ratio is width over height, for example 640x480 gives 1.333. A zero
                // or negative dimension falls back to a fixed ratio.
                val aspect = if (info.width > 0 && info.height > 0) {
                    info.width.toFloat() / info.height
                } else {
                    0.5625F
                }
                videoPlayer.value = VideoPlayUi(messageId, content, aspect)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    } catch (e: UserFacingException) {
        error.value = e.message
    }
    // The working status is cleared after success and after user-facing errors alike.
    state.update { it.copy(working = null) }
}

internal suspend fun ConversationViewModel.sendProtected(draft: AttachmentDraft, policy: ProtectedMediaPolicy) {
    try {
        chats.sendProtectedPhoto(contactId, draft, policy)
    } catch (e: UserFacingException) {
        error.value = e.message
    }
    state.update { it.copy(working = null) }
}

internal suspend fun ConversationViewModel.sendText(text: String, replyTo: String) {
    try {
        chats.send(contactId, text, replyTo)
    } catch (e: UserFacingException) {
        error.value = e.message
        // Give the unsent text back to the composer
        state.update { it.copy(draft = text) }
    }
}

internal suspend fun ConversationViewModel.sendVideo(draft: AttachmentDraft, caption: String) {
    try {
        chats.prepareAndSend(contactId, draft, caption, null)
    } catch (e: UserFacingException) {
        error.value = e.message
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so only real failures get the fixed
        // video message.
        throw e
    } catch (e: Exception) {
        error.value = "Couldn't send that video."
    }
    state.update { it.copy(working = null) }
}

internal suspend fun showGalleryTitle(
    lookup: suspend (String) -> String?,
    handle: String,
    title: MutableStateFlow<String?>,
) {
    val name = lookup(handle)
    // The title changes only when the lookup finds a name, for example "ama" gives "@ama's
    // Gallery". A null result leaves the title as it was.
    if (name != null) {
        title.value = "@$name's Gallery"
    }
}
