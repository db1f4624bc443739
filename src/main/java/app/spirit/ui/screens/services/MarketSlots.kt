/*
 * The one-off slots the market screens in MarketGrid call: top bars, contents and rows. Each shows
 * what its ui state holds and hands every tap to the callback or actions it is given.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritBottomNavigation
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritTab
import app.spirit.ui.components.SpiritTextArea
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/** A label and its value on one line, the value at the end. */
@Composable
internal fun KeyLine(label: String, value: String) = SpiritListRow(label, trailing = { BasicText(value, style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary)) })

@Composable
private fun Title(text: String) = BasicText(text, Modifier.padding(vertical = 4.dp), style = SpiritTypeScale.title.style(SpiritColors.textPrimary))

@Composable
private fun Small(text: String) = BasicText(text, Modifier.padding(vertical = 2.dp), style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))

/** One order: title, then alias, status and price; an unread order is marked with a dot. */
@Composable
internal fun OrderRow(order: OrderRowUi, onClick: () -> Unit) =
    SpiritListRow(order.title, Modifier, listOf(order.alias, order.status, order.price).filter { it.isNotEmpty() }.joinToString(" · "), onClick,
        trailing = if (order.unread) ({ BasicText("•", style = SpiritTypeScale.title.style(SpiritColors.bluePrimary)) }) else null)

/** One verified review: its stars, text and day. */
@Composable
internal fun ReviewRow(review: ReviewItemUi) = Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        RatingStars(review.stars)
        Spacer(Modifier.width(8.dp))
        Small(review.day)
    }
    if (review.text.isNotEmpty()) BasicText(review.text, style = SpiritTypeScale.body.style(SpiritColors.textPrimary))
}

@Composable
internal fun DeliverSheetContent(ui: DeliverUi, onChoose: (String) -> Unit, onSubmit: () -> Unit) {
    Title("Deliver the work")
    Small("Pick the message in the order chat that holds what you deliver.")
    for (m in ui.messages) {
        val (id, text) = when (m) {
            is OrderLineUi -> m.id to m.text
            is EvidenceLineUi -> m.id to m.text
            else -> m.toString() to m.toString()
        }
        MarketChoiceRow(text, id == ui.chosen, { onChoose(id) })
    }
    Spacer(Modifier.height(12.dp))
    MarketPrimaryButton("Deliver", onSubmit, enabled = ui.chosen != null && !ui.busy, busy = ui.busy)
}

@Composable
internal fun OrderDetailTopBar(ui: OrderDetailUi, actions: OrderDetailActions) =
    SpiritTopBar(if (ui.isEnquiry) "Enquiry" else ui.title.ifEmpty { "Order" }, onBack = actions.onBack)

@Composable
internal fun ColumnScope.OrderDetailContent(ui: OrderDetailUi, actions: OrderDetailActions) {
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp)) {
        ui.error?.let { SpiritNotice(it, Modifier.padding(vertical = 8.dp), SpiritNoticeTone.Danger) }
        if (ui.loading) { MarketPlaceholders(3); return@Column }
        if (ui.alias.isNotEmpty()) Small(ui.alias)
        if (ui.price.isNotEmpty()) Title(ui.price)
        ui.status?.let { Small(it) }
        ui.case?.let { SpiritNotice(it, Modifier.padding(vertical = 8.dp), SpiritNoticeTone.Caution) }
        if (ui.facts.isNotEmpty()) MarketRows { ui.facts.forEach { (k, v) -> KeyLine(k, v) } }
        ui.actions.forEach { a ->
            Spacer(Modifier.height(8.dp))
            if (a.primary) MarketPrimaryButton(a.label, { actions.onAction(a.id) }, enabled = !ui.busy)
            else MarketSecondaryButton(a.label, { actions.onAction(a.id) })
        }
        ui.reviewAction?.let { Spacer(Modifier.height(8.dp)); MarketSecondaryButton(it, actions.onReviewAction) }
        if (ui.lines.isNotEmpty()) {
            MarketSectionLabel("Order chat")
            ui.lines.forEach { l -> SpiritListRow(l.text, Modifier, listOfNotNull(if (l.outgoing) "You" else "Them", l.time, l.status).joinToString(" · ")) }
        }
        ui.chatNote?.let { Small(it) }
        if (ui.canReport) MarketTextLink("Report a problem", actions.onReport)
        if (ui.canAddEvidence) {
            MarketTextLink("Add evidence", actions.onAddEvidence)
            ui.evidenceNote?.takeIf { it.isNotEmpty() }?.let { Small(it) }
        }
    }
    if (ui.canChat) Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        SpiritTextField(ui.draft, actions.onDraft, "Message", modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        MarketTextLink("Send", actions.onSend)
    }
}

