/*
 * Draws the wallet screens in Compose: a home screen with the balance and recent activity, plus
 * the Buy and Redeem flows, and shared helpers that format hundredth-unit amounts. Each screen
 * only reads a UI state object and passes user events to an actions object, so all state changes
 * happen in the caller. Every screen wraps its content in a Box so that a confirm or PIN overlay,
 * drawn last, covers the whole screen, bars included. Which overlay shows depends only on a flag
 * or step value in the state.
 */
package app.spirit.ui.screens.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritAppPinOverlay
import app.spirit.ui.components.SpiritErrorSlot
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritTextButton
import app.spirit.ui.components.SpiritTextField
import androidx.compose.foundation.layout.Row
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritBottomNavigation
import app.spirit.ui.components.SpiritTab
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/** Mobile money network codes paired with their display names. */
val NETWORK_NAMES: List<Pair<String, String>> = listOf(
    "MTN" to "MTN",
    "VOD" to "Telecel",
    "ATL" to "AirtelTigo",
)

/** Formats an amount in pesewas as Ghana cedis. */
fun cedis(st: Long): String =
    "GH₵%d.%02d".format(st / 100, st % 100)

/** Formats an amount in hundredths as ST credit. */
fun st(amount: Long): String =
    "%d.%02d ST".format(amount / 100, amount % 100)

/**
 * A selectable chip announced as a radio button. The caller must pass a modifier, typically for
 * weight or width, and decides which chip is selected.
 */
@Composable
fun AmountChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // One shape is shared by clip, background and border so their rounded corners line up exactly.
    val shape = RoundedCornerShape(16.dp)
    // The clip comes before background and clickable, so the fill and the touch ripple stay inside
    // the rounded corners; the 48dp minimum height keeps the chip a usable touch target.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (selected) SpiritColors.blueTint else SpiritColors.surfaceWhite)
            .border(
                1.dp,
                if (selected) SpiritColors.focusBorder else SpiritColors.borderSoft,
                shape,
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected },
        contentAlignment = Alignment.Center,
    ) {
        // The copy overrides the colour given to style(), so selected text turns blue while other
        // text keeps the primary colour.
        BasicText(
            text,
            style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary).copy(
                color = if (selected) SpiritColors.bluePrimary else SpiritColors.textPrimary,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

// ---------- Wallet ----------

@Composable
fun WalletHomeScreen(
    state: WalletUiState,
    actions: WalletActions,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    selectedTab: Int,
    badgeCount: Int,
) {
    // The Box stacks the confirm overlay above SpiritScreen, including its top bar and tab bar.
    Box(Modifier.fillMaxSize()) {
        SpiritScreen(
            modifier,
            { SpiritTopBar(title = "Wallet") },
            { SpiritBottomNavigation(SpiritTab.entries[selectedTab], { onTabSelected(it.ordinal) }, Modifier, badgeCount, 0) },
        ) {
            BalanceCard(state)
            TestModeNotice(state.testMode, Modifier.padding(horizontal = 16.dp))
            // Off, the one control turns the wallet on (after the confirm overlay); on, buy, redeem and turn off.
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                if (!state.on) SpiritPrimaryButton("Turn on wallet", { actions.onTurnOn.invoke() }, loading = state.busy)
                else {
                    SpiritPrimaryButton("Buy credit", { actions.onBuy.invoke() })
                    SpiritSecondaryButton("Redeem", { actions.onRedeem.invoke() }, Modifier.fillMaxWidth())
                    SpiritTextButton("Turn off wallet", { actions.onTurnOff.invoke() })
                }
                if (state.offRefused) BasicText("Spend or redeem your credit before turning the wallet off.", style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))
                SpiritErrorSlot(state.error)
            }
            SpiritCard(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                // A divider goes only before rows after the first, so three items get two
                // dividers; an empty activity list leaves the card empty.
                state.activity.forEachIndexed { index, item ->
                    if (index > 0) {
                        SpiritDivider()
                    }
                    SpiritListRow(title = item.title, subtitle = item.detail)
                }
            }
        }
        // confirmingOn is set by the caller; confirming or dismissing only reports back through
        // actions and does not hide the overlay here.
        if (state.confirmingOn) {
            SpiritConfirmOverlay(
                title = "Turn on the wallet?",
                message = "Credit works like cash on this phone: whoever" +
                    " unlocks Spirit here, or has your backup and its" +
                    " password, can use it, and Spirit can't get it" +
                    " back. Sellers don't see who you are unless you" +
                    " tell them; timing and amounts can still give hints.",
                confirmLabel = "Turn on",
                onConfirm = { actions.onTurnOnConfirmed.invoke() },
                onDismiss = { actions.onTurnOnDismissed.invoke() },
            )
        }
    }
}

/**
 * Says plainly that only Paystack test payments are made, so no real
 * money moves; shown only while [visible] is true.
 */
@Composable
fun TestModeNotice(visible: Boolean, modifier: Modifier = Modifier) {
    // When visible is false, nothing is composed, so the notice takes up no space.
    if (visible) {
        SpiritNotice(
            "Test mode: Paystack test payments only. No real money moves.",
            modifier,
            SpiritNoticeTone.Caution,
        )
    }
}

/**
 * Shows the total along with its split into redeemable and maturing amounts, all in hundredths of
 * ST.
 */
