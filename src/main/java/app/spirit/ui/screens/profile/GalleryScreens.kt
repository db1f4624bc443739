/*
 * Builds the profile and gallery screens in Compose, plus their overlays, as stateless functions
 * that draw a `ui` value and report taps through callbacks or action objects. The screen wrappers
 * hand a top bar and body to `SpiritScreen`. `ProfilePage` keeps the selected section and passes a
 * lazy-grid builder down to `ProfileFrame`, which draws the identity header and that grid.
 * `mediaSection` fills the grid for the photo and video tabs, with the same `"t:<id>"` tile keys
 * that `GalleryScreen` uses to scroll to a tile. Only the menu-open flag and the chosen section
 * are held here, both in saveable state; everything else comes from the caller on each
 * recomposition.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import app.spirit.ui.components.SpiritAppPinOverlay
import app.spirit.ui.components.SpiritAvatar
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.services.ListingTileGrid
import app.spirit.ui.screens.services.MarketPlaceholders
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritGradients
import app.spirit.ui.theme.SpiritShadow
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.spiritShadow
import app.spirit.ui.theme.style

/**
 * Dashed-free add card used as a large tap target: when `enabled` is false the click is switched
 * off and only the icon turns grey, while the title and hint keep their colours. It is a separate
 * overload from the small grid `AddTile(video, onClick)` further down, and Kotlin picks between
 * them by parameter list.
 */
@Composable
internal fun AddTile(icon: List<String>, title: String, hint: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    // Clip comes before background and border so both follow the 24dp rounded shape, and the inner
    // padding comes after `clickable` so the whole card, padding included, takes the tap.
    Column(
        modifier
            .heightIn(min = 100.dp)
            .clip(shape)
            .background(SpiritColors.surfaceWhite)
            .border(1.dp, SpiritColors.borderStrong, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SpiritIcon(icon, size = 32.dp, tint = if (enabled) SpiritColors.bluePrimary else SpiritColors.textTertiary)
        Spacer(Modifier.height(8.dp))
        BasicText(title, style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary).copy(fontWeight = FontWeight.SemiBold))
        BasicText(hint, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(textAlign = TextAlign.Center))
    }
}

/**
 * Thin wrapper with no bottom bar: top bar and body both get the same `ui` and `actions`, so any
 * state change redraws both together.
 */
@Composable
fun AddToGalleryScreen(ui: AddGalleryUi, actions: AddGalleryActions, modifier: Modifier = Modifier) = SpiritScreen(
    modifier,
    topBar = { AddToGalleryTopBar(ui, actions) },
    bottomBar = null,
) { AddToGalleryContent(ui, actions) }

/**
 * Pill-shaped single-choice chip; the 999dp corner radius is larger than any chip height, so the
 * ends are always fully round.
 */
@Composable
internal fun FilterChip(modifier: Modifier = Modifier, label: String, onClick: () -> Unit, selected: Boolean) {
    val shape = RoundedCornerShape(999.dp)
    // The `RadioButton` role together with the `selected` semantics lets accessibility services
    // announce the chip as one option of a group and report whether it is chosen.
    Box(
        modifier
            .heightIn(min = 40.dp)
            .clip(shape)
            .background(if (selected) SpiritColors.bluePrimary else SpiritColors.surfaceWhite)
            .border(1.dp, if (selected) SpiritColors.bluePrimary else SpiritColors.borderSoft, shape)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The base style is overridden by `copy`, so the selected state shows white SemiBold text
        // on blue and the unselected state shows secondary-colour Normal text on white.
        BasicText(
            label,
            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(
                color = if (selected) SpiritColors.surfaceWhite else SpiritColors.textSecondary,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            ),
            maxLines = 1,
        )
    }
}

/**
 * Stacks the optional parts of a contact's public gallery: cover, name, bio and shop card each
 * appear only when their value is non-null, and the gallery header and grid appear only when there
 * is at least one tile.
 */
