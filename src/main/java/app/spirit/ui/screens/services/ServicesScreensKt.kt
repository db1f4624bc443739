/*
 * Compose screens for the services marketplace: the home feed with its menus, the listing page
 * with report, order and ask-the-seller overlays, the multi-step listing editor, the seller's own
 * listings, and small screens for rules, shop setup, providers and category requests. Each screen
 * takes a ui model and an actions object of callbacks, and renders through SpiritScreen. Sheets
 * and overlays are later children of a full-size Box, so they stack above the screen in the order
 * they are composed. Most state lives in the ui models. A few local flags, such as open menus and
 * the selected listing, are kept with remember. The Long.ghs extension formats amounts given in
 * hundredths.
 */
package app.spirit.ui.screens.services

import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritAppPinOverlay
import app.spirit.ui.components.SpiritAvatar
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTextArea
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * Heading-to-body pairs of the marketplace rules, in display order. Each body is one paragraph;
 * the + joins only keep the source lines short.
 */
val SERVICES_RULES = listOf(
    "Services only" to "Spirit Services is for services, not for selling goods.",
    "Never allowed" to "Anything illegal; drugs; weapons, ammunition or explosives; stolen or" +
        " counterfeit goods; forged documents; pornography or sexual services; gambling or" +
        " lotteries; investment, forex, loan, pyramid or money-doubling schemes; hacking," +
        " spyware or account takeover; fraud or impersonation; selling personal data or" +
        " identity documents; copied or pirated work.",
    "Some services need verification" to "Legal, health, financial advice, security and childcare" +
        " services are not available yet: they will need professional verification.",
    "Every listing is reviewed" to "Spirit's moderators review each listing, and each edit," +
        " before it is published. They can pause or remove a listing, and suspend a shop," +
        " with a reason.",
    "Honest listings" to "Describe what you really offer, at the price you will charge." +
        " Use your own photos.",
    "Your privacy" to "Your shop is separate from your Spirit username. Listings show a town" +
        " or area, never an address. Photos are stripped of location and camera details.",
    "Safety" to "Never ask for or send payment outside Spirit. Meet only in public places." +
        " Report anything that looks wrong: the seller is not told who reported it.",
)

@Composable
fun CategoryRequestScreen(ui: CategoryRequestUi, configuration: CategoryRequestActions, modifier: Modifier = Modifier) {
    // This is a thin wrapper: the top bar and the body both get the same actions.
    SpiritScreen(
        modifier,
        topBar = { CategoryRequestTopBar(configuration) },
    ) { CategoryRequestBody(ui, configuration) }
}

/**
 * A horizontally scrolling single-choice row of pill chips. A chip is highlighted when its pair's
 * first value equals selected by ==, so null can be a real choice. With items (null, All) and
 * (design, Design) and selected null, All is highlighted. Tapping reports that first value, and
 * the highlight moves only when the caller feeds it back as selected.
 */
