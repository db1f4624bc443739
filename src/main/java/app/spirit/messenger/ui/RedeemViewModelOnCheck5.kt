/*
 * Suspend handlers for several screens: a redeem step that fetches a quote and recipient, press
 * helpers for Compose interaction sources, a context-menu trigger, gallery video intake, and a
 * PIN-gated buy. The pesewas amount given at construction is shared by redeem and buy. Each
 * handler writes its outcome into the owning model's state and clears busy on its error paths so
 * the screen can be retried.
 */
package app.spirit.messenger.ui

import android.net.Uri
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuGestureNode
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuGestureNode.ClickTextContextMenuDataProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.runtime.MutableState
import androidx.core.os.BundleCompat
import app.spirit.identity.GalleryKind
import app.spirit.messenger.data.PinCheckResult
import app.spirit.ui.screens.profile.TrimUi
import app.spirit.ui.screens.wallet.BuyStep
import app.spirit.ui.screens.wallet.BuyUiState
import app.spirit.ui.screens.wallet.QuoteUi
import app.spirit.ui.screens.wallet.RedeemStep
import app.spirit.ui.screens.wallet.RedeemUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import app.spirit.identity.WalletClient
import app.spirit.messenger.data.lookupRecipient
import app.spirit.messenger.data.redeemQuote

internal class RedeemViewModelOnCheck5(private val pesewas: Long) {
    /**
     * Both lookups finish before any write, so if either throws, the model's quote, recipient and
     * step stay unchanged and only busy and error are set.
     */
    suspend fun redeem(model: RedeemViewModel, s: RedeemUiState) {
        val state = model.state
        try {
            val wallet = model.wallet
            val quote = wallet.redeemQuote(pesewas)
            val recipient = wallet.lookupRecipient(s.number, s.network)
            // The model keeps the raw quote and recipient, while state holds only display values:
            // the fee breakdown in QuoteUi and the masked name.
            model.quote = quote
            model.recipient = recipient
            state.update { it.copy(
                step = RedeemStep.Confirm,
                quote = QuoteUi(quote.gross, quote.paystackFee, quote.spiritFee, quote.net),
                recipient = recipient.maskedName,
                busy = false,
            ) }
        } catch (e: Exception) {
            state.update { it.copy(busy = false, error = e.walletMessage()) }
        }
    }

    // Emits a full press once the given job has finished.
    suspend fun pressAfter(job: Job, interactions: MutableInteractionSourceImpl) {
        job.join()
        // Release wraps this same Press instance so listeners can pair the two.
        val press = PressInteraction.Press()
        val release = PressInteraction.Release(press)
        interactions.emit(press)
        interactions.emit(release)
    }

    // Cancels a press still in progress before starting a new one.
    suspend fun restartPress(
        state: MutableState<PressInteraction.Press?>,
        interactions: MutableInteractionSourceImpl?,
    ) {
        // The state holds the outstanding press, or null if there is none. The cancel goes out
        // before the new press, so no listener sees two open presses. With a null source nothing
        // is emitted, but the state still tracks the press.
        val current = state.value
        if (current != null) {
            val cancel = PressInteraction.Cancel(current)
            interactions?.emit(cancel)
            state.value = null
        }
        val press = PressInteraction.Press()
        interactions?.emit(press)
        state.value = press
    }

    suspend fun showContextMenu(
        node: TextContextMenuGestureNode,
        provider: TextContextMenuProvider,
        dataProvider: ClickTextContextMenuDataProvider,
    ) {
        // The optional pre-show callback runs before the provider shows the menu.
        node.onPreShowContextMenu?.invoke()
        provider.showTextContextMenu(dataProvider)
    }

    suspend fun onVideo(model: AddGalleryViewModel, uri: Uri) {
        val state = model.state
        // The quota is checked before the URI is read, so a full gallery never touches the file.
        if (model.left(GalleryKind.Video) <= 0) {
            state.value = state.value.copy(error = "That's the most videos the gallery takes.")
            return
        }
        // Duration and frame reads run on the IO dispatcher. The state writes after them resume on
        // the caller's context.
        val durationMs = withContext(Dispatchers.IO) { model.videoDurationMs(uri) }
        if (durationMs == null) {
            state.value = state.value.copy(error = "That video can't be read on this phone.")
            return
        }
        // For example, a 30000 ms clip goes straight to prepareVideo with offset 0, while a 31000
        // ms clip opens the trimmer.
        if (durationMs <= 30400L) {
            model.prepareVideo(uri, 0L)
            return
        }
        // Longer clips go through the trimmer first.
        model.trimming = uri
        val trim = model.trim
        val frame = withContext(Dispatchers.IO) { model.videoFrame(uri) }
        // A null frame still opens the trimmer, with no preview, starting at 0 across the full
        // duration.
        val preview = if (frame != null) BundleCompat.decodePreview(640, frame) else null
        trim.value = TrimUi(durationMs, 0L, preview)
    }

    suspend fun buy(s: BuyUiState, model: BuyViewModel) {
        // The string in state is cleared separately, only by the Wrong, Wait and exception
        // branches.
        val pin = s.pin.toCharArray()
        // The PIN copy is wiped whatever the outcome of the check.
        val result = try {
            model.lock.confirmPin(pin)
        } finally {
            pin.fill('\u0000')
        }
        when (result) {
            PinCheckResult.Ok -> try {
                // The ids are stored before Confirming shows, then the URL opens and polling
                // starts. Any exception returns the flow to Choose with the PIN cleared.
                val purchase = model.wallet.buy(pesewas) as WalletClient.Purchase
                model.purchaseId = purchase.id
                model.checkoutUrl = purchase.checkoutUrl
                model.show(BuyStep.Confirming) { it }
                model.openUrl(purchase.checkoutUrl)
                model.startPolling()
            } catch (e: Exception) {
                model.state.update { it.copy(
                    step = BuyStep.Choose,
                    pin = "",
                    busy = false,
                    error = e.walletMessage(),
                ) }
            }
            is PinCheckResult.Wrong -> model.state.update {
                it.copy(pin = "", pinError = "Wrong PIN", busy = false)
            }
            is PinCheckResult.Wait -> model.state.update {
                it.copy(pin = "", pinError = "Too many tries. Wait a moment.", busy = false)
            }
            // Wiped clears only busy and leaves pin and pinError as they were.
            PinCheckResult.Wiped -> model.state.update { it.copy(busy = false) }
        }
    }
}

/** The sentence shown for a wallet failure. */
internal fun Throwable.walletMessage(): String = WalletViewModelsKt.walletMessage(this)