@Composable
internal fun ContactGalleryBlock(name: String, ui: ContactGalleryUi, actions: ContactGalleryActions) {
    val tiles = ui.tiles
    Column(Modifier.fillMaxWidth()) {
        ui.cover?.let {
            Image(it, contentDescription = "Cover photo", modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(24.dp)), contentScale = ContentScale.Crop)
            Spacer(Modifier.height(12.dp))
        }
        ui.displayName?.let { BasicText(it, Modifier.fillMaxWidth(), style = SpiritTypeScale.title.style(SpiritColors.textPrimary).copy(textAlign = TextAlign.Center)) }
        ui.bio?.let { Spacer(Modifier.height(4.dp)); BasicText(it, Modifier.fillMaxWidth(), style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(textAlign = TextAlign.Center)) }
        ui.shopHandle?.let { handle -> Spacer(Modifier.height(12.dp)); ShopCard(handle, actions.onOpenShop) }
        if (tiles.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // The subtitle picks singular or plural per count; for example, 1 photo and 3 videos
            // gives "1 photo · 3 videos", and 0 of both gives "0 photos · 0 videos".
            SpiritListRow(
                title = "@$name's Gallery",
                subtitle = "${ui.photos} ${if (ui.photos == 1) "photo" else "photos"} · ${ui.videos} ${if (ui.videos == 1) "video" else "videos"}",
                onClick = actions.onOpenGallery,
                leading = { SpiritIcon(SpiritIconPaths.Image, size = 20.dp, tint = SpiritColors.iconMuted) },
                trailing = { SpiritIcon(SpiritIconPaths.ChevronRight, size = 20.dp, tint = SpiritColors.iconMuted) },
            )
            // Only the first six tiles are shown, so at three per row this grid never grows beyond
            // two rows.
            GalleryGrid(tiles.take(6), actions.onOpenTile)
        }
    }
}

/**
 * Wrapper that passes the same `builder` to both the top bar and the content, with no bottom bar.
 */
@Composable
internal fun EditProfileScreen(ui: EditProfileUi, builder: EditProfileActions, modifier: Modifier = Modifier) = SpiritScreen(
    modifier,
    topBar = { EditProfileTopBar(builder) },
    bottomBar = null,
) { EditProfileContent(ui, builder) }

/**
 * A plain non-lazy grid of three columns with 2dp gaps, meant for short lists such as the six-tile
 * preview above.
 */
