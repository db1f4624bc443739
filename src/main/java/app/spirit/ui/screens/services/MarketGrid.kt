/*
 * Builds the market's shared Compose pieces: listing tiles and grids, choice rows, menus, bottom
 * sheets, confirm overlays, rating displays and the order, orders hub, seller dashboard and
 * services screens. Screens are built from state objects passed in from outside plus callbacks,
 * and never change that state themselves; every tap goes back out through a callback. Listings can
 * be shown two ways: eagerly, as fixed rows of three through ListingTileGrid, or lazily through
 * MarketGrid with listingTiles and placeholderTiles. Both use the same three-column count and 2dp
 * gaps. Sheets and overlays are stacked in a Box over the screen, and children declared later draw
 * on top.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.spirit.ui.components.SpiritAppPinOverlay
import app.spirit.ui.components.SpiritBadge
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritFilledIconButton
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.icons.SpiritFilledIcon
import app.spirit.ui.icons.SpiritFilledIconPaths
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritShadow
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.spiritShadow
import app.spirit.ui.theme.style

// A header item in the market grid spans every column.
internal val MarketFullSpan: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }

/**
 * Shows a text field inside a confirm overlay. Send is enabled only when the text holds something
 * other than whitespace and no send is running. For example, "   " keeps Send disabled, while "Is
 * it ready?" with busy false enables it.
 */
@Composable
internal fun AskSellerOverlay(
    ui: AskUi,
    seller: String,
    onText: (String) -> Unit,
    onSend: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once and used for the button label and the enabled flag, so both reflect the same state
    // in this composition.
    val busy = ui.busy
    SpiritConfirmOverlay(
        "Send enquiry to $seller",
        "Your question goes from a key made for it alone: the seller sees \"Enquiry\" and a short code, never your username. The chat disappears 24 hours after the last message.",
        if (busy) "Sending…" else "Send",
        onSend,
        // Not dismissable while the enquiry is being sent.
        remember(ui, onDismiss) { { if (!ui.busy) onDismiss() } },
        confirmEnabled = !ui.text.isBlank() && !busy,
    ) {
        // The field shows ui.text and reports every edit through onText. It only changes when the
        // caller feeds the new text back in through ui.
        BasicTextField(ui.text, onText, Modifier.fillMaxWidth())
    }
}

/**
 * Puts the delivery content inside MarketSheet. A tap on the scrim outside the sheet calls
 * onClose.
 */
@Composable
internal fun DeliverSheet(
    ui: DeliverUi,
    onChoose: (String) -> Unit,
    onSubmit: () -> Unit,
    onClose: () -> Unit,
) {
    // DeliverSheetContent gets the choose and submit callbacks. Closing is left to MarketSheet.
    MarketSheet(onClose) { DeliverSheetContent(ui, onChoose, onSubmit) }
}

/**
 * Shows verified reviews for a listing: a label, an optional average line, then the review rows.
 */
@Composable
internal fun ListingReviewsSection(ui: ListingReviewsUi?, modifier: Modifier = Modifier) {
    // A null state or a zero count draws nothing, so the listing has no empty review heading.
    if (ui == null || ui.count == 0L) return
    Column(modifier.fillMaxWidth()) {
        MarketSectionLabel("Verified reviews")
        // With no average, the rating line is left out, but any review rows still appear below the
        // label.
        ui.average?.let { average ->
            RatingLine(average, ui.count, Modifier.padding(horizontal = 12.dp))
        }
        // The row container is skipped when there are no items, so a count with no loaded items
        // shows only the label and rating.
        if (ui.items.isNotEmpty()) {
            MarketRows { ui.items.forEach { ReviewRow(it) } }
        }
    }
}

/**
 * Lays listings out eagerly in rows of TilesPerRow, each tile taking an equal share of the width.
 * This suits content that is not itself a lazy list.
 */
