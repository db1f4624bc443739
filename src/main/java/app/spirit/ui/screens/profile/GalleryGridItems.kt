/*
 * The gallery grid's items, one composable per item kind, in the order the grid builder adds them:
 * filters, counts, breach notice, error, the empty states, the tiles and the end marker. Each
 * shows what the gallery ui state holds and hands every tap to the gallery actions.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

@Composable
fun GalleryFilters(ui: GalleryUi, actions: GalleryActions) {
    @Suppress("UNCHECKED_CAST")
    val onFilter = actions.onFilter as (GalleryFilterUi) -> Unit
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        GalleryFilterUi.entries.forEach { f -> FilterChip(Modifier.weight(1f), f.name, { onFilter(f) }, f == ui.filter) }
    }
}

/** Only the owner sees how much of the photo and video limits is used. */
@Composable
fun GalleryCounts(ui: GalleryUi) {
    if (ui.owner) {
        BasicText(
            "${ui.photos}/${ui.maxPhotos} photos · ${ui.videos}/${ui.maxVideos} videos",
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary),
        )
    }
}

@Composable
fun GalleryBreachNotice(actions: GalleryActions) {
    Row(Modifier.fillMaxWidth().padding(16.dp)) {
        SpiritNotice("Spirit removed items from your gallery to keep it within its limits.", Modifier.weight(1f), SpiritNoticeTone.Caution)
        SpiritTextLink("Dismiss", actions.onDismissNotice as () -> Unit)
    }
}

@Composable
fun GalleryError(error: String) = SpiritNotice(error, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), SpiritNoticeTone.Danger)

@Composable
fun GalleryUnavailable() =
    SpiritEmptyState("Gallery unavailable", "The gallery isn't available right now.", icon = SpiritIconPaths.Image)

/** The owner's empty gallery offers the add flow while there is room. */
@Composable
fun GalleryOwnerEmpty(ui: GalleryUi, actions: GalleryActions) = SpiritEmptyState(
    "Your gallery is empty",
    "Add up to ${ui.maxPhotos} photos and ${ui.maxVideos} videos.",
    icon = SpiritIconPaths.Image,
    actionLabel = "Add to gallery",
    onAction = actions.onAdd as () -> Unit,
)

@Composable
fun GalleryEmpty() = SpiritEmptyState("Nothing here yet", "No photos or videos to show.", icon = SpiritIconPaths.Image)

/** One tile; a tap opens it through the gallery's open action. */
@Composable
fun GalleryTileCell(tile: GalleryTileUi, actions: GalleryActions) =
    GalleryTile(tile, Modifier) { (actions.onOpen as (GalleryTileUi) -> Unit)(tile) }

@Composable
fun GalleryEnd() = Spacer(Modifier.fillMaxWidth().height(24.dp))

/** The profile page's section tabs, bound to the selected section's state. */
@Composable
fun ProfileTabs(section: androidx.compose.runtime.MutableState<ProfileSection>) =
    ProfileSectionTabs(section.value) { section.value = it }

@Composable
fun ProfileShop(ui: ProfilePageUi, actions: ProfilePageActions) = ProfileShopContent(ui.shop, actions)