@Composable
internal fun GalleryGrid(tiles: List<GalleryTileUi>, onOpen: (GalleryTileUi) -> Unit, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // `chunked(3)` splits the tiles into rows of at most three; for example, 5 tiles give a
        // row of 3 and a row of 2.
        tiles.chunked(3).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                row.forEach { tile -> GalleryTile(tile, Modifier.weight(1f)) { onOpen(tile) } }
                // Pads a short last row with weighted spacers so each tile keeps one third of the
                // width; the 2-tile row from the example gets 1 spacer instead of stretching its
                // tiles to halves.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The top-bar action is offered only when the viewer is the owner and the gallery is available;
 * otherwise the top bar gets null.
 */
@Composable
fun GalleryScreen(ui: GalleryUi, actions: GalleryActions, modifier: Modifier = Modifier) {
    val topBarAction: (@Composable () -> Unit)? = if (ui.owner && ui.available) {
        { GalleryTopBarAction(actions) }
    } else null
    val gridState = rememberLazyGridState()
    // Grid position of each tile, by its item key.
    val positions = ui.tiles.withIndex().associate { (index, tile) -> "t:${tile.id}" to index }
    // The effect restarts only when the grid state or the key-to-index map changes; because map
    // equality is structural, a recomposition with the same tiles does not scroll again, and a
    // `scrollTarget` missing from the map does nothing.
    LaunchedEffect(gridState, positions) { positions[actions.scrollTarget]?.let { gridState.scrollToItem(it) } }
    SpiritScreen(
        modifier,
        topBar = { GalleryTopBar(ui, actions, topBarAction) },
        bottomBar = null,
    ) { GalleryContent(ui, actions, gridState) }
}

/**
 * One square gallery cell whose spoken label is built once from the tile flags, so screen readers
 * hear the type, duration, protection and audience as a single description.
 */
@Composable
internal fun GalleryTile(ui: GalleryTileUi, modifier: Modifier, onClick: () -> Unit) {
    val duration = ui.durationLabel
    val video = ui.video
    val protected = ui.protected
    // A 0dp corner radius keeps the tiles square-edged so they butt against each other in the
    // grid.
    val shape = RoundedCornerShape(0.dp)
    // For example, a video with duration "0:42", not protected and not for everyone, reads "Video,
    // 0:42, Contacts only"; a protected photo for everyone reads "Photo, Protected view,
    // Everyone".
    val label = buildString {
        append(if (video) "Video" else "Photo")
        if (duration != null) append(", ").append(duration)
        if (protected) append(", Protected view")
        append(if (ui.everyone) ", Everyone" else ", Contacts only")
    }
    // `aspectRatio(1f)` derives the height from the weighted width, so every tile is square
    // whatever the row width.
    Box(
        modifier
            .aspectRatio(1f)
            .clip(shape)
            .background(SpiritColors.surfaceSoft)
            .clickable(role = Role.Button, onClickLabel = "Open", onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // A protected tile never draws its thumbnail: it shows a gradient with a lock icon
        // instead.
        if (protected) {
            // `clearAndSetSemantics {}` removes the lock layer from the accessibility tree,
            // because the tile's own label already says "Protected view".
            Box(
                Modifier.fillMaxSize().background(Brush.linearGradient(SpiritGradients.mistCloud)).clearAndSetSemantics {},
                contentAlignment = Alignment.Center,
            ) {
                SpiritIcon(SpiritIconPaths.Lock, size = 20.dp, tint = SpiritColors.blueDeep)
            }
        } else {
            // A null thumbnail leaves only the soft background; the image itself has no
            // description because the parent box supplies the label.
            ui.thumb?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        // The play badge is drawn only for unprotected videos, so protected videos reveal their
        // type only through the label.
        if (video && !protected) {
            Row(
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(4.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(SpiritColors.scrim)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SpiritIcon(SpiritIconPaths.Play, size = 12.dp, tint = SpiritColors.surfaceWhite)
                if (duration != null) {
                    Spacer(Modifier.width(4.dp))
                    BasicText(duration, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(color = SpiritColors.surfaceWhite))
                }
            }
        }
    }
}

/**
 * Lays the confirm overlay over the whole screen by placing it after `SpiritScreen` in the same
 * `Box`, so it covers the top bar as well as the content.
 */
@Composable
fun GalleryViewerScreen(ui: GalleryViewerUi, actions: GalleryViewerActions, modifier: Modifier = Modifier, mediaContent: @Composable (Modifier) -> Unit) = Box(modifier.fillMaxSize()) {
    // Owner's actions; someone else's media offers saving only where its owner allows download.
    val topBarAction: (@Composable () -> Unit)? = if (ui.mine) {
        { GalleryViewerTopBarAction(actions) }
    } else if (ui.allowDownload) {
        { SpiritIconButton(SpiritIconPaths.Share, "Save", actions.onSave) }
    } else null
    SpiritScreen(
        Modifier,
        topBar = { GalleryViewerTopBar(ui, actions, topBarAction) },
        bottomBar = null,
    ) { GalleryViewerContent(ui, actions, mediaContent) }
    // The removal dialog is shown only while `confirmingRemove` is set; `busy` switches the button
    // text to "Removing…" and stops a tap on the scrim from closing the dialog mid-removal.
    if (ui.confirmingRemove) {
        val busy = ui.busy
        SpiritConfirmOverlay(
            "Remove from your gallery?",
            "It is deleted from Spirit's gallery store and contacts stop getting it. Anyone who already saved a copy keeps it.",
            if (busy) "Removing…" else "Remove",
            actions.onRemoveConfirmed,
            actions.onRemoveDismissed,
            scrimCloses = !busy,
            destructive = true,
        )
    }
}

/**
 * Small rounded info pill; `accent` swaps the soft background and muted icon and text for the
 * success tint and ink.
 */
@Composable
internal fun InfoChip(icon: List<String>, label: String, accent: Boolean = false) {
    val shape = RoundedCornerShape(999.dp)
    Row(
        Modifier
            .clip(shape)
            .background(if (accent) SpiritColors.successTint else SpiritColors.surfaceSoft)
            .border(1.dp, SpiritColors.borderSoft, shape)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpiritIcon(icon, size = 16.dp, tint = if (accent) SpiritColors.successInk else SpiritColors.iconMuted)
        Spacer(Modifier.width(4.dp))
        BasicText(label, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(color = if (accent) SpiritColors.successInk else SpiritColors.textSecondary))
    }
}

/**
 * Wrapper for one licence's detail; the top bar gets both the data and the back callback, the body
 * only the data.
 */
@Composable
fun OpenSourceLicenceDetailScreen(ui: LicenceDetailUi, onBack: () -> Unit, modifier: Modifier = Modifier) = SpiritScreen(
    modifier,
    topBar = { LicenceDetailTopBar(ui, onBack) },
    bottomBar = null,
) { LicenceDetailContent(ui) }

/**
 * Wrapper for the licence list; a tap reports a licence through `onLicence` with a `String`, and
 * back goes only to the top bar.
 */
@Composable
fun OpenSourceLicencesScreen(ui: OpenSourceLicencesUi, onLicence: (String) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) = SpiritScreen(
    modifier,
    topBar = { OpenSourceLicencesTopBar(onBack) },
    bottomBar = null,
) { OpenSourceLicencesContent(ui, onLicence) }

/**
 * Screen shell for profile pages: it draws the top bar with the overflow menu toggle, the identity
 * header and a lazy grid built by `gridContent`, and it owns whether the menu is open.
 */
@Composable
fun ProfileFrame(
    ui: ProfileIdentityUi,
    onBack: () -> Unit,
    content: List<ProfileMenuItem>,
    modifier: Modifier = Modifier,
    title: String = "Profile",
    onEdit: (() -> Unit)?,
    onAvatar: (() -> Unit)?,
    headerContent: (@Composable () -> Unit)?,
    bottomBar: (@Composable () -> Unit)?,
    gridContent: LazyGridScope.() -> Unit,
) {
    // `rememberSaveable` keeps the menu open across configuration changes such as rotation.
    var menuOpen by rememberSaveable { mutableStateOf(false) }
    Box(modifier.fillMaxSize()) {
        // The top bar receives the menu items, the open flag and separate open and close lambdas,
        // so opening and closing the menu always goes through this one flag.
        SpiritScreen(
            Modifier,
            topBar = { ProfileFrameTopBar(title, onBack, content, menuOpen, { menuOpen = true }, { menuOpen = false }) },
            bottomBar = bottomBar,
        ) { ProfileFrameContent(ui, onEdit, onAvatar, headerContent, gridContent) }
        // Over the whole screen, not just the content.
        if (menuOpen) ProfileMenu(content, onDismiss = { menuOpen = false })
    }
}

/**
 * Header row with avatar, names, bio, optional extra subtitle and an optional edit button; a null
 * `onAvatar` or `onEdit` turns that control off.
 */
@Composable
fun ProfileIdentityHeader(
    ui: ProfileIdentityUi,
    onEdit: (() -> Unit)?,
    onAvatar: (() -> Unit)?,
    subtitleContent: (@Composable () -> Unit)?,
) {
    val username = ui.username
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The avatar is clipped to a circle before the optional `clickable`, so the ripple and hit
        // area follow the circle; with no `onAvatar` the plain `Modifier` adds nothing.
        val avatarModifier = Modifier
            .clip(CircleShape)
            .then(
                if (onAvatar != null) {
                    Modifier.clickable(role = Role.Button, onClickLabel = "Profile picture", onClick = onAvatar)
                } else {
                    Modifier
                },
            )
        SpiritAvatar(ui.username, avatarModifier, 88.dp, ui.photo)
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            val name = ui.displayName
            // Exactly one line carries the heading semantics: the display name when there is one,
            // otherwise the `@username` line, which then also takes the large display style.
            if (name != null) {
                BasicText(
                    name,
                    Modifier.semantics { heading() },
                    style = SpiritTypeScale.display.style(SpiritColors.textPrimary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                BasicText("@$username", style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary).copy(color = SpiritColors.textSecondary), overflow = TextOverflow.Ellipsis, maxLines = 1)
            } else {
                BasicText("@$username", Modifier.semantics { heading() }, style = SpiritTypeScale.display.style(SpiritColors.textPrimary), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // A bio is cut to three lines with an ellipsis so a long one cannot push the header
            // taller without limit.
            ui.bio?.let { Spacer(Modifier.height(4.dp)); BasicText(it, style = SpiritTypeScale.body.style(SpiritColors.textPrimary), overflow = TextOverflow.Ellipsis, maxLines = 3) }
            if (subtitleContent != null) {
                Spacer(Modifier.height(4.dp))
                subtitleContent()
            }
        }
        // The outer 48dp box is the touch target and holds the spoken label; the inner 36dp box is
        // only the visible button.
        if (onEdit != null) {
            Box(Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).clickable(role = Role.Button, onClickLabel = "Edit profile", onClick = onEdit).semantics { contentDescription = "Edit profile" }, contentAlignment = Alignment.Center) {
                Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(SpiritColors.surfaceSoft).border(1.dp, SpiritColors.borderSoft, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                    SpiritIcon(SpiritIconPaths.Pencil, size = 16.dp, tint = SpiritColors.navyPrimary)
                }
            }
        }
    }
}

/**
 * Opens the menu as a popup window anchored at the top-end corner; dismiss requests from outside
 * the popup go to `onDismiss`.
 */
@Composable
private fun ProfileMenu(content: List<ProfileMenuItem>, onDismiss: () -> Unit) {
    // Anchored at the top end, shifted down past the top bar and slightly inward.
    val density = LocalDensity.current
    // The dp offsets become whole pixels for the current density; at density 2.0 the offset is
    // (-16, 128), i.e. 16px left of the right edge and 128px down.
    val belowButton = with(density) { 64.dp.roundToPx() }
    val buttonLine = with(density) { 8.dp.roundToPx() }
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(-buttonLine, belowButton),
        onDismissRequest = onDismiss,
        properties = PopupProperties(),
    ) { ProfileMenuPanel(content, onDismiss) }
}

/**
 * Menu card between 220dp and 300dp wide that scrolls vertically when the items exceed the
 * available height.
 */
@Composable
private fun ProfileMenuPanel(items: List<ProfileMenuItem>, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier
            .widthIn(min = 220.dp, max = 300.dp)
            .spiritShadow(SpiritShadow.panel, shape, SpiritColors.surfaceWhite)
            .clip(shape)
            .background(SpiritColors.surfaceWhite)
            .border(1.dp, SpiritColors.borderSoft, shape)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A divider is drawn only where an item's group differs from the one before it; groups A,
        // A, B, A give dividers before the third and fourth items and none before the first.
        items.forEachIndexed { idx, item ->
            if (idx > 0 && item.group != items[idx - 1].group) {
                SpiritDivider()
            }
            // Danger items tint both icon and text red; the others use navy.
            val tint = if (item.danger) SpiritColors.danger else SpiritColors.navyPrimary
            // A tap closes the menu first and then runs the item action, so an action that opens
            // another screen or dialog never finds the menu still open.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(role = Role.Button, onClick = { onDismiss(); item.onClick() })
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SpiritIcon(item.icon, size = 20.dp, tint = tint)
                Spacer(Modifier.width(16.dp))
                BasicText(item.label, style = SpiritTypeScale.body.style(SpiritColors.textPrimary).copy(color = tint), overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
    }
}

/**
 * Profile screen with Photo, Video and Shop tabs: it keeps the chosen tab itself and builds the
 * grid below the header from it.
 */
@Composable
fun ProfilePage(
    ui: ProfilePageUi,
    actions: ProfilePageActions,
    content: List<ProfileMenuItem>,
    modifier: Modifier = Modifier,
    menuTitle: String = "Profile",
    menuContent: (@Composable () -> Unit)? = null,
    bottomBarContent: (@Composable () -> Unit)? = null,
    initialSection: ProfileSection = ProfileSection.Photo,
    onSectionSelected: (ProfileSection) -> Unit,
) {
    // `initialSection` seeds the state only the first time; later changes to that argument are
    // ignored because the saved value wins.
    var section by rememberSaveable { mutableStateOf(initialSection) }
    // Reports the section on first composition and again on every change, so the caller also hears
    // about the starting tab.
    LaunchedEffect(section) { onSectionSelected(section) }
    // The grid starts with a full-width tab row keyed "tabs", followed by the items for the
    // current section; every key used below is unique within the grid.
    ProfileFrame(
        ui = ui.identity,
        onBack = actions.onBack,
        content = content,
        modifier = modifier,
        title = menuTitle,
        onEdit = actions.onEdit,
        onAvatar = actions.onAvatar,
        headerContent = menuContent,
        bottomBar = bottomBarContent,
        gridContent = {
            item(key = "tabs", span = { GridItemSpan(maxLineSpan) }) {
                ProfileSectionTabs(section) { section = it }
            }
            when (section) {
                ProfileSection.Photo -> mediaSection(ui, actions, video = false)
                ProfileSection.Video -> mediaSection(ui, actions, video = true)
                // The shop tab is a single full-width grid item that holds the whole shop column.
                ProfileSection.Shop -> item(key = "shop", span = { GridItemSpan(maxLineSpan) }) {
                    ProfileShopContent(ui.shop, actions)
                }
            }
        },
    )
}

/**
 * Row of equal-width tabs in the declaration order of `ProfileSection.entries`; the exhaustive
 * `when` means a new section does not compile until it gets an icon.
 */
@Composable
internal fun ProfileSectionTabs(section: ProfileSection, onSelect: (ProfileSection) -> Unit) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            ProfileSection.entries.forEach { tab ->
                val selected = tab == section
                val color = if (selected) SpiritColors.bluePrimary else SpiritColors.textSecondary
                // Each tab is at least 48dp tall, has the `Tab` role and exposes its selected
                // state to accessibility services.
                Column(modifier = Modifier.weight(1f).heightIn(min = 48.dp).clickable(role = Role.Tab, onClick = { onSelect(tab) }).semantics { this.selected = selected }, horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        val icon = when (tab) {
                            ProfileSection.Photo -> SpiritIconPaths.Image
                            ProfileSection.Video -> SpiritIconPaths.Video
                            ProfileSection.Shop -> SpiritIconPaths.Store
                        }
                        SpiritIcon(icon, size = 20.dp, tint = color)
                        Spacer(Modifier.width(8.dp))
                        BasicText(
                            tab.label,
                            style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary).copy(
                                color = color,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            ),
                            maxLines = 1,
                        )
                    }
                    // The 2dp underline is blue under the selected tab and a soft border colour
                    // under the others, giving one continuous line across the row.
                    Box(Modifier.fillMaxWidth().height(2.dp).background(if (selected) SpiritColors.bluePrimary else SpiritColors.borderSoft))
                }
            }
        }
    }
}

