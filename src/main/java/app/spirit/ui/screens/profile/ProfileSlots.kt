/*
 * The one-off slots the profile and gallery screens in GalleryScreens call: each top bar names its
 * page and goes back through its callback, each content shows what its ui state holds and hands
 * every tap to the actions it is given.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSectionLabel
import app.spirit.ui.components.SpiritTextArea
import app.spirit.ui.components.SpiritTextButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.services.MarketPlaceholders
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

@Composable
private fun Small(text: String) = BasicText(text, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))

@Composable
private fun Problem(error: String?) { if (error != null) SpiritNotice(error, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), SpiritNoticeTone.Danger) }

@Composable
private fun ColumnScope.Scrolling(content: @Composable ColumnScope.() -> Unit) =
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), content = content)

@Composable
fun AddToGalleryTopBar(ui: AddGalleryUi, actions: AddGalleryActions) = SpiritTopBar(if (ui.editing) "Edit gallery item" else "Add to gallery", onBack = actions.onBack)

@Composable
fun ColumnScope.AddToGalleryContent(ui: AddGalleryUi, actions: AddGalleryActions) = Scrolling {
    Small("${ui.photosLeft} photos and ${ui.videosLeft} videos left")
    if (!ui.editing) Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AddTile(SpiritIconPaths.Image, "Photo", "From your phone", ui.photosLeft > 0 && !ui.busy, Modifier.weight(1f), actions.onPickPhoto)
        AddTile(SpiritIconPaths.Video, "Video", "Up to 30 seconds", ui.videoAvailable && ui.videosLeft > 0 && !ui.busy, Modifier.weight(1f), actions.onPick)
        AddTile(SpiritIconPaths.Camera, "Record", "With the camera", ui.videoAvailable && ui.videosLeft > 0 && !ui.busy, Modifier.weight(1f), actions.onRecord)
    }
    ui.selected.forEach { m ->
        SpiritListRow(if (m.video) "Video" else "Photo", trailing = { SpiritIconButton(SpiritIconPaths.Close, "Remove", { actions.onRemoveSelected(m.id) }) })
    }
    SpiritSectionLabel("Who can see it")
    VisibilityChips(ui.visibility, actions.onVisibility)
    SpiritTextField(ui.caption, actions.onCaption, "Caption", modifier = Modifier.padding(16.dp))
    if (ui.protectedAvailable) {
        SpiritToggle(ui.protectedView, actions.onProtected, "Protected view", Modifier.padding(horizontal = 16.dp))
        if (ui.protectedView) Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ui.viewSecondsChoices.forEach { s -> FilterChip(Modifier.weight(1f), "$s sec", { actions.onViewSeconds(s) }, s == ui.viewSeconds) }
        }
    }
    SpiritToggle(ui.allowDownload, actions.onAllowDownload, "Allow download", Modifier.padding(horizontal = 16.dp))
    ui.progress?.let { Small(it) }
    Problem(ui.error)
    Column(Modifier.padding(16.dp)) {
        SpiritPrimaryButton(if (ui.editing) "Save" else "Add to gallery", actions.onSubmit, enabled = (ui.editing || ui.selected.isNotEmpty()) && !ui.busy, loading = ui.busy)
    }
}

@Composable
internal fun EditProfileTopBar(actions: EditProfileActions) = SpiritTopBar("Edit profile", onBack = actions.onBack, actions = { SpiritTextButton("Save", actions.onSave) })

@Composable
internal fun ColumnScope.EditProfileContent(ui: EditProfileUi, actions: EditProfileActions) = Scrolling {
    SpiritTextField(ui.displayName, actions.onDisplayName, "Display name", modifier = Modifier.padding(16.dp))
    VisibilityChips(ui.nameVisibility, actions.onNameVisibility)
    SpiritTextArea(ui.bio, actions.onBio, "Bio")
    VisibilityChips(ui.bioVisibility, actions.onBioVisibility)
    SpiritListRow(if (ui.cover == null) "Add a cover photo" else "Change cover photo", onClick = actions.onCover)
    VisibilityChips(ui.coverVisibility, actions.onCoverVisibility)
    ui.shopHandle?.let { SpiritToggle(ui.showShop, actions.onShowShop, "Show @$it on your profile", Modifier.padding(16.dp)) }
    Problem(ui.error)
    if (ui.saved) Small("Saved")
    Column(Modifier.padding(16.dp)) { SpiritPrimaryButton("Save", actions.onSave, loading = ui.busy) }
}

@Composable
fun GalleryTopBarAction(actions: GalleryActions) = SpiritIconButton(SpiritIconPaths.Plus, "Add to gallery", actions.onAdd as () -> Unit)

@Composable
fun GalleryTopBar(ui: GalleryUi, actions: GalleryActions, action: (@Composable () -> Unit)?) =
    SpiritTopBar(ui.title, onBack = actions.onBack as () -> Unit, actions = action?.let { a -> { a() } })

@Composable
fun ColumnScope.GalleryContent(ui: GalleryUi, actions: GalleryActions, gridState: LazyGridState) {
    val onFilter = actions.onFilter as (GalleryFilterUi) -> Unit
    if (ui.breachNotice) SpiritNotice("Spirit removed items from your gallery to keep it within its limits.", Modifier.padding(16.dp), SpiritNoticeTone.Caution)
    Problem(ui.error)
    if (!ui.available) { Small("The gallery isn't available right now."); return }
    if (ui.owner) Small("${ui.photos}/${ui.maxPhotos} photos · ${ui.videos}/${ui.maxVideos} videos")
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GalleryFilterUi.entries.forEach { f -> FilterChip(Modifier.weight(1f), f.name, { onFilter(f) }, f == ui.filter) }
    }
    LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().weight(1f), state = gridState) {
        items(ui.tiles, key = { "t:${it.id}" }) { tile -> GalleryTile(tile, Modifier) { (actions.onOpen as (GalleryTileUi) -> Unit)(tile) } }
    }
}

/** One tile of the profile page's photo or video tab; a tap opens it by id. */
@Composable
internal fun GalleryTileItem(tile: GalleryTileUi, actions: ProfilePageActions) = GalleryTile(tile, Modifier) { actions.onOpenItem(tile.id) }