@Composable
internal fun ListingTileGrid(
    listings: List<ListingCardUi>,
    onOpen: (ListingCardUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // chunked splits the list into rows. For example, 7 listings give rows of 3, 3 and 1.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // An empty list produces no rows, so the Column is empty.
        listings.chunked(TilesPerRow).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // Unavailable listings get an "Unavailable" status pill, and that reason is added
                // to the tile's spoken description.
                row.forEach { item ->
                    MarketTile(
                        item.thumbnail,
                        item.price,
                        if (item.available) null else "Unavailable",
                        tileDescription(
                            item.title,
                            item.price,
                            if (item.available) null else "This service is temporarily unavailable.",
                        ),
                        { onOpen(item) },
                        Modifier.weight(1f),
                        item.photo,
                    )
                }
                // Keeps a short last row's tiles the same width as the others.
                repeat(TilesPerRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Draws a selectable row. With multi false it is a radio button with a dot inside a ring; with
 * multi true it is a checkbox with a check inside a filled rounded square.
 */
@Composable
internal fun MarketChoiceRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    multi: Boolean = false,
) {
    // Clipping before clickable keeps the ripple inside the rounded shape. The 48dp minimum height
    // gives a full-size touch target.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = if (multi) Role.Checkbox else Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator shape decides the look: a circle for single choice, a 6dp-rounded square
        // for multiple choice.
        val shape = if (multi) RoundedCornerShape(6.dp) else CircleShape
        // The border turns blue whenever the row is selected. The fill turns blue only for
        // checkboxes, because a selected radio keeps a white fill and shows an inner dot.
        Box(
            Modifier
                .size(20.dp)
                .clip(shape)
                .background(if (selected && multi) SpiritColors.bluePrimary else SpiritColors.surfaceWhite)
                .border(2.dp, if (selected) SpiritColors.bluePrimary else SpiritColors.borderStrong, shape),
            contentAlignment = Alignment.Center,
        ) {
            // The white check is drawn on the blue checkbox fill.
            if (selected && multi) {
                SpiritIcon(SpiritIconPaths.Check, size = 16.dp, tint = SpiritColors.surfaceWhite)
            }
            // A 12dp blue dot inside the 20dp ring marks the selected radio.
            if (selected && !multi) {
                Box(Modifier.size(12.dp).clip(CircleShape).background(SpiritColors.bluePrimary))
            }
        }
        // Fixed gap between the indicator and the text.
        Spacer(Modifier.width(12.dp))
        // The text column takes the remaining width, so long labels wrap there instead of pushing
        // the indicator.
        Column(Modifier.weight(1f)) {
            // Labels longer than three lines end in an ellipsis.
            BasicText(
                label,
                style = SpiritTypeScale.body.style(SpiritColors.textPrimary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 3,
            )
            // The caption line appears only when supporting text is given.
            if (supporting != null) {
                BasicText(supporting, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
            }
        }
    }
}

/**
 * Page indicator dots. current is zero-based and is read out one-based as a single phrase. For
 * example, count 4 with current 0 is read as "1 of 4".
 */
@Composable
internal fun MarketDots(count: Int, current: Int, modifier: Modifier) {
    // A single page or none needs no indicator, so nothing is drawn.
    if (count < 2) return
    // mergeDescendants makes the whole row one node with the "N of M" description.
    Row(
        modifier
            .padding(vertical = 8.dp)
            .semantics(mergeDescendants = true) { contentDescription = "${current + 1} of $count" },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each dot has no content. Its size comes only from padding: 3dp inside the background
        // gives a 6dp pill, and 1dp outside adds a margin. The current index is blue.
        repeat(count) { index ->
            Box(
                Modifier
                    .padding(1.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (index == current) SpiritColors.bluePrimary else SpiritColors.borderStrong)
                    .padding(3.dp),
            )
        }
    }
}

/**
 * A lazy grid with TilesPerRow fixed columns and 2dp gaps, matching ListingTileGrid. Callers fill
 * it with listingTiles, placeholderTiles or full-span headers using MarketFullSpan.
 */
@Composable
internal fun MarketGrid(modifier: Modifier, content: LazyGridScope.() -> Unit) {
    // fillMaxWidth is added to the caller's modifier, so the grid always spans its parent's width.
    LazyVerticalGrid(
        columns = GridCells.Fixed(TilesPerRow),
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        content = content,
    )
}

/**
 * Shows MarketMenuPanel as a focusable popup anchored to the top end of its parent. Dismissal,
 * whether by tapping outside or pressing back, goes through onDismiss.
 */
@Composable
internal fun MarketMenu(items: ArrayList<MarketMenuItem>, onDismiss: () -> Unit) {
    // IntOffset is in pixels, so the dp distances are converted with the current density.
    val density = LocalDensity.current
    // Vertical drop below the top edge. At density 2.0, 56dp becomes 112px.
    val top = with(density) { 56.dp.roundToPx() }
    // Inset from the end edge. At density 2.0, 8dp becomes 16px, which is used negatively to pull
    // the popup left.
    val carries = with(density) { 8.dp.roundToPx() }
    // focusable lets the popup take back presses and outside taps, which reach onDismissRequest.
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(-carries, top),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) { MarketMenuPanel(items, onDismiss) }
}

/**
 * Store icon button with an optional count badge. The spoken description carries the count so the
 * badge itself can stay silent.
 */
@Composable
internal fun MarketMenuButton(
    orders: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The phrase agrees in number. For example, 1 gives "1 order needs you" and 3 gives "3 orders
    // need you". Zero or a negative count gives just "Market menu".
    val description =
        if (orders > 0) {
            val item = if (orders == 1) "order" else "orders"
            val verb = if (orders == 1) "s" else ""
            "Market menu, $orders $item need$verb you"
        } else {
            "Market menu"
        }
    // The Box lets the badge sit over the button's top-end corner.
    Box(modifier) {
        // The button gets the description built above as its accessible name.
        SpiritFilledIconButton(SpiritIconPaths.Store, description, onClick)
        // The badge appears only for positive counts, matching the description's branch.
        if (orders > 0) {
            // The count is already part of the button's description.
            SpiritBadge(
                count = orders,
                modifier = Modifier.align(Alignment.TopEnd).clearAndSetSemantics {},
            )
        }
    }
}

/**
 * Menu list in a rounded panel, 220 to 300dp wide, that scrolls vertically when the items do not
 * fit. Each item closes the menu and then runs its own action.
 */
@Composable
internal fun MarketMenuPanel(
    items: ArrayList<MarketMenuItem>,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The shadow is applied before clipping so the clip does not cut it off, and the same shape is
    // used for the shadow, clip and border.
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier =
            modifier
                .widthIn(min = 220.dp, max = 300.dp)
                .spiritShadow(SpiritShadow.panel, shape, SpiritColors.surfaceWhite)
                .clip(shape)
                .background(SpiritColors.surfaceWhite)
                .border(1.dp, SpiritColors.borderSoft, shape)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 4.dp),
    ) {
        // A divider goes between items, never before the first one.
        items.forEachIndexed { index, item ->
            if (index > 0) SpiritDivider()
            // The click lambda is remembered per item and onDismiss, so a new lambda is created
            // only when either of them changes.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = remember(onDismiss, item) { { onDismiss(); item.onClick() } })
                    .semantics { selected = item.selected }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A selected item uses the deep blue for its icon, label and check mark, and its
                // label is semibold.
                val color = if (item.selected) SpiritColors.blueDeep else SpiritColors.navyPrimary
                // Items without an icon start their label at the row's padding, with no gap left
                // for an icon.
                item.icon?.let {
                    SpiritIcon(it, size = 20.dp, tint = color)
                    Spacer(Modifier.width(16.dp))
                }
                // weight(1f) makes the label take the free space, pushing the check and badge to
                // the end. Long labels are cut to one line.
                BasicText(
                    item.label,
                    modifier = Modifier.weight(1f),
                    style =
                        SpiritTypeScale.body.style(SpiritColors.textPrimary).copy(
                            color = color,
                            fontWeight = if (item.selected) FontWeight.SemiBold else FontWeight.Normal,
                        ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // A check mark appears only on the selected item.
                if (item.selected) SpiritIcon(SpiritIconPaths.Check, size = 20.dp, tint = color)
                // Zero or negative counts show no badge.
                if (item.count > 0) {
                    // The badge is read out as just the number, replacing whatever semantics
                    // SpiritBadge sets itself.
                    SpiritBadge(
                        item.count,
                        modifier = Modifier.clearAndSetSemantics { contentDescription = item.count.toString() },
                    )
                }
            }
        }
    }
}

/**
 * Skeleton rows shown while a list loads. Each row is a square block next to two bars of different
 * widths, repeated count times.
 */
@Composable
internal fun MarketPlaceholders(
    count: Int = 4,
    modifier: Modifier = Modifier,
) {
    // The column carries a single "Loading" description for screen readers.
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .semantics { contentDescription = "Loading" },
    ) {
        // count 0 draws an empty, padded column.
        repeat(count) {
            // One skeleton row with vertical spacing between rows.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Square block in the thumbnail position.
                Box(
                    Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SpiritColors.surfaceSoft),
                )
                // The text bars take the width left beside the block.
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    // Longer bar, at 70% of the text column's width.
                    Box(
                        Modifier
                            .fillMaxWidth(0.7f)
                            .height(16.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SpiritColors.surfaceSoft),
                    )
                    // Shorter bar, at 40% of the width, spaced 8dp below the first.
                    Box(
                        Modifier
                            .padding(top = 8.dp)
                            .fillMaxWidth(0.4f)
                            .height(12.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(SpiritColors.surfaceSoft),
                    )
                }
            }
        }
    }
}