/**
 * Chooses exactly one of three states: loading shows three placeholders, a missing handle or no
 * listings shows the empty state, and otherwise the listings grid.
 */
@Composable
internal fun ProfileShopContent(shop: ProfileShopUi, actions: ProfilePageActions) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        val isLoading = shop.loading
        val listings = shop.listings
        val handle = shop.handle
        if (isLoading) {
            MarketPlaceholders(3)
        } else if (handle == null || listings.isEmpty()) {
            // The button appears only when `onManageShop` is set; its text is "Create a service"
            // without a handle and "Add a service" with a handle but no listings.
            SpiritEmptyState(
                title = "No services yet",
                body = "",
                actionLabel = if (actions.onManageShop != null) if (handle == null) "Create a service" else "Add a service" else null,
                onAction = actions.onManageShop,
                icon = SpiritIconPaths.Store,
            )
        } else {
            // The handle and "Manage services" row appears only when the viewer can manage the
            // shop.
            actions.onManageShop?.let { manage ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    BasicText("@$handle", Modifier.weight(1f), style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    SpiritTextLink("Manage services", manage)
                }
            }
            ListingTileGrid(listings, { actions.onOpenListing(it.id) })
        }
    }
}

/**
 * Shop summary card with a "View Shop" button; `standalone` adds horizontal padding before the
 * clip, so that padding lies outside the tinted card and insets it from the screen edges.
 */