@Composable
fun BalanceCard(state: WalletUiState) {
    SpiritCard(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
        ) {
            BasicText(
                "Available",
                style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
            )
            // A polite live region makes screen readers announce the new balance after it changes,
            // without interrupting other speech.
            BasicText(
                st(state.total),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
            )
            // The same total is passed to cedis, so this line treats one hundredth of ST as one
            // pesewa: a total of 1234 shows as 12.34 ST and ≈ GH₵12.34.
            BasicText(
                "≈ ${cedis(state.total)}",
                style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
            )
            Spacer(Modifier.height(16.dp))
            BasicText(
                "Redeemable now: ${st(state.redeemable)}",
                style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
            )
            // The waiting-period line appears only when maturing is positive; zero hides it.
            if (state.maturing > 0) {
                // The window runs from waitHours to 24 hours later; with waitHours 48 it reads
                // "48–72 hours".
                BasicText(
                    "In the waiting period: ${st(state.maturing)}" +
                        " (redeemable ${state.waitHours}–${24 + state.waitHours}" +
                        " hours after buying; you can spend it now)",
                    style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
                )
            }
        }
    }
}

/** The Buy flow; the PIN step overlays the whole screen. */
@Composable
fun BuyCreditScreen(
    state: BuyUiState,
    actions: BuyActions,
    modifier: Modifier = Modifier,
) {
    // The Box lets the PIN overlay cover the whole Buy screen.
    Box(Modifier.fillMaxSize()) {
        SpiritScreen(
            modifier,
            { SpiritTopBar(title = "Buy credit", onBack = actions.onBuyBack) },
        ) {
            // Choose offers the preset amounts, three to a row; after the PIN the progress panel follows the payment.
            if (state.step == BuyStep.Choose) {
                state.presets.chunked(3).forEach { row -> Row { row.forEach { p -> AmountChip(st(p), state.amount == p, { actions.onAmount(p) }, Modifier.weight(1f)) } } }
                SpiritPrimaryButton("Continue", actions.onContinue, enabled = state.amount != null, loading = state.busy)
                SpiritErrorSlot(state.error)
            } else {
                PaymentProgressLambda0(state, state.amount ?: 0L, state.charged ?: 0L, actions.onOpenPage, actions.onDone, actions.onCheckAgain, actions.onTryLater)()
            }
            // While charged is null, the price line is left out.
            state.charged?.let { charged ->
                BasicText(
                    "You'll pay ${cedis(charged)}",
                    style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary),
                )
            }
        }
        // The overlay shows only on the Pin step; if charged is still null, its body falls back to
        // 0 and reads GH₵0.00.
        if (state.step == BuyStep.Pin) {
            // busy and pinError come straight from state, so the caller controls the spinner and
            // error text while the PIN is checked.
            SpiritAppPinOverlay(
                title = "Confirm with your PIN",
                body = "You'll pay ${cedis(state.charged ?: 0L)}" +
                    " on Paystack's page.",
                pin = state.pin,
                onPinChange = actions.onPinChange,
                onConfirm = actions.onPinConfirm,
                onDismiss = actions.onPinDismiss,
                error = state.pinError,
                busy = state.busy,
            )
        }
    }
}

/** The Redeem flow; the PIN step overlays the whole screen. */
@Composable
fun RedeemScreen(
    state: RedeemUiState,
    actions: RedeemActions,
    modifier: Modifier = Modifier,
) {
    // Reading quote into a local lets the null check below smart-cast it, and it gives the overlay
    // one value for both amounts.
    val quote = state.quote
    Box(Modifier.fillMaxSize()) {
        SpiritScreen(
            modifier,
            { SpiritTopBar(title = "Redeem", onBack = actions.onRedeemBack) },
        ) {
            // Choose takes the amount in whole ST, the mobile money number and its network.
            if (state.step == RedeemStep.Choose) {
                BasicText("Redeemable now: ${st(state.redeemable)}", style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))
                SpiritTextField(state.amountText, actions.onAmount, "Amount in ST")
                SpiritTextField(state.number, actions.onNumber, "Mobile money number")
                Row { NETWORK_NAMES.forEach { (code, name) -> AmountChip(name, state.network == code, { actions.onNetwork(code) }, Modifier.weight(1f)) } }
                SpiritPrimaryButton("Check", actions.onCheck, loading = state.busy)
            }
            // No payout line is shown until a quote exists.
            if (quote != null) {
                BasicText(
                    "You receive ${cedis(quote.net)}",
                    style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary),
                )
            }
            if (state.step == RedeemStep.Confirm) {
                state.maskedName?.let { BasicText("To $it", style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)) }
                SpiritPrimaryButton("Redeem", actions.onConfirm)
                SpiritTextButton("Edit", actions.onEdit)
            }
            if (state.step == RedeemStep.Sent) BasicText("Sent. The money is on its way.", style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary))
            SpiritErrorSlot(state.error)
        }
        // Like the Buy flow, the PIN overlay depends only on the step value.
        if (state.step == RedeemStep.Pin) {
            // gross is shown as ST and net as cedis; with no quote both fall back to 0, giving
            // "Redeem 0.00 ST; you receive GH₵0.00."
            SpiritAppPinOverlay(
                title = "Confirm with your PIN",
                body = "Redeem ${st(quote?.gross ?: 0L)}" +
                    "; you receive ${cedis(quote?.net ?: 0L)}.",
                pin = state.pin,
                onPinChange = actions.onPinChange,
                onConfirm = actions.onPinConfirm,
                onDismiss = actions.onPinDismiss,
                error = state.pinError,
                busy = state.busy,
            )
        }
    }
}