/**
 * Full-width primary button at least 56dp tall. The enabled and busy flags are passed straight
 * through.
 */
@Composable
internal fun MarketPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
) {
    // Arguments are passed by position, so their order must match SpiritPrimaryButton's parameter
    // order.
    SpiritPrimaryButton(text, onClick, modifier.fillMaxWidth().heightIn(min = 56.dp), enabled, busy, false)
}

/**
 * Full-width secondary button at least 48dp tall.
 */
@Composable
internal fun MarketSecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, and the width and height rules are added after it.
    SpiritSecondaryButton(text, onClick, modifier.fillMaxWidth().heightIn(min = 48.dp))
}

/**
 * Full-width column that groups rows of a section.
 */
@Composable
internal fun MarketRows(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // content runs in ColumnScope, so rows can use weight and alignment.
    Column(modifier.fillMaxWidth()) { content() }
}

/**
 * Upper-case, semibold section heading with 12dp side insets that line up with rows.
 */
@Composable
internal fun MarketSectionLabel(text: String, modifier: Modifier = Modifier) {
    // The caption style's colour is then overridden by textSecondary through copy.
    BasicText(
        text.uppercase(),
        modifier =
            modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
        style =
            SpiritTypeScale.caption.style(SpiritColors.textTertiary)
                .copy(color = SpiritColors.textSecondary, fontWeight = FontWeight.SemiBold),
    )
}