@Composable
fun GalleryViewerTopBarAction(actions: GalleryViewerActions) = Row {
    SpiritIconButton(SpiritIconPaths.Pencil, "Edit", actions.onEdit)
    SpiritIconButton(SpiritIconPaths.Trash, "Remove", actions.onRemove)
}

@Composable
fun GalleryViewerTopBar(ui: GalleryViewerUi, actions: GalleryViewerActions, action: (@Composable () -> Unit)?) =
    SpiritTopBar("${ui.position} of ${ui.count}", onBack = actions.onBack, actions = action?.let { a -> { a() } })

@Composable
fun ColumnScope.GalleryViewerContent(ui: GalleryViewerUi, actions: GalleryViewerActions, mediaContent: @Composable (Modifier) -> Unit) {
    Small(if (ui.mine) "Your gallery" else ui.ownerName)
    Problem(ui.error)
    if (ui.loading) MarketPlaceholders(1) else mediaContent(Modifier.fillMaxWidth().weight(1f))
    ui.caption?.let { BasicText(it, Modifier.padding(16.dp), style = SpiritTypeScale.body.style(SpiritColors.textPrimary)) }
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        InfoChip(if (ui.everyone) SpiritIconPaths.Eye else SpiritIconPaths.Contacts, if (ui.everyone) "Everyone" else "Contacts only")
        if (ui.protected) InfoChip(SpiritIconPaths.ShieldCheck, ui.viewSeconds?.let { "Protected · $it sec" } ?: "Protected", accent = true)
        if (ui.allowDownload) InfoChip(SpiritIconPaths.Share, "Download allowed")
    }
}

@Composable
fun LicenceDetailTopBar(ui: LicenceDetailUi, onBack: () -> Unit) = SpiritTopBar(ui.name.ifEmpty { "Licence" }, onBack = onBack)

@Composable
fun ColumnScope.LicenceDetailContent(ui: LicenceDetailUi) = Scrolling {
    Problem(ui.error)
    if (ui.loading) { MarketPlaceholders(3); return@Scrolling }
    ui.facts.forEach { f -> SpiritListRow(f.label, subtitle = f.value) }
    ui.texts.forEach { t ->
        SpiritSectionLabel(t.title)
        t.paragraphs.forEach { p -> BasicText(p, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = SpiritTypeScale.bodySmall.style(SpiritColors.textPrimary)) }
    }
}

@Composable
fun OpenSourceLicencesTopBar(onBack: () -> Unit) = SpiritTopBar("Open-source licences", onBack = onBack)

@Composable
fun ColumnScope.OpenSourceLicencesContent(ui: OpenSourceLicencesUi, onLicence: (String) -> Unit) = Scrolling {
    Problem(ui.error)
    if (ui.loading) { MarketPlaceholders(3); return@Scrolling }
    ui.rows.forEach { r -> SpiritListRow(r.name, subtitle = r.detail, onClick = { onLicence(r.id) }) }
}

@Composable
fun ProfileFrameTopBar(title: String, onBack: () -> Unit, items: List<ProfileMenuItem>, menuOpen: Boolean, onOpen: () -> Unit, onClose: () -> Unit) =
    SpiritTopBar(title, onBack = onBack, actions = if (items.isEmpty()) null else ({ SpiritIconButton(SpiritIconPaths.Menu, "More options", if (menuOpen) onClose else onOpen) }))

@Composable
fun ColumnScope.ProfileFrameContent(ui: ProfileIdentityUi, onEdit: (() -> Unit)?, onAvatar: (() -> Unit)?, headerContent: (@Composable () -> Unit)?, gridContent: LazyGridScope.() -> Unit) {
    ProfileIdentityHeader(ui, onEdit, onAvatar, headerContent)
    LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().weight(1f), content = gridContent)
}

@Composable
fun VideoTrimTopBar(actions: TrimActions) = SpiritTopBar("Trim video", onBack = actions.onBack, actions = { SpiritTextButton("Use", actions.onUse) })

@Composable
fun ColumnScope.VideoTrimContent(ui: TrimUi, actions: TrimActions) = Scrolling {
    ui.frame?.let { Image(it, "Video frame", Modifier.fillMaxWidth().height(240.dp), contentScale = ContentScale.Crop) }
    // A drag along the bar picks where the 30-second clip starts.
    val maxStart = (ui.durationMs - 30_000L).coerceAtLeast(0L)
    BoxWithConstraints(Modifier.fillMaxWidth().padding(16.dp)) {
        val width = with(LocalDensity.current) { maxWidth.toPx() }
        Box(Modifier.fillMaxWidth().height(48.dp).pointerInput(width, maxStart, VideoTrimScreenPointerInputHandler(width, actions, maxStart)))
    }
    val s = ui.startMs / 1000
    Small("Starts at %d:%02d".format(s / 60, s % 60))
    Small(ui.note)
    Problem(ui.error)
    Column(Modifier.padding(16.dp)) { SpiritPrimaryButton("Use this part", actions.onUse, loading = ui.busy) }
}