@Composable
private fun ShopCard(handle: String, onOpen: () -> Unit, modifier: Modifier = Modifier, standalone: Boolean = false) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier
            .fillMaxWidth()
            .then(if (standalone) Modifier.padding(horizontal = 16.dp) else Modifier)
            .clip(shape)
            .background(SpiritColors.successTint)
            .border(1.dp, SpiritColors.borderSoft, shape)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SpiritIcon(SpiritIconPaths.Store, size = 24.dp, tint = SpiritColors.successInk)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                BasicText("Shop", style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary).copy(fontWeight = FontWeight.SemiBold))
                BasicText("@$handle on Spirit Services", style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
            }
        }
        Spacer(Modifier.height(12.dp))
        SpiritSecondaryButton("View Shop", onOpen, Modifier.fillMaxWidth())
    }
}

/**
 * Draws the overlay for the current sign-out step, or nothing beyond the step's own overlay; every
 * step shown here routes dismissal through `onDismissPin`.
 */
@Composable
fun SignOutOverlays(ui: SignOutUi, onTurnOnBackup: () -> Unit, onContinue: () -> Unit, onPin: (String) -> Unit, onPinSubmit: () -> Unit, onRetry: () -> Unit, onDismissPin: () -> Unit) {
    when (ui.step) {
        // Stops here when backup is off: the only way forward is turning backup on.
        SignOutStep.BackupOff -> SpiritConfirmOverlay(
            "Turn on backup first",
            "Without a backup, signing out would lose your account for good. Turn on backup, then sign out.",
            "Turn on backup",
            onTurnOnBackup,
            onDismissPin,
        )
        SignOutStep.Confirm -> SpiritConfirmOverlay(
            "Sign out of this phone?",
            "Your account, contacts and settings stay in your encrypted backup: sign in again with your username and backup password. Messages are never backed up, so every message on this phone is deleted for good, locked chats too. Spirit Mode must be set up again and your contacts asked again. Spirit first updates your backup.",
            "Continue",
            onContinue,
            onDismissPin,
            destructive = true,
        )
        // The PIN pad sends each entry through `onPin`, and submitting goes to `onPinSubmit`; the
        // error and busy state come from `ui`.
        SignOutStep.Pin -> SpiritAppPinOverlay(
            title = "Enter your app PIN",
            body = "Then Spirit updates your backup and signs out of this phone.",
            pin = ui.pin,
            onPinChange = onPin,
            onConfirm = onPinSubmit,
            onDismiss = onDismissPin,
            error = ui.pinError,
            busy = ui.busy,
        )
        // Nothing to confirm or dismiss while signing out runs.
        SignOutStep.Working -> SpiritConfirmOverlay(
            "Signing out…",
            "Updating your backup, then removing Spirit's data from this phone.",
            "Signing out…",
            {},
            {},
            scrimCloses = false,
        )
        // Shows the error from `ui` when there is one, otherwise the default message, and offers a
        // retry.
        SignOutStep.Failed -> SpiritConfirmOverlay(
            "Couldn't sign out",
            ui.error ?: "Nothing was removed. Please try again.",
            "Try again",
            onRetry,
            onDismissPin,
        )
    }
}