/**
 * Bottom sheet over a full-screen scrim. Tapping the scrim calls onClose, and tapping the sheet
 * does nothing.
 */
@Composable
internal fun MarketSheet(onClose: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The scrim fills the screen and is the clickable that closes the sheet. Its click label names
    // the action for screen readers.
    Box(
        Modifier
            .fillMaxSize()
            .background(SpiritColors.scrim)
            .clickable(onClickLabel = "Close", role = Role.Button, onClick = onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Content is placed at the bottom centre with rounded top corners. imePadding lifts it
        // above the keyboard, and verticalScroll keeps tall content reachable.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(SpiritColors.surfaceWhite)
                // Swallows taps on the sheet so they do not reach the scrim and close it.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
        ) { content() }
    }
}

/**
 * Tappable sort label followed by a chevron. Its state is read out as "sorted by" plus the
 * lower-cased short name.
 */
@Composable
internal fun MarketSortControl(
    sort: MarketSort,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // onClickLabel names the action as "Sort" and stateDescription gives the current sort, so the
    // control is read out with both.
    Row(
        modifier
            .heightIn(min = 48.dp)
            .clickable(onClickLabel = "Sort", role = Role.Button, onClick = onClick)
            .semantics { stateDescription = "sorted by ${sort.short.lowercase()}" }
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any sort other than MarketSort.Newest shows in deep blue, marking a non-Newest order.
        BasicText(
            sort.short,
            style =
                SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(
                    color = if (sort != MarketSort.Newest) SpiritColors.blueDeep else SpiritColors.textSecondary,
                    fontWeight = FontWeight.SemiBold,
                ),
            maxLines = 1,
        )
        // The chevron has no description of its own, so the row's semantics describe the control.
        SpiritIcon(SpiritIconPaths.ChevronRight, size = 16.dp, tint = SpiritColors.textTertiary)
    }
}

/**
 * Text link given a minimum 48dp height for its touch target.
 */
@Composable
internal fun MarketTextLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only a minimum height is added; the link's width follows its text.
    SpiritTextLink(text, onClick, modifier.heightIn(min = 48.dp))
}