@Composable
internal fun ProblemReportContent(ui: ProblemReportUi, actions: ProblemReportActions) {
    if (ui.sent) {
        Title("Sent to Spirit Support")
        Small("It was sealed on this phone so that only Spirit Support can open it. The order stays on hold until Spirit Support decides; you see the decision here.")
        Spacer(Modifier.height(16.dp))
        MarketPrimaryButton("Done", actions.onClose)
        return
    }
    Title(if (ui.evidence) "Send evidence to Spirit Support" else "Report a problem")
    if (!ui.evidence) ui.reasons.forEach { (code, label) -> MarketChoiceRow(label, code == ui.selected, { actions.onReason(code) }) }
    if (ui.messages.isNotEmpty()) {
        MarketSectionLabel("Messages from the order chat")
        ui.messages.forEach { m -> MarketChoiceRow(m, m in ui.chosen, { actions.onToggleMessage(m) }, multi = true) }
    }
    SpiritTextArea(ui.statement, actions.onStatement, "What happened? (optional)")
    ui.files.forEach { Small("Attached: $it") }
    MarketTextLink("Add a photo or file", actions.onAttach)
    ui.error?.let { SpiritNotice(it, Modifier.padding(top = 8.dp), SpiritNoticeTone.Caution) }
    Spacer(Modifier.height(12.dp))
    MarketPrimaryButton(if (ui.evidence) "Send to Spirit Support" else "Report the problem", actions.onSend, enabled = (ui.evidence || ui.selected != null) && !ui.busy, busy = ui.busy)
}

@Composable
internal fun OrdersHubTopBar(ui: OrdersHubUi, onBack: () -> Unit) = SpiritTopBar(if (ui.disputesOnly) "Disputes" else "Orders", onBack = onBack)

@Composable
internal fun ColumnScope.OrdersHubContent(ui: OrdersHubUi, onOpen: (OrderRowUi) -> Unit) {
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
        ui.error?.let { SpiritNotice(it, Modifier.padding(8.dp), SpiritNoticeTone.Caution) }
        if (ui.loading) { MarketPlaceholders(3); return@Column }
        Section("Disputes", ui.disputes, onOpen)
        if (!ui.disputesOnly) {
            ui.earnings?.let { e ->
                MarketSectionLabel("Earnings")
                MarketRows { KeyLine("To release", e.pending); KeyLine("In transit", e.reserved); KeyLine("Cleared", e.available); e.disputed?.let { KeyLine("Disputed", it) } }
            }
            Section("Bought", ui.bought, onOpen)
            Section("Sold", ui.sold, onOpen)
            Section("Questions", ui.questions, onOpen)
            if (ui.bought.isEmpty() && ui.sold.isEmpty() && ui.questions.isEmpty() && ui.disputes.isEmpty())
                SpiritEmptyState("No orders yet", "Orders you place or receive appear here.", icon = SpiritIconPaths.Store)
        }
    }
}

@Composable
internal fun SellerDashboardTopBar(onBack: () -> Unit) = SpiritTopBar("Seller dashboard", onBack = onBack)

@Composable
internal fun ColumnScope.SellerDashboardContent(ui: SellerDashboardUi, onOpen: (DashboardRowUi) -> Unit) = sellerDashboardContent(ui, onOpen)(this)

@Composable
internal fun ServicesTopBar() = SpiritTopBar("Services")

@Composable
internal fun ServicesBottomBar(onNavigate: (Int) -> Unit, tab: Int, badge: Int) =
    SpiritBottomNavigation(SpiritTab.entries[tab], { onNavigate(it.ordinal) }, Modifier, badge, 0)

@Composable
internal fun ServicesContent() = SpiritEmptyState("Services", "Book local services and pay with Spirit Tokens.", icon = SpiritIconPaths.Store)

@Composable
internal fun WriteReviewContent(ui: ReviewWriteUi, onClose: () -> Unit, onRating: (Int) -> Unit, onText: (String) -> Unit, onPost: () -> Unit) {
    if (ui.posted) {
        Title("Thanks for your review")
        MarketPrimaryButton("Done", onClose)
        return
    }
    Title("Write a review")
    StarPicker(ui.rating, onRating)
    SpiritTextArea(ui.text, onText, "Your review (optional)")
    ui.error?.let { SpiritNotice(it, Modifier.padding(top = 8.dp), SpiritNoticeTone.Caution) }
    Spacer(Modifier.height(12.dp))
    MarketPrimaryButton("Post review", onPost, enabled = ui.rating > 0 && !ui.busy, busy = ui.busy)
}