/**
 * Wrapper for the trim screen; only the body gets `ui`, while the top bar works from `actions`
 * alone.
 */
@Composable
fun VideoTrimScreen(ui: TrimUi, actions: TrimActions, modifier: Modifier = Modifier) = SpiritScreen(
    modifier,
    topBar = { VideoTrimTopBar(actions) },
    bottomBar = null,
) { VideoTrimContent(ui, actions) }

/**
 * Two equal-width chips acting as one radio group: a chip is selected only when `ui` equals its
 * value, and a tap reports that value to `onPick`.
 */
@Composable
internal fun VisibilityChips(ui: GalleryVisibilityUi, onPick: (GalleryVisibilityUi) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        FilterChip(Modifier.weight(1f), "Contacts only", { onPick(GalleryVisibilityUi.Contacts) }, ui == GalleryVisibilityUi.Contacts)
        FilterChip(Modifier.weight(1f), "Everyone", { onPick(GalleryVisibilityUi.Everyone) }, ui == GalleryVisibilityUi.Everyone)
    }
}

/**
 * Full-width radio row with a tinted background when selected; `enabled` controls only the click,
 * not the look.
 */
@Composable
internal fun VisibilityRow(icon: List<String>, title: String, hint: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    val background = if (selected) SpiritColors.blueTint else SpiritColors.surfaceWhite
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(shape)
            .background(background)
            .clickable(enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpiritIcon(icon, size = 20.dp, tint = SpiritColors.iconMuted)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            BasicText(title, style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary))
            BasicText(hint, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
        }
        // Radio indicator: a 20dp ring, blue when selected, holding a 12dp blue dot only when
        // selected.
        Box(Modifier.size(20.dp).clip(CircleShape).border(2.dp, if (selected) SpiritColors.bluePrimary else SpiritColors.borderStrong, CircleShape), contentAlignment = Alignment.Center) {
            if (selected) Box(Modifier.size(12.dp).clip(CircleShape).background(SpiritColors.bluePrimary))
        }
    }
}