@Composable
fun ChipRow(
    items: ArrayList<out Pair<*, String>>,
    selected: Any?,
    onSelect: (Any?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        items.forEach { (value, label) ->
            val chosen = value == selected
            // A 999 dp radius is more than any chip's half-height, so every chip is drawn as a
            // full pill whatever its height.
            val shape = RoundedCornerShape(999.dp)
            // Modifier order decides the geometry. heightIn sets a 48 dp minimum and the 4 dp
            // vertical padding comes before clip, so the visible and tappable pill is at least 48
            // - 2*4 = 40 dp tall. The horizontal padding comes after clickable, so it stays inside
            // the tap area.
            Box(
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .padding(vertical = 4.dp)
                    .clip(shape)
                    .background(if (chosen) SpiritColors.blueTint else SpiritColors.surfaceWhite)
                    .border(
                        1.dp,
                        if (chosen) SpiritColors.bluePrimary else SpiritColors.borderSoft,
                        shape,
                    )
                    .clickable(role = Role.Tab, onClick = { onSelect(value) })
                    .semantics { this.selected = chosen }
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Colour and weight are overridden on the base style, so the chosen chip reads
                // darker and semi-bold. maxLines 1 keeps every chip one line tall.
                BasicText(
                    label,
                    style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(
                        color = if (chosen) SpiritColors.blueDeep else SpiritColors.textSecondary,
                        fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A stateless pill for one choice: the caller owns selected and decides in onClick what changes.
 * Two of these act as a radio pair only if the caller keeps their states exclusive. Unlike ChipRow
 * chips it has no outer vertical padding, so the visible pill fills the whole 48 dp minimum.
 */
@Composable
fun ChoiceChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(999.dp)
    // clip comes before background and border, so both follow the pill shape. The padding after
    // clickable keeps the padded area tappable.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (selected) SpiritColors.blueTint else SpiritColors.surfaceWhite)
            .border(
                1.dp,
                if (selected) SpiritColors.bluePrimary else SpiritColors.borderSoft,
                shape,
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(
                color = if (selected) SpiritColors.blueDeep else SpiritColors.textSecondary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            ),
            maxLines = 1,
        )
    }
}

/**
 * A bottom sheet over a dimmed scrim. Tapping the scrim and tapping the close button both call
 * onClose. The caller shows or hides the sheet by composing it or not. The content slot scrolls
 * under a fixed title row.
 */
@Composable
fun Chooser(
    title: String,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The scrim fills the screen and is itself clickable, so any tap outside the sheet closes it.
    // BottomCenter alignment pins the sheet to the bottom edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SpiritColors.scrim)
            .clickable(role = Role.Button, onClickLabel = "Close", onClick = onClose),
        contentAlignment = Alignment.BottomCenter,
    ) {
        val shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 0.dp)
                .clip(shape)
                .background(SpiritColors.surfaceWhite)
                // Absorbs taps on the sheet so they don't reach the scrim behind it.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
        ) {
            // In the title row, weight(1f) gives the title whatever width the close button leaves.
            // Heading semantics let screen-reader users jump to it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 8.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    title,
                    Modifier
                        .weight(1f)
                        .semantics { heading() },
                    style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
                )
                SpiritIconButton(
                    glyph = SpiritIconPaths.Close,
                    contentDescription = "Close",
                    onClick = onClose,
                )
            }
            // Only the content scrolls, so the title and close button stay in place however long
            // the list of choices is.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 20.dp),
            ) {
                content()
            }
        }
    }
}

