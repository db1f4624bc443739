/*
 * Draws the payment progress panel for whichever BuyStep the state holds, choosing one of four
 * layouts. Confirming and Funding share a checklist layout. Succeeded shows the credited amount.
 * Pending and Failed share a pair of actions to re-check or leave. The four callbacks are never
 * called here; each is only handed to a button. Any other step draws nothing, so the caller's
 * layout stays empty for it.
 */
package app.spirit.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * Holds everything the panel reads as fixed constructor values. A different step, amount or busy
 * flag therefore needs a new instance built from the new state. amount and amountDue are passed
 * through st and cedis, which may show them differently.
 */
internal class PaymentProgressLambda0(
    private val state: BuyUiState,
    private val amount: Long,
    private val amountDue: Long,
    private val onOpenPage: () -> Unit,
    private val onDone: () -> Unit,
    private val onCheckAgain: () -> Unit,
    private val onTryLater: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Each branch emits its mark, heading, explanation and actions straight into whatever
        // layout calls invoke. It wraps none of them in a layout of its own.
        when (state.step) {
            BuyStep.Confirming, BuyStep.Funding -> {
                // One flag drives both the texts and the checklist states. For example, Funding
                // gives the three rows the states 2, 1, 0, while Confirming gives them 1, 0, 0.
                val funding = state.step == BuyStep.Funding
                ConfirmingMark(funding)
                Spacer(Modifier.height(20.dp))
                BasicText(
                    if (funding) "Funding your wallet…" else "Confirming your payment…",
                    modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                    style = SpiritTypeScale.title.style(SpiritColors.textPrimary)
                        .copy(textAlign = TextAlign.Center),
                )
                Spacer(Modifier.height(8.dp))
                // The Funding line quotes amount through st, while the Confirming line quotes
                // amountDue through cedis. The two texts can therefore show different figures for
                // the same purchase.
                BasicText(
                    if (funding) {
                        "Payment confirmed. Adding ${st(amount)} to your wallet."
                    } else {
                        "Paystack is confirming ${cedis(amountDue)}. " +
                            "This usually takes a few seconds."
                    },
                    modifier = Modifier.widthIn(max = 316.dp),
                    style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)
                        .copy(textAlign = TextAlign.Center),
                )
                Spacer(Modifier.height(16.dp))
                // StepLine state: 0 pending, 1 in progress, 2 done
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    StepLine(
                        if (funding) "Payment confirmed" else "Confirming the payment",
                        if (funding) 2 else 1,
                    )
                    StepLine(
                        "Funding your wallet",
                        if (funding) 1 else 0,
                    )
                    // This row stays at 0 in both cases, because reaching credit moves the panel
                    // to the Succeeded branch.
                    StepLine("Credit added", 0)
                }
                Spacer(Modifier.height(20.dp))
                // Reopening the page does not change the step shown here. Only a new state can
                // move the panel on.
                SpiritSecondaryButton(
                    "Open the payment page again",
                    onOpenPage,
                    Modifier.fillMaxWidth(),
                )
            }

            BuyStep.Done -> {
                SuccessMark()
                Spacer(Modifier.height(16.dp))
                BasicText(
                    "Credit added",
                    modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                    style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
                )
                Spacer(Modifier.height(12.dp))
                // widthIn follows fillMaxWidth, so the card fills the available width up to 316
                // dp. clip comes before background so the tint follows the rounded corners.
                // padding comes last so the 16 dp sits inside the tint.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .widthIn(max = 316.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(SpiritColors.successTint)
                        .padding(16.dp),
                ) {
                    // The headline shows amount, and the note below shows amountDue. This matches
                    // the split used in the Confirming and Funding texts.
                    BasicText(
                        st(amount),
                        style = SpiritTypeScale.display.style(SpiritColors.textPrimary)
                            .copy(color = SpiritColors.successInk),
                    )
                    Spacer(Modifier.height(4.dp))
                    BasicText(
                        "Paid ${cedis(amountDue)} on Paystack.\n" +
                            "Ready to spend now; can be redeemed to mobile money after 72 hours.",
                        style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)
                            .copy(color = SpiritColors.successInk),
                    )
                }
                Spacer(Modifier.height(20.dp))
                // Done is the only action once credit is added. No re-check is offered in this
                // branch.
                SpiritPrimaryButton("Done", onDone, destructive = false)
            }

            BuyStep.Slow -> {
                StaticMark(SpiritIconPaths.Clock, SpiritColors.bluePrimary, SpiritColors.blueTint)
                Spacer(Modifier.height(20.dp))
                BasicText(
                    "Still confirming",
                    modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                    style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    "Paystack hasn't confirmed ${cedis(amountDue)} yet. If you completed " +
                        "the payment, it will arrive; nothing is lost by leaving.",
                    modifier = Modifier.widthIn(max = 316.dp),
                    style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)
                        .copy(textAlign = TextAlign.Center),
                )
                Spacer(Modifier.height(16.dp))
                SpiritNotice("Spirit keeps checking while it is open, for up to a day.")
                // This notice is drawn only when state.error is non-null. It is placed between the
                // fixed notice and the buttons, with its own 8 dp gap, so there is no extra space
                // when there is no error.
                state.error?.let {
                    Spacer(Modifier.height(8.dp))
                    SpiritNotice(it, tone = SpiritNoticeTone.Caution)
                }
                Spacer(Modifier.height(20.dp))
                // While state.busy is true, this button is disabled and shown in its loading form.
                // It turns back on when a state with busy false arrives.
                SpiritPrimaryButton(
                    "Check again",
                    onCheckAgain,
                    enabled = !state.busy,
                    loading = state.busy,
                    destructive = false,
                )
                Spacer(Modifier.height(8.dp))
                SpiritSecondaryButton(
                    "Try later",
                    onTryLater,
                    Modifier.fillMaxWidth(),
                )
            }

            BuyStep.Failed -> {
                // Failed offers the same Check again and Try later pair as Pending, with the same
                // busy handling. Its notice explains that a retry made on the payment page is
                // picked up by checking again.
                StaticMark(SpiritIconPaths.Close, SpiritColors.danger, SpiritColors.dangerTint)
                Spacer(Modifier.height(20.dp))
                BasicText(
                    "The payment didn't go through",
                    modifier = Modifier.semantics(mergeDescendants = false) { heading() },
                    style = SpiritTypeScale.title.style(SpiritColors.textPrimary)
                        .copy(textAlign = TextAlign.Center),
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    "Nothing was added and nothing was charged to your wallet.",
                    modifier = Modifier.widthIn(max = 316.dp),
                    style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)
                        .copy(textAlign = TextAlign.Center),
                )
                Spacer(Modifier.height(16.dp))
                SpiritNotice(
                    "If you retried on Paystack's page and it worked, " +
                        "\"Check again\" picks it up.",
                    tone = SpiritNoticeTone.Caution,
                )
                Spacer(Modifier.height(20.dp))
                SpiritPrimaryButton(
                    "Check again",
                    onCheckAgain,
                    enabled = !state.busy,
                    loading = state.busy,
                    destructive = false,
                )
                Spacer(Modifier.height(8.dp))
                SpiritSecondaryButton(
                    "Try later",
                    onTryLater,
                    Modifier.fillMaxWidth(),
                )
            }

            // Other steps draw nothing here.
            else -> {}
        }
    }
}