/**
 * Turns milliseconds into "m:ss", rounded to the nearest second. For example, 61,499 ms gives
 * 61,999 / 1000 = 61, which is "1:01", and 59,500 ms gives 60, which is "0:60" is never produced
 * because 60 / 60 = 1 and 60 % 60 = 0, giving "1:00". Negative results of the division are raised
 * to 0, so -2,000 ms gives "0:00".
 */
fun galleryDuration(ms: Long): String {
    val seconds = ((ms + 500) / 1000).coerceAtLeast(0)
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

/**
 * Adds the grid items for the photo or video tab, in this order: unavailable, error, loading,
 * empty, then tiles. Each early return means exactly one of these states is shown.
 */
internal fun LazyGridScope.mediaSection(ui: ProfilePageUi, actions: ProfilePageActions, video: Boolean) {
    // Lambda that makes an item span every column of the grid, shared by the single-item states.
    val fullRow: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    if (!ui.galleryAvailable) {
        item(key = "unavailable", span = fullRow) {
            BasicText(
                "This contact does not publish media on this platform yet.",
                modifier = Modifier.padding(vertical = 24.dp),
                style = SpiritTypeScale.caption.style(SpiritColors.textPrimary).copy(color = SpiritColors.textTertiary, textAlign = TextAlign.Center),
            )
        }
        return
    }
    if (ui.galleryError) {
        // The only error item is a tappable "Retry" text at least 44dp tall that calls
        // `onRefreshGallery`.
        item(key = "error", span = fullRow) {
            BasicText(
                "Retry",
                modifier = Modifier.padding(vertical = 16.dp).heightIn(min = 44.dp).clickable(role = Role.Button, onClickLabel = "Retry", onClick = actions.onRetry),
                style = SpiritTypeScale.caption.style(SpiritColors.textPrimary).copy(color = SpiritColors.bluePrimary, textAlign = TextAlign.Center),
            )
        }
        return
    }
    if (ui.galleryLoading) {
        // Six square placeholders keyed "loading-0" to "loading-5"; `aspectRatio(1f, false)` sizes
        // them from their width, like real tiles.
        items(6, key = { "loading-$it" }) {
            Box(Modifier.aspectRatio(1f, false).background(SpiritColors.surfaceSoft))
        }
        return
    }
    // One shared tile list feeds both tabs, split here by the `video` flag; the limit and the add
    // callback follow the same flag.
    val visible = ui.tiles.filter { it.video == video }
    val limit = if (video) ui.maxVideos else ui.maxPhotos
    val onAdd = if (video) actions.onAddVideo else actions.onAddPhoto
    if (visible.isEmpty()) {
        item(key = "empty", span = fullRow) {
            // With no add callback the empty state shows no button, because `buttonText` and
            // `onButton` are both null.
            SpiritEmptyState(
                title = if (video) "No videos yet" else "Your gallery is empty",
                body = if (video) "Short videos you add appear here." else "Everyone you allow sees this here.",
                actionLabel = if (onAdd != null) if (video) "Add a video" else "Add a photo" else null,
                onAction = onAdd,
            )
        }
        return
    }
    // The add tile sits before the tiles and only while under the limit; for example, with
    // `maxPhotos` 9, eight photos show it and nine hide it.
    if (onAdd != null && visible.size < limit) item(key = "add") { AddTile(video, onAdd) }
    // Tile keys are "t:<id>", the same scheme `GalleryScreen` uses for its scroll target.
    items(visible, key = { "t:${it.id}" }) { tile -> GalleryTileItem(tile, actions) }
}

/**
 * Square grid cell with a plus icon; its click label and content description both name the media
 * type.
 */
@Composable
private fun AddTile(video: Boolean, onClick: () -> Unit) {
    Box(Modifier.aspectRatio(1f, false).background(SpiritColors.surfaceSoft).clickable(role = Role.Button, onClickLabel = if (video) "Add video" else "Add photo", onClick = onClick).semantics { contentDescription = if (video) "Add video" else "Add photo" }, contentAlignment = Alignment.Center) {
        SpiritIcon(SpiritIconPaths.Plus, size = 24.dp, tint = SpiritColors.bluePrimary)
    }
}