/** The listing editor's details step: title, category, description, photos, video and where. */
@Composable
fun DetailsStep(
    ui: ListingEditorUi,
    actions: ListingEditorActions,
) {
    val radiusKm = ui.radiusKm
    val inPerson = ui.inPerson
    SpiritTextField(
        value = ui.title,
        onValueChange = actions.onTitle,
        placeholder = "Title, e.g. Logo design for small businesses",
        leadingIcon = SpiritIconPaths.Store,
    )
    Spacer(Modifier.height(12.dp))
    // Looks up the chosen category by id. When categoryId is unset or not among categories, the
    // value is null and PickerField shows its label as a placeholder.
    val category = ui.categories.firstOrNull { it.id == ui.categoryId }
    PickerField(
        label = "Service category",
        value = category?.name,
        onClick = actions.onChooseCategory,
    )
    Spacer(Modifier.height(12.dp))
    // The supporting line shows the running count against descriptionMax, for example 120 / 500.
    // This composable does not cut input at the limit.
    SpiritTextArea(
        value = ui.description,
        onValueChange = actions.onDescription,
        label = "What you offer",
        supporting = "${ui.description.length} / ${ui.descriptionMax}",
    )

    // The label counts photos against the cap, for example Photos (2 of 6).
    MarketSectionLabel("Photos (${ui.photos.size} of ${ui.maxPhotos})")
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each tile's remove button captures that tile's index, so a tap calls onRemovePhoto with
        // the position the photo had when the row was composed.
        ui.photos.forEachIndexed { index, photo ->
            Box(contentAlignment = Alignment.TopStart) {
                PhotoBox(photo, "Photo ${index + 1}")
                SpiritIconButton(
                    glyph = SpiritIconPaths.Close,
                    contentDescription = "Remove photo ${index + 1}",
                    onClick = { actions.onRemovePhoto(index) },
                    modifier = Modifier.align(Alignment.TopEnd),
                )
            }
        }
        // The add tile appears only while the count is below the cap. With maxPhotos 6, five
        // photos show it and six hide it, so the UI stops offering the action at the limit.
        if (ui.photos.size < ui.maxPhotos) {
            val addShape = RoundedCornerShape(12.dp)
            Box(
                Modifier
                    .size(72.dp)
                    .clip(addShape)
                    .background(SpiritColors.blueTint)
                    .border(1.dp, SpiritColors.borderSoft, addShape)
                    .clickable(role = Role.Button, onClickLabel = "Add a photo", onClick = actions.onAddPhoto),
                contentAlignment = Alignment.Center,
            ) {
                SpiritIcon(SpiritIconPaths.Plus, size = 24.dp, tint = SpiritColors.bluePrimary)
            }
        }
    }
    BasicText(
        "Photos are re-encoded on your phone and again by Spirit, which removes location, camera" +
            " and time details. Don't show your home or anything that identifies where you live.",
        Modifier.padding(top = 4.dp),
        style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
    )

    MarketSectionLabel("Video (optional, up to 30 seconds)")
    val thumb = ui.videoThumb
    val videoLabel = ui.videoLabel
    val thumbShape = RoundedCornerShape(12.dp)
    // Three states in priority order. While videoBusy is set, only a progress message shows.
    // Otherwise a present clip is detected by videoLabel, not by the thumbnail. With neither, the
    // add tile shows.
    if (ui.videoBusy) {
        BasicText(
            "Preparing video\u2026 this can take a minute on some phones.",
            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
        )
    } else if (videoLabel != null) {
        Box(contentAlignment = Alignment.TopStart) {
            Box(
                Modifier.size(72.dp).clip(thumbShape).background(SpiritColors.surfaceSoft),
                contentAlignment = Alignment.Center,
            ) {
                // The thumbnail is optional. Without it, the tile still shows the play glyph and
                // the label over the plain surface.
                if (thumb != null) {
                    Image(thumb, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                // These are drawn after the image so the play glyph and the label sit on top of
                // it, with the label pinned to the bottom end.
                SpiritIcon(SpiritIconPaths.Play, size = 20.dp, tint = SpiritColors.surfaceWhite)
                BasicText(
                    videoLabel,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .background(SpiritColors.scrim)
                        .padding(horizontal = 4.dp),
                    style = SpiritTypeScale.caption.style(SpiritColors.textTertiary)
                        .copy(color = SpiritColors.surfaceWhite),
                )
            }
            // This is a sibling of the thumbnail in the outer Box, aligned TopEnd so the remove
            // button overlaps the tile's corner.
            SpiritIconButton(
                glyph = SpiritIconPaths.Close,
                contentDescription = "Remove video",
                onClick = actions.onRemoveVideo,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
    } else {
        Box(
            Modifier
                .size(72.dp)
                .clip(thumbShape)
                .background(SpiritColors.blueTint)
                .border(1.dp, SpiritColors.borderSoft, thumbShape)
                .clickable(role = Role.Button, onClickLabel = "Add a video", onClick = actions.onAddVideo),
            contentAlignment = Alignment.Center,
        ) {
            SpiritIcon(SpiritIconPaths.Play, size = 24.dp, tint = SpiritColors.bluePrimary)
        }
    }
    BasicText(
        "One short clip shows your work best. Spirit uses the first 30 seconds, re-encodes it on" +
            " your phone and removes location and camera details.",
        Modifier.padding(top = 4.dp),
        style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
    )

    MarketSectionLabel("Where")
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One boolean drives both chips: Remote is selected exactly when inPerson is false.
        // weight(1f) gives each chip half the row.
        ChoiceChip("Remote", !inPerson, Modifier.weight(1f)) { actions.onInPerson(false) }
        ChoiceChip("In person", ui.inPerson, Modifier.weight(1f)) { actions.onInPerson(true) }
    }
    // Area and radius controls exist only for in-person services. Switching to Remote removes them
    // from the screen, but this code does not clear areaId or radiusKm in the model.
    if (inPerson) {
        Spacer(Modifier.height(12.dp))
        // Same id lookup as the category: an unknown or unset areaId leaves the picker showing its
        // label.
        val area = ui.areas.firstOrNull { it.id == ui.areaId }
        PickerField(
            label = "Town or area",
            value = area?.name,
            onClick = actions.onChooseArea,
        )
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // No radius is selected when radiusKm is null. Each offered radius is selected when it
            // equals radiusKm, so with radii 5, 10 and 25 and radiusKm 10, only Within 10 km is
            // highlighted.
            ChoiceChip("No radius", radiusKm == null) { actions.onRadius(null) }
            ui.radii.forEach { km ->
                ChoiceChip("Within $km km", radiusKm == km) { actions.onRadius(km) }
            }
        }
        BasicText(
            "Only the town or area is shown, never an address or your location. Agree exact" +
                " details later, in the encrypted order chat.",
            Modifier.padding(top = 4.dp),
            style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
        )
    }
}

/**
 * The listing page stacks its overlays in one Box: the report sheet, then the order flow, then the
 * ask-the-seller overlay. Each is drawn only while its model is non-null, and a later one covers
 * an earlier one. ui may be null. In that case the top bar and body still compose with null, and
 * the order and ask overlays are skipped.
 */
@Composable
fun ListingDetailScreen(
    ui: ListingDetailUi?,
    report: ReportUi?,
    actions: ListingDetailActions,
    modifier: Modifier = Modifier,
    enabled: Boolean,
    order: OrderStartUi?,
    ask: AskUi?,
) {
    Box(Modifier.fillMaxSize()) {
        SpiritScreen(
            modifier,
            topBar = { ListingDetailTopBar(ui, actions) },
        ) {
            ListingDetailBody(ui, actions, enabled)
        }
        if (report != null) ReportSheet(report, actions)

        // A plain confirmation first; once a PIN is being entered, the PIN overlay replaces it.
        if (ui != null) {
            val total = ui.price
            // The order flow has two phases chosen by order.pin. While pin is null, the
            // confirmation overlay shows. Any non-null value switches to the PIN overlay, so the
            // caller starts PIN entry by setting pin.
            if (order != null) {
                val pin = order.pin
                if (pin == null) {
                    OrderConfirmOverlay(
                        listing = ui.title,
                        summary = "Total: $total",
                        terms = ui.policyMessage,
                        note = order.error ?: ui.orderNote,
                        busy = order.busy,
                        onConfirm = actions.onOrderConfirm,
                        onDismiss = actions.onOrderDismiss,
                    )
                } else {
                    // Both phases dismiss through onOrderDismiss. The PIN overlay shows pinError
                    // when it is set, and the general order error otherwise.
                    SpiritAppPinOverlay(
                        title = "Pay $total",
                        body = "Your app PIN, to pay from your Spirit Tokens. The payment is" +
                            " reserved for this order until it is completed.",
                        pin = pin,
                        onPinChange = actions.onPinChange,
                        onConfirm = actions.onPinConfirm,
                        onDismiss = actions.onOrderDismiss,
                        error = order.pinError ?: order.error,
                        busy = order.busy,
                    )
                }
            }
        }

        // This overlay needs the listing's shop name, so it cannot appear before ui is available.
        if (ui != null && ask != null) {
            AskSellerOverlay(ask, ui.shopName, actions.onAskText, actions.onAskSend, actions.onAskDismiss)
        }
    }
}

/** The listing editor, with its category and area choosers. */
@Composable
fun ListingEditorScreen(
    ui: ListingEditorUi,
    actions: ListingEditorActions,
    modifier: Modifier = Modifier,
) {
    // Both choosers close through this one callback.
    val onCloseChooser = actions.onCloseChooser
    Box(Modifier.fillMaxSize()) {
        SpiritScreen(
            modifier,
            topBar = { ListingEditorTopBar(ui, actions) },
        ) { ListingEditorBody(ui, actions) }
        // The two chooser flags are independent. If both were true, the area chooser, composed
        // later, would cover the category chooser.
        if (ui.choosingCategory) {
            Chooser("Service category", onCloseChooser) { CategoryChoices(ui, actions) }
        }
        if (ui.choosingArea) {
            Chooser("Town or area", onCloseChooser) { AreaChoices(ui, actions) }
        }
    }
}

/** Photos and the video clip, if there is one, in one swipeable gallery. */
@Composable
fun ListingGallery(ui: ListingDetailUi, onShareVideo: () -> Unit) {
    // The page count is the number of photos plus one page for the clip when videoLabel is set.
    // Three photos and a video give four pages and four dots.
    val hasVideo = ui.videoLabel != null
    val total = ui.photos.size + if (hasVideo) 1 else 0
    // Returning before the pager state is created means a listing with no media shows no gallery
    // at all, not an empty pager.
    if (total == 0) return
    val state = rememberPagerState(pageCount = { total })
    Box(Modifier.fillMaxWidth()) {
        // A square pager with a short 150 ms snap animation, keyed by page index.
        HorizontalPager(
            state = state,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(SpiritColors.surfaceSoft),
            flingBehavior = PagerDefaults.flingBehavior(
                state = state,
                snapAnimationSpec = tween(durationMillis = 150),
            ),
            key = { it },
        ) { page ->
            ListingGalleryPage(hasVideo, ui, onShareVideo, page)
        }
        // The dots follow state.currentPage and are drawn over the bottom centre of the pager.
        MarketDots(total, state.currentPage, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
fun MyListingSheet(
    ui: MyListingUi,
    actions: MyListingsActions,
    busy: Boolean,
    onDismiss: () -> Unit,
) {
    // onDismiss goes both to the sheet and to its body, so closing from inside the body and from
    // outside take the same path.
    MarketSheet(onDismiss) { MyListingSheetBody(ui, onDismiss, actions, busy) }
}

/** The seller's own listings, with a sheet for the one that is selected. */
@Composable
fun MyListingsScreen(
    ui: MyListingsUi,
    actions: MyListingsActions,
    modifier: Modifier = Modifier,
) {
    // Holds only the selected listing's id, not the listing, so the sheet always shows current
    // data from ui.listings. It is kept with remember, so it resets when the screen leaves
    // composition.
    var selected by remember { mutableStateOf<String?>(null) }
    Box(Modifier.fillMaxSize()) {
        SpiritScreen(
            modifier,
            topBar = { MyListingsTopBar(actions, ui) },
        ) { MyListingsBody(ui, actions) { selected = it } }
        // If the selected id is no longer in ui.listings, the lookup yields null and the sheet
        // disappears even though selected is not reset. Dismissing sets it back to null.
        ui.listings.firstOrNull { it.id == selected }?.let { listing ->
            MyListingSheet(listing, actions, ui.busy) { selected = null }
        }
    }
}

/**
 * A fixed 72 dp rounded tile. It shows the bitmap cropped to fill when present, and a placeholder
 * glyph otherwise. description is used only for the image.
 */
@Composable
fun PhotoBox(bitmap: ImageBitmap?, description: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier
            .size(72.dp)
            .clip(shape)
            .background(SpiritColors.surfaceSoft)
            .border(1.dp, SpiritColors.borderSoft, shape),
        contentAlignment = Alignment.Center,
    ) {
        if (bitmap != null) {
            Image(bitmap, description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            SpiritIcon(SpiritIconPaths.Image, size = 24.dp, tint = SpiritColors.textTertiary)
        }
    }
}

/**
 * A tappable field that opens a chooser instead of taking text. With value null it shows label as
 * a grey placeholder; otherwise it shows value in the primary colour. Accessibility announces
 * label as the description and value as the state, and the inner text clears its own semantics so
 * nothing is read twice.
 */
@Composable
fun PickerField(
    label: String,
    value: String?,
    onClick: () -> Unit,
) {
    // A 23 dp radius is half the 46 dp minimum height, which gives rounded pill ends at the
    // minimum size.
    val shape = RoundedCornerShape(23.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .clip(shape)
            .background(SpiritColors.surfaceField)
            .border(1.dp, SpiritColors.borderSoft, shape)
            .clickable(role = Role.Button, onClickLabel = label, onClick = onClick)
            .padding(horizontal = 16.dp)
            .semantics {
                contentDescription = label
                if (value != null) stateDescription = value
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(
            value ?: label,
            Modifier
                .weight(1f)
                .clearAndSetSemantics { },
            style = SpiritTypeScale.field.style(SpiritColors.textPrimary).copy(
                color = if (value == null) SpiritColors.textSecondary else SpiritColors.textPrimary,
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        SpiritIcon(SpiritIconPaths.ChevronRight, size = 20.dp, tint = SpiritColors.iconMuted)
    }
}

/**
 * Price and days stay raw strings in the model, and this step does not parse or check them. The
 * keyboard types are only hints: the price keyboard allows a decimal point, while days uses a
 * whole-number keyboard.
 */
@Composable
fun PricingStep(
    ui: ListingEditorUi,
    actions: ListingEditorActions,
) {
    SpiritTextField(
        value = ui.price,
        onValueChange = actions.onPrice,
        placeholder = "Price in GH\u20b5, e.g. 250",
        leadingIcon = SpiritIconPaths.Wallet,
        keyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    BasicText(
        "Buyers will pay in Spirit Tokens once ordering is available (1 ST = GH\u20b51.00).",
        Modifier.padding(start = 16.dp, top = 4.dp),
        style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
    )
    Spacer(Modifier.height(12.dp))
    SpiritTextField(
        value = ui.days,
        onValueChange = actions.onDays,
        placeholder = "Delivery time in days, e.g. 5",
        leadingIcon = SpiritIconPaths.Clock,
        keyboard = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

@Composable
fun ProviderScreen(
    ui: ProviderUi,
    onClose: () -> Unit,
    onOpenListing: (Any?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A thin wrapper: onClose goes to the top bar and onOpenListing goes to the body.
    SpiritScreen(
        modifier,
        topBar = { ProviderTopBar(ui, onClose) },
    ) { ProviderBody(ui, onOpenListing) }
}

/**
 * The editor's last step: a summary card, the rules acknowledgement toggle and a link to the
 * rules. The toggle only mirrors ui.acknowledged and reports changes through onAcknowledge.
 */
@Composable
fun PublishStep(
    ui: ListingEditorUi,
    actions: ListingEditorActions,
) {
    SpiritCard { PublishSummary(ui) }
    Spacer(Modifier.height(16.dp))
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            BasicText(
                "I confirm this service follows the Spirit Services rules",
                style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary),
            )
            BasicText(
                "No illegal, dangerous, sexual, financial-scheme or copied services." +
                    " Spirit reviews every listing.",
                style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
            )
        }
        Spacer(Modifier.width(12.dp))
        // The toggle repeats the visible sentence as its content description, because the text
        // beside it is a separate node that a screen reader would not tie to the switch.
        SpiritToggle(
            checked = ui.acknowledged,
            onCheckedChange = actions.onAcknowledge,
            label = "I confirm this service follows the Spirit Services rules",
        )
    }
    MarketTextLink("Read the Spirit Services rules", actions.onRules)
}

/**
 * The report flow uses one sheet with two states chosen by ui.sent: first a form with a reason, an
 * optional note and send or cancel, then a thank-you with Done. The scrim, Cancel and Done all
 * close through onCloseReport.
 */
@Composable
fun ReportSheet(
    ui: ReportUi,
    actions: ListingDetailActions,
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(SpiritColors.scrim)
            .clickable(role = Role.Button, onClickLabel = "Close", onClick = actions.onCloseReport),
        contentAlignment = Alignment.BottomCenter,
    ) {
        val shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp)
        // imePadding comes before verticalScroll, so the sheet's content lifts above the keyboard
        // and can still scroll to the note field and the buttons.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(SpiritColors.surfaceWhite)
                // Absorbs taps on the sheet so they don't reach the scrim behind it.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            if (ui.sent) {
                BasicText(
                    "Thank you",
                    Modifier.semantics { heading() },
                    style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
                )
                Spacer(Modifier.height(8.dp))
                BasicText(
                    "Spirit's moderators will look at this listing. The seller is not told who" +
                        " reported it.",
                    style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
                )
                Spacer(Modifier.height(20.dp))
                MarketPrimaryButton("Done", onClick = actions.onCloseReport)
            } else {
                BasicText(
                    "Report this listing",
                    Modifier.semantics { heading() },
                    style = SpiritTypeScale.title.style(SpiritColors.textPrimary),
                )
                Spacer(Modifier.height(4.dp))
                BasicText(
                    "Your report goes to Spirit's moderators. The seller is not told who reported" +
                        " it.",
                    style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
                )
                Spacer(Modifier.height(12.dp))
                // Reasons are code-to-label pairs. A row is chosen when its code equals
                // ui.selected, and a tap sends the code, not the label.
                ui.reasons.forEach { (code, label) ->
                    val chosen = code == ui.selected
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(
                                role = Role.RadioButton,
                                onClick = { actions.onReason(code) },
                            )
                            .semantics { selected = chosen }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The radio circle is a 20 dp ring with 5 dp padding, which leaves a 10 dp
                        // inner dot that is filled only when the row is chosen.
                        Box(
                            Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .border(
                                    2.dp,
                                    if (chosen) SpiritColors.bluePrimary else SpiritColors.borderStrong,
                                    CircleShape,
                                )
                                .padding(5.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            if (chosen) {
                                Box(
                                    Modifier.fillMaxSize().clip(CircleShape)
                                        .background(SpiritColors.bluePrimary),
                                )
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        BasicText(label, style = SpiritTypeScale.body.style(SpiritColors.textPrimary))
                    }
                }
                Spacer(Modifier.height(12.dp))
                SpiritTextArea(
                    value = ui.note,
                    onValueChange = actions.onNote,
                    label = "What happened? (optional)",
                    supporting = "${ui.note.length} / ${ui.noteMax}",
                )
                // The error shows just above the send button, and the form keeps the chosen reason
                // and the note in place.
                ui.error?.let { error ->
                    SpiritNotice(
                        message = error,
                        tone = SpiritNoticeTone.Caution,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Sending is enabled only with a reason chosen and the note within its limit. With
                // noteMax 500, a 501-character note disables it. While sending, the button shows
                // as busy.
                MarketPrimaryButton(
                    text = "Send report",
                    onClick = actions.onSendReport,
                    enabled = ui.selected != null && ui.note.length <= ui.noteMax,
                    busy = ui.sending,
                )
                Spacer(Modifier.height(8.dp))
                MarketSecondaryButton(
                    text = "Cancel",
                    onClick = actions.onCloseReport,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** The seller's identity row, tappable into their shop page, with their rating. */
@Composable
fun SellerRow(ui: ListingDetailUi, onOpenShop: () -> Unit) {
    val shopHandle = ui.shopHandle
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(role = Role.Button, onClickLabel = "Open the shop", onClick = onOpenShop)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar is seeded by the shop handle, so the same shop gets the same generated avatar
        // wherever that seed is used.
        SpiritAvatar(username = shopHandle, size = 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            BasicText(
                ui.shopName,
                style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            val rated = ui.reviews
            val average = rated?.average
            // Checking both average and rated for null lets the compiler smart-cast them. A count
            // of zero is treated as no reviews even when an average is present.
            if (average != null && rated != null && rated.count > 0L) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BasicText(
                        "@$shopHandle \u00b7 ",
                        style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
                        maxLines = 1,
                    )
                    // weight with fill false lets the rating line shrink beside the handle without
                    // stretching across the row.
                    RatingLine(average, rated.count, Modifier.weight(1f, fill = false))
                }
            } else {
                BasicText(
                    "@$shopHandle \u00b7 No reviews yet",
                    style = SpiritTypeScale.caption.style(SpiritColors.textTertiary),
                    maxLines = 1,
                )
            }
        }
        SpiritIcon(SpiritIconPaths.ChevronRight, size = 20.dp, tint = SpiritColors.textTertiary)
    }
}

/** The marketplace home, with its menu and its sort choices. */
@Composable
fun ServicesHomeScreen(
    state: ServicesHomeState,
    actions: ServicesHomeActions,
    onOpenListing: (Any?) -> Unit,
    modifier: Modifier = Modifier,
    primaryBadge: Int,
    secondaryBadge: Int,
) {
    // Menu visibility is local UI state. It is kept with remember, so it resets when the screen
    // leaves composition.
    var showOrders by remember { mutableStateOf(false) }
    var showSort by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        SpiritScreen(
            modifier,
            topBar = { ServicesHomeTopBar(state) { showOrders = true } },
            bottomBar = { ServicesHomeBottomBar(onOpenListing, primaryBadge, secondaryBadge) },
        ) {
            ServicesHomeBody(state, actions) { showSort = true }
        }

        val hasShop = state.hasShop
        val ordersAction = state.ordersAction
        // listOfNotNull drops the entries whose conditions fail and keeps the rest in order. My
        // orders needs ordersAction, My listings needs a shop, and Seller dashboard needs both.
        // Disputes needs hasDisputes, while Sell something and Help always appear. With a shop, no
        // ordersAction and no disputes, the menu is My listings, Sell something, Help.
        val menu = listOfNotNull(
            ordersAction?.let { MarketMenuItem("My orders", SpiritIconPaths.FileText, actions.onOrders, it) },
            if (hasShop) MarketMenuItem("My listings", SpiritIconPaths.Store, actions.onSell) else null,
            if (hasShop && ordersAction != null) {
                MarketMenuItem("Seller dashboard", SpiritIconPaths.Dashboard, actions.onDashboard)
            } else {
                null
            },
            MarketMenuItem("Sell something", SpiritIconPaths.Plus, actions.onSellSomething),
            if (state.hasDisputes) {
                MarketMenuItem("Disputes", SpiritIconPaths.TriangleAlert, actions.onDisputes)
            } else {
                null
            },
            MarketMenuItem("Help", SpiritIconPaths.Help, actions.onHelp),
        )
        val sort = state.sort
        val onSort = actions.onSort
        // One entry per MarketSort value, in declaration order, with the current sort marked
        // selected. Choosing an entry calls onSort with it.
        val sortMenu = MarketSort.entries.map { entry ->
            MarketMenuItem(entry.label, null, { onSort(entry.name) }, selected = entry == sort)
        }

        // The menus are composed after the screen inside the Box so they sit above it. Each one
        // closes by clearing its own flag.
        if (showOrders) {
            MarketMenu(ArrayList(menu)) { showOrders = false }
        }
        if (showSort) {
            MarketMenu(ArrayList(sortMenu)) { showSort = false }
        }
    }
}

/** What the marketplace actually is, and what may be listed on it. */
@Composable
fun ServicesRulesScreen(onClose: () -> Unit, modifier: Modifier = Modifier) {
    // A thin wrapper: onClose goes to the top bar, and the body takes no parameters.
    SpiritScreen(
        modifier,
        topBar = { ServicesRulesTopBar(onClose) },
    ) { ServicesRulesBody() }
}

/** Shop setup. */
@Composable
fun ShopSetupScreen(
    ui: ShopSetupUi,
    actions: ShopSetupActions,
    modifier: Modifier = Modifier,
) {
    // The same ShopSetupActions object is passed to both the top bar and the body.
    SpiritScreen(
        modifier,
        topBar = { ShopSetupTopBar(actions) },
    ) { ShopSetupBody(ui, actions) }
}

/** Step progress for the listing editor. */
@Composable
fun Steps(step: EditorStep) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A step's bar is blue when the step is behind or at the current one. At the second step,
        // the first is reached, the second is current, and later steps stay cool grey. Only the
        // current label is dark and semi-bold.
        EditorStep.entries.forEachIndexed { index, item ->
            val reached = item.ordinal < step.ordinal
            val current = item == step
            // Selected semantics mark only the current step, so screen readers can tell which step
            // the editor is on.
            Column(
                Modifier
                    .weight(1f)
                    .semantics { selected = current },
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(
                            if (!reached && !current) SpiritColors.backgroundCool
                            else SpiritColors.bluePrimary,
                        ),
                )
                Spacer(Modifier.height(4.dp))
                BasicText(
                    "${index + 1}. ${item.label}",
                    style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(
                        color = if (current) SpiritColors.blueDeep else SpiritColors.textTertiary,
                        fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
            }
        }
    }
}

/** Formats an amount given in hundredths as GH₵ with two decimals. */
fun Long.ghs(): String =
    String.format("GH\u20b5%d.%02d", this / 100, this % 100)