/**
 * Square listing tile: an image or placeholder icon, an optional status pill at the top left and
 * an optional price pill at the bottom left. It is read out only through description.
 */
@Composable
internal fun MarketTile(
    bitmap: ImageBitmap?,
    price: String?,
    pill: String?,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    photo: Boolean,
) {
    // clearAndSetSemantics replaces the pills' and image's semantics with the single description.
    // The click action set earlier in the chain stays on the tile.
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(0.dp))
            .background(SpiritColors.surfaceSoft)
            .clickable(onClickLabel = "Open", role = Role.Button, onClick = onClick)
            .clearAndSetSemantics { contentDescription = description },
    ) {
        // A bitmap fills the square and is cropped to keep its proportions.
        if (bitmap != null) {
            Image(bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else if (!photo) {
            SpiritIcon(
                SpiritIconPaths.Image,
                modifier = Modifier.align(Alignment.Center),
                size = 24.dp,
                tint = SpiritColors.textTertiary,
            )
        }
        // The status pill uses the strong tint.
        if (pill != null) TilePill(pill, Modifier.align(Alignment.TopStart), true)
        // The price pill uses the plain white style.
        if (price != null) TilePill(price, Modifier.align(Alignment.BottomStart), false)
    }
}

/**
 * Confirm overlay before placing an order. The body is the summary and terms separated by a blank
 * line, with the note in small text underneath.
 */
@Composable
internal fun OrderConfirmOverlay(
    summary: String,
    listing: String,
    terms: String,
    busy: Boolean,
    note: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The confirm button is disabled while busy, so a second tap cannot start another order.
    SpiritConfirmOverlay(
        "Order for $listing",
        "$summary\n\n$terms",
        if (busy) "Placing the order…" else "Continue",
        onConfirm,
        // Not dismissable while the order is being placed.
        remember(busy, onDismiss) { { if (!busy) onDismiss() } },
        confirmEnabled = !busy,
    ) {
        // The note appears in the overlay's content slot, below the body.
        BasicText(note, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
    }
}

/**
 * Order screen with overlays stacked over it. Each overlay appears when its state field is
 * non-null. Because they are declared later, the confirm, PIN, problem, review and delivery layers
 * draw above the screen in that order.
 */
@Composable
internal fun OrderDetailScreen(
    ui: OrderDetailUi,
    actions: OrderDetailActions,
    modifier: Modifier = Modifier,
) {
    // The Box lets the overlays cover the whole screen.
    Box(modifier.fillMaxSize()) {
        // imePadding keeps the screen's content above the keyboard.
        SpiritScreen(Modifier.imePadding(), { OrderDetailTopBar(ui, actions) }) {
            OrderDetailContent(ui, actions)
        }
        // The body text is chosen by the action id. Unknown ids get a generic "Please confirm."
        // and the action's own label.
        ui.confirming?.let { action ->
            val body =
                when (action.id) {
                    "cancel" -> "The order is cancelled. Any Spirit Tokens paid for it come back to you."
                    "accept-delivery" ->
                        "The order is completed and the seller is paid after the hold. Only accept once you have what you ordered."
                    "decline" -> "The buyer's Spirit Tokens go back to them. This cannot be undone."
                    "deliver" -> "Tell the buyer the work is delivered. They can accept it or ask for changes."
                    else -> "Please confirm."
                }
            // Cancel and decline are shown as destructive. The title is the label with a question
            // mark, for example "Cancel order?".
            SpiritConfirmOverlay(
                "${action.label}?",
                body,
                action.label,
                actions.onConfirm,
                actions.onDismiss,
                destructive = action.id == "cancel" || action.id == "decline",
            )
        }
        // The PIN overlay shows the price in its title and passes the error and busy state through
        // to SpiritAppPinOverlay.
        ui.pin?.let { pin ->
            SpiritAppPinOverlay(
                "Pay ${ui.price}",
                "Your app PIN, to pay from your Spirit Tokens. The payment is reserved for this order until it is completed.",
                pin,
                actions.onPinChange,
                actions.onPinDismiss,
                actions.onPinConfirm,
                ui.pinError,
                ui.busy,
            )
        }
        // Problem report sheet, shown while ui.problem is set.
        ui.problem?.let { ProblemReportSheet(it, actions.problem) }
        // Review sheet, wired to the rating, text, post and close callbacks.
        ui.review?.let {
            WriteReviewSheet(it, actions.onReviewRating, actions.onReviewText, actions.onReviewPost, actions.onReviewClose)
        }
        // Delivery sheet, shown while ui.deliver is set.
        ui.deliver?.let {
            DeliverSheet(it, actions.onDeliverChoose, actions.onDeliverSubmit, actions.onDeliverClose)
        }
    }
}

/**
 * Orders hub screen: a top bar with back and content that opens a tapped order.
 */
@Composable
internal fun OrdersHubScreen(
    ui: OrdersHubUi,
    onOpen: (OrderRowUi) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The top bar gets ui and onBack, and the content gets ui and onOpen.
    SpiritScreen(modifier, { OrdersHubTopBar(ui, onBack) }) { OrdersHubContent(ui, onOpen) }
}

/**
 * Problem report content inside MarketSheet. A scrim tap closes it through actions.onClose.
 */
@Composable
internal fun ProblemReportSheet(ui: ProblemReportUi, actions: ProblemReportActions) {
    // The same actions object drives both closing and the form's content.
    MarketSheet(actions.onClose) { ProblemReportContent(ui, actions) }
}

/**
 * Star icon followed by the average and review count, with "review" made plural except for a count
 * of exactly 1.
 */
@Composable
internal fun RatingLine(average: String, count: Long, modifier: Modifier = Modifier) {
    // Only vertical padding is added; horizontal insets come from the caller's modifier.
    Row(
        modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The star is filled and blue.
        SpiritFilledIcon(SpiritFilledIconPaths.Star, size = 16.dp, color = SpiritColors.bluePrimary)
        // For example, average "4.8" and count 12 give " 4.8 · 12 verified reviews". The leading
        // space separates the text from the star.
        val s = if (count == 1L) "" else "s"
        // The text starts with a space so it does not touch the star icon.
        BasicText(
            " $average · $count verified review$s",
            style =
                SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)
                    .copy(color = SpiritColors.navySecondary),
        )
    }
}

/**
 * One star: filled in blue when on, an outline in the border colour when off.
 */
@Composable
@JvmName("RatingStar_ziNgDLE")
internal fun RatingStar(
    filled: Boolean,
    size: Dp,
) {
    // A filled star uses a separate icon set from the outline.
    if (filled) {
        // Filled star in the primary blue.
        SpiritFilledIcon(SpiritFilledIconPaths.Star, size = size, color = SpiritColors.bluePrimary)
    } else {
        // Outline star in the strong border colour.
        SpiritIcon(SpiritIconPaths.Star, size = size, tint = SpiritColors.borderStrong)
    }
}

/**
 * Read-only row of five stars read out as "N of 5 stars". A rating of 3 fills stars 1 to 3. A
 * rating of 0 or less fills none, and above 5 fills all five.
 */
@Composable
internal fun RatingStars(rating: Int, modifier: Modifier = Modifier) {
    // Merging makes the five stars one node with a single description.
    Row(
        modifier.semantics(mergeDescendants = true) { contentDescription = "$rating of 5 stars" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Star n is filled when n is at or below rating.
        for (star in 1..5) RatingStar(star <= rating, 16.dp)
    }
}

/**
 * Labelled group of order rows, where tapping a row passes that order to onOpen.
 */
@Composable
internal fun Section(
    title: String,
    items: List<OrderRowUi>,
    onOpen: (OrderRowUi) -> Unit,
) {
    // An empty section says nothing, so it does not appear at all.
    if (items.isEmpty()) return
    // The label comes before the rows.
    MarketSectionLabel(title)
    // Each row's tap passes its own order to onOpen.
    MarketRows { items.forEach { order -> OrderRow(order) { onOpen(order) } } }
}

/**
 * Seller dashboard screen: a top bar with back and content that opens an order.
 */
@Composable
internal fun SellerDashboardScreen(
    ui: SellerDashboardUi,
    onBack: () -> Unit,
    onOpen: (DashboardRowUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only onBack goes to the top bar; ui and onOpen go to the content.
    SpiritScreen(modifier, { SellerDashboardTopBar(onBack) }) { SellerDashboardContent(ui, onOpen) }
}

/**
 * Services screen with top bar, content and a bottom bar that receives the tab, badge count and
 * navigation callback.
 */
@Composable
internal fun ServicesScreen(
    onNavigate: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tab: Int,
    badge: Int,
) {
    // The second lambda fills SpiritScreen's bottom bar slot.
    SpiritScreen(
        modifier,
        { ServicesTopBar() },
        { ServicesBottomBar(onNavigate, tab, badge) },
    ) { ServicesContent() }
}

/**
 * Five 48dp tappable stars. Tapping star n reports n through onPick, and stars up to rating are
 * drawn filled.
 */
@Composable
internal fun StarPicker(
    rating: Int,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row spans the width, but the five 48dp boxes keep their fixed size.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // star runs from 1 to 5, so onPick never receives 0.
        for (star in 1..5) {
            // Each box's lambda is remembered per star and onPick, and the box is read out as "n
            // stars".
            Box(
                Modifier
                    .size(48.dp)
                    .clickable(role = Role.Button, onClick = remember(onPick, star) { { onPick(star) } })
                    .semantics { contentDescription = "$star stars" },
                contentAlignment = Alignment.Center,
            ) {
                // The 20dp star sits centred in its 48dp touch box.
                RatingStar(star <= rating, 20.dp)
            }
        }
    }
}

/**
 * Single-line pill label. strong picks a blue tint with deep blue text; otherwise it is white with
 * navy text.
 */
@Composable
internal fun TilePill(text: String, modifier: Modifier, strong: Boolean) {
    // The outer 4dp padding insets the pill from the tile edge, and the inner padding pads the
    // text inside its background.
    BasicText(
        text,
        modifier =
            modifier
                .padding(4.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(if (strong) SpiritColors.blueTint else SpiritColors.surfaceWhite)
                .padding(horizontal = 8.dp, vertical = 2.dp),
        style =
            SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(
                color =
                    if (strong) {
                        // Deep blue text on the blue tint for the strong style.
                        SpiritColors.blueDeep
                    } else {
                        // Navy text on white for the plain style.
                        SpiritColors.navyPrimary
                    },
                fontWeight = FontWeight.SemiBold,
            ),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Review writing content inside MarketSheet. onClose is used both for scrim taps and by the
 * content itself.
 */
@Composable
internal fun WriteReviewSheet(
    ui: ReviewWriteUi,
    onRating: (Int) -> Unit,
    onText: (String) -> Unit,
    onPost: () -> Unit,
    onClose: () -> Unit,
) {
    // The argument order differs from this function's parameters: onClose goes second to
    // WriteReviewContent.
    MarketSheet(onClose) { WriteReviewContent(ui, onClose, onRating, onText, onPost) }
}

/**
 * Adds one lazy grid item per listing, keyed by id. Lazy layouts reject duplicate keys, so ids
 * must be unique within the grid.
 */
internal fun LazyGridScope.listingTiles(
    listings: List<ListingCardUi>,
    onOpen: (ListingCardUi) -> Unit,
) {
    // Each tile has no width weight here, because the grid cell sets its width. The description is
    // built the same way as in ListingTileGrid.
    items(listings, key = { it.id }) { item ->
        MarketTile(
            item.thumbnail,
            item.price,
            if (item.available) null else "Unavailable",
            tileDescription(
                item.title,
                item.price,
                if (item.available) null else "This service is temporarily unavailable.",
            ),
            { onOpen(item) },
            photo = item.photo,
        )
    }
}

/**
 * Adds count plain square blocks to a lazy grid, by default 12, which fills four rows of three.
 */
internal fun LazyGridScope.placeholderTiles(count: Int = 12) {
    // Keys differ per index, and the shared content type lets the grid reuse placeholder
    // compositions among themselves.
    items(count, key = { "placeholder-$it" }, contentType = { "placeholder" }) {
        // The block fills its cell and is kept square by aspectRatio.
        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(SpiritColors.surfaceSoft))
    }
}

// The accessible name a screen reader announces for a tile.
internal fun tileDescription(
    title: String?,
    price: String?,
    unavailable: String?,
): String =
    listOf(title, price, unavailable)
        .filterNotNull()
        .joinToString(", ")

/**
 * Column count shared by ListingTileGrid and MarketGrid, so both layouts have the same number of
 * tiles per row.
 */
private const val TilesPerRow = 3
