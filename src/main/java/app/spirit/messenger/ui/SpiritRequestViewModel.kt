/*
 * Loads one contact's conversation and Spirit Mode status, then publishes a single
 * SpiritRequestPage into state. That page either shows the contact's incoming request or picks one
 * request step for asking. reload runs once from init and again after every action passed to run,
 * so the page always reflects the status read after the action. wasOn carries the previous
 * reload's on flag so that an off-to-on change can raise the activation notice. username and photo
 * are refreshed from the conversation before each page is built.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.BackupStatus
import app.spirit.messenger.data.Conversation
import app.spirit.messenger.data.spiritModeStatus
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.SpiritModeStatus
import app.spirit.ui.screens.spiritmode.SpiritReceivedUi
import app.spirit.ui.screens.spiritmode.SpiritRequestStep
import app.spirit.ui.screens.spiritmode.SpiritRequestUi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives the "ask for Spirit Mode" sheet for one contact. */
class SpiritRequestViewModel(
    val contactId: String,
    val spirit: Messenger,
    val chats: Messenger,
    val backupStatus: suspend () -> BackupStatus,
) : ViewModel() {

    /**
     * Refreshed on every reload that finds the conversation and passed into the received view.
     */
    var photo: AndroidImageBitmap? = null

    /** Spirit Mode as seen by the previous reload; null before the first one. */
    var wasOn: Boolean? = null

    val scope: CoroutineScope = viewModelScope

    val state = MutableStateFlow(SpiritRequestPage())

    var username: String = ""

    init {
        // Launched in viewModelScope, so the first load is cancelled if the model is cleared
        // before it finishes.
        scope.launch { reload() }
    }

    suspend fun reload() {
        // With no conversation, reload returns before touching username, photo, wasOn or state, so
        // the page keeps its previous content.
        val conversation: Conversation = chats.conversation(contactId) ?: return
        username = conversation.username
        photo = ProfilePhotos.of(conversation.photo)
        val status: SpiritModeStatus = spirit.work { spirit.spiritModeStatus(contactId) }
        // Any exception from the backup check counts as Off, which leads to NeedsBackup unless the
        // status is waiting or on.
        val honest = runCatching { backupStatus.invoke() }
            .getOrDefault(BackupStatus.Off)

        // Read before wasOn is overwritten; it is null on the first reload, so that reload can
        // never raise the notice. For example, reloads seeing false and then true give before ==
        // false with on true, which raises it.
        val before = wasOn
        wasOn = status.on

        state.update { page ->
            // Once raised, the activation notice stays; it is raised when
            // Spirit Mode is seen going from off to on between two reloads.
            val activated = page.activated || (before == false && status.on)
            val theirRequestOn = status.theirRequestOn
            // An incoming request takes priority, so request stays at its default and only
            // needsSetUp is derived here.
            if (theirRequestOn != null) SpiritRequestPage(
                received = SpiritReceivedUi(username, theirRequestOn, photo, false, null),
                activated = activated,
                needsSetUp = !status.setUpHere,
            ) else {
                // Branch order decides ties: waiting outranks on, and on outranks the backup
                // check, so status.on with backup Off still shows On.
                val step = when {
                    status.waitingForThem -> if (status.myRequestOn)
                        SpiritRequestStep.Waiting else SpiritRequestStep.WaitingOff
                    status.on -> SpiritRequestStep.On
                    // Nothing else can be offered until a backup is available.
                    honest == BackupStatus.Off
                        || honest == BackupStatus.Unavailable ->
                        SpiritRequestStep.NeedsBackup
                    !status.setUpHere -> SpiritRequestStep.NeedsSetUp
                    !status.contactCapable -> SpiritRequestStep.ContactCannot
                    status.paused -> SpiritRequestStep.Paused
                    else -> SpiritRequestStep.Ask
                }
                // The last argument offers turning off when the step is On and turning on for
                // every other step.
                SpiritRequestPage(
                    request = SpiritRequestUi(
                        username,
                        step,
                        false,
                        null,
                        if (step == SpiritRequestStep.On) status.canRequestOff else status.canRequestOn,
                    ),
                    activated = activated,
                )
            }
        }
    }

    /**
     * Marks whichever of request and received is present as busy and clears its error before the
     * action starts; an absent part stays null.
     */
    fun run(action: suspend () -> Unit) {
        state.update { page ->
            page.copy(
                request = page.request?.copy(busy = true, error = null),
                received = page.received?.copy(busy = true, error = null),
            )
        }
        // Each call launches its own coroutine, so two quick calls run concurrently, and each
        // reloads only after its own action returns.
        scope.launch {
            try {
                action()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure clears busy and shows its message on both cards, and the page keeps its status.
                state.update { page ->
                    page.copy(
                        request = page.request?.copy(busy = false, error = e.message),
                        received = page.received?.copy(busy = false, error = e.message),
                    )
                }
                return@launch
            }
            reload()
        }
    }
}
