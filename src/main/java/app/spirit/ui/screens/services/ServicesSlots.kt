/*
 * The one-off slots the services screens in ServicesScreensKt call: each top bar names its page
 * and goes back through its callback, each body shows what its ui state holds and hands every tap
 * to the actions it is given.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritBottomNavigation
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritSearchBar
import app.spirit.ui.components.SpiritTab
import app.spirit.ui.components.SpiritTextArea
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

@Composable
private fun Line(text: String) = BasicText(text, Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))

@Composable
private fun Problem(error: String?) { if (error != null) SpiritNotice(error, Modifier.padding(12.dp), SpiritNoticeTone.Caution) }

@Composable
private fun ColumnScope.Body(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 12.dp), content = content)

@Composable
fun CategoryRequestTopBar(actions: CategoryRequestActions) = SpiritTopBar("Suggest a service", onBack = actions.onBack)

@Composable
fun ColumnScope.CategoryRequestBody(ui: CategoryRequestUi, actions: CategoryRequestActions) = Body {
    if (ui.sent) {
        SpiritEmptyState("Request sent", "Thanks. Spirit reviews every suggestion before adding a service group.", icon = SpiritIconPaths.Check, actionLabel = "Done", onAction = actions.onBack)
        return@Body
    }
    SpiritTextField(ui.name, actions.onName, "Proposed service, e.g. Drone filming")
    SpiritTextArea(ui.description, actions.onDescription, "What the service is")
    SpiritTextField(ui.expected, actions.onExpected, "Closest existing category (optional)")
    SpiritTextArea(ui.reason, actions.onReason, "Why Spirit should offer it")
    Problem(ui.error)
    Spacer(Modifier.height(12.dp))
    MarketPrimaryButton("Send request", actions.onSend, enabled = ui.name.isNotBlank() && !ui.busy, busy = ui.busy)
}

@Composable
fun ListingDetailTopBar(ui: ListingDetailUi?, actions: ListingDetailActions) = SpiritTopBar(ui?.title ?: "Service", onBack = actions.onBack, actions = {
    SpiritIconButton(SpiritIconPaths.Flag, "Report", actions.onReport)
})

@Composable
fun ColumnScope.ListingDetailBody(ui: ListingDetailUi?, actions: ListingDetailActions, enabled: Boolean) = Body {
    if (ui == null) { MarketPlaceholders(4); return@Body }
    ListingGallery(ui, actions.onPlayVideo)
    BasicText(ui.title, Modifier.padding(vertical = 8.dp), style = SpiritTypeScale.title.style(SpiritColors.textPrimary))
    BasicText(ui.price, style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary))
    Line(listOfNotNull(ui.category, ui.place, ui.delivery).filter { it.isNotEmpty() }.joinToString(" · "))
    SellerRow(ui, actions.onShop)
    BasicText(ui.description, Modifier.padding(vertical = 8.dp), style = SpiritTypeScale.body.style(SpiritColors.textPrimary))
    if (!ui.available) Problem(ui.policyMessage.ifEmpty { "This service is temporarily unavailable." })
    ListingReviewsSection(ui.reviews)
    Spacer(Modifier.height(12.dp))
    if (ui.own) MarketSecondaryButton("Edit listing", actions.onEdit)
    else {
        if (ui.orderable) MarketPrimaryButton("Order", actions.onOrder, enabled = enabled && ui.available)
        Spacer(Modifier.height(8.dp))
        MarketSecondaryButton("Ask the seller", actions.onAsk)
    }
}

@Composable
fun ListingEditorTopBar(ui: ListingEditorUi, actions: ListingEditorActions) = SpiritTopBar(if (ui.editing) "Edit listing" else "New listing", onBack = actions.onBack)

@Composable
fun ColumnScope.ListingEditorBody(ui: ListingEditorUi, actions: ListingEditorActions) = Body {
    if (ui.submitted) {
        SpiritEmptyState("Listing sent", "Spirit checks new listings against the rules before they appear.", icon = SpiritIconPaths.Check, actionLabel = "Done", onAction = actions.onDone)
        return@Body
    }
    Steps(ui.step)
    when (ui.step) {
        EditorStep.Details -> DetailsStep(ui, actions)
        EditorStep.Pricing -> PricingStep(ui, actions)
        EditorStep.Publish -> PublishStep(ui, actions)
    }
    ui.fieldError?.let { Problem(it) }
    Problem(ui.error)
    Spacer(Modifier.height(12.dp))
    if (ui.step == EditorStep.Publish) MarketPrimaryButton(if (ui.editing) "Save" else "Publish", actions.onSubmit, enabled = ui.acknowledged && !ui.busy, busy = ui.busy)
    else MarketPrimaryButton("Next", actions.onNext, enabled = !ui.busy)
}

@Composable
fun CategoryChoices(ui: ListingEditorUi, actions: ListingEditorActions) {
    ui.categories.forEach { c -> MarketChoiceRow(c.name, c.id == ui.categoryId, { if (c.enabled) actions.onCategory(c.id) }, supporting = c.note) }
    MarketTextLink("Suggest a service", actions.onRequestCategory)
}

@Composable
fun AreaChoices(ui: ListingEditorUi, actions: ListingEditorActions) {
    ui.areas.forEach { a -> MarketChoiceRow(a.name, a.id == ui.areaId, { actions.onArea(a.id) }) }
}

@Composable
fun PagerScope.ListingGalleryPage(hasVideo: Boolean, ui: ListingDetailUi, onShareVideo: () -> Unit, page: Int) =
    ListingMediaPage(hasVideo, ui, onShareVideo)(this, page)

@Composable
fun MyListingSheetBody(ui: MyListingUi, onDismiss: () -> Unit, actions: MyListingsActions, busy: Boolean) {
    BasicText(ui.title, style = SpiritTypeScale.title.style(SpiritColors.textPrimary))
    Line(listOfNotNull(ui.status, ui.price).joinToString(" · "))
    ui.message?.let { Line(it) }
    Spacer(Modifier.height(12.dp))
    if (ui.canEdit) MarketSecondaryButton("Edit", { onDismiss(); (actions.onEdit as (String) -> Unit)(ui.id) })
    if (ui.canPause) MarketSecondaryButton("Pause", MyListingAction(0, onDismiss, ui, actions, busy))
    if (ui.canResume) MarketSecondaryButton("Resume", MyListingAction(1, onDismiss, ui, actions, busy))
    if (ui.canArchive) MarketSecondaryButton("Archive", MyListingAction(2, onDismiss, ui, actions, busy))
}

@Composable
fun MyListingsTopBar(actions: MyListingsActions, ui: MyListingsUi) = SpiritTopBar(ui.shopName.ifEmpty { "My listings" }, onBack = actions.onBack, actions = {
    SpiritIconButton(SpiritIconPaths.Dashboard, "Seller dashboard", actions.onDashboard)
})

@Composable
fun ColumnScope.MyListingsBody(ui: MyListingsUi, actions: MyListingsActions, onSelect: (String) -> Unit) = Body {
    Problem(ui.error)
    if (ui.suspended) Problem(ui.suspensionNote.ifEmpty { "Your shop is suspended." })
    if (ui.loading) { MarketPlaceholders(3); return@Body }
    if (ui.shopHandle.isNotEmpty()) Line("@${ui.shopHandle}")
    if (ui.listings.isEmpty()) SpiritEmptyState("No listings yet", "Add the services you offer.", icon = SpiritIconPaths.Store)
    else MarketRows { ui.listings.forEach { l -> SpiritListRow(l.title, Modifier, listOfNotNull(l.status, l.price, l.badge).joinToString(" · "), { onSelect(l.id) }) } }
    Spacer(Modifier.height(12.dp))
    MarketPrimaryButton("New listing", actions.onNew, enabled = !ui.suspended && !ui.busy)
    MarketTextLink("Suggest a service", actions.onRequestCategory)
    MarketTextLink("Rules", actions.onRules)
}

@Composable
fun ProviderTopBar(ui: ProviderUi, onClose: () -> Unit) = SpiritTopBar(ui.name.ifEmpty { "@${ui.handle}" }, onBack = onClose)

@Composable
fun ColumnScope.ProviderBody(ui: ProviderUi, onOpenListing: (Any?) -> Unit) = Body {
    if (ui.loading) { MarketPlaceholders(3); return@Body }
    if (ui.unavailable) { SpiritEmptyState("Shop unavailable", "This shop isn't available right now.", icon = SpiritIconPaths.Store); return@Body }
    Line("@${ui.handle}")
    ListingTileGrid(ui.listings, { onOpenListing(it) })
}

@Composable
fun PublishSummary(ui: ListingEditorUi) {
    KeyLine("Title", ui.title)
    KeyLine("Category", ui.categories.firstOrNull { it.id == ui.categoryId }?.name.orEmpty())
    KeyLine("Where", if (ui.inPerson) ui.areas.firstOrNull { it.id == ui.areaId }?.name.orEmpty() else "Remote")
    KeyLine("Price", ui.price)
    KeyLine("Delivery", "${ui.days} days")
}

@Composable
fun ServicesHomeTopBar(state: ServicesHomeState, onMenu: () -> Unit) = SpiritTopBar("Services", actions = {
    SpiritIconButton(SpiritIconPaths.Menu, "Services menu", onMenu)
})

@Composable
fun ServicesHomeBottomBar(onNavigate: (Any?) -> Unit, primaryBadge: Int, secondaryBadge: Int) =
    SpiritBottomNavigation(SpiritTab.Store, { onNavigate(it.ordinal) }, Modifier, primaryBadge, secondaryBadge)

@Composable
fun ColumnScope.ServicesHomeBody(state: ServicesHomeState, actions: ServicesHomeActions, onSort: () -> Unit) = Body {
    SpiritSearchBar(state.query, actions.onQuery, Modifier.fillMaxWidth(), "Search services")
    Problem(state.error)
    if (state.loading) { MarketPlaceholders(4); return@Body }
    ChipRow(ArrayList(state.groups.map { it.id to it.name }), state.selectedGroup, { actions.onGroup(it as String) })
    MarketSortControl(state.sort, onSort)
    if (state.results.isEmpty() && !state.searching) SpiritEmptyState("Nothing here yet", "Try another search or group.", icon = SpiritIconPaths.Search)
    else ListingTileGrid(state.results, { actions.onOpenListing(it.id) })
}

@Composable
fun ServicesRulesTopBar(onClose: () -> Unit) = SpiritTopBar("Spirit Services rules", onBack = onClose)

@Composable
fun ColumnScope.ServicesRulesBody() = Body {
    SERVICES_RULES.forEach { (title, body) ->
        MarketSectionLabel(title)
        Line(body)
    }
}

@Composable
fun ShopSetupTopBar(actions: ShopSetupActions) = SpiritTopBar("Set up your shop", onBack = actions.onBack)

@Composable
fun ColumnScope.ShopSetupBody(ui: ShopSetupUi, actions: ShopSetupActions) = Body {
    Line("Your shop is separate from your Spirit username.")
    SpiritTextField(ui.handle, actions.onHandle, "Shop handle")
    SpiritTextField(ui.name, actions.onName, "Shop name")
    SpiritTextArea(ui.bio, actions.onBio, "About your shop")
    Problem(ui.error)
    Spacer(Modifier.height(12.dp))
    SpiritCard { MarketPrimaryButton("Create shop", actions.onCreate, enabled = ui.handle.isNotBlank() && !ui.busy, busy = ui.busy) }
}
