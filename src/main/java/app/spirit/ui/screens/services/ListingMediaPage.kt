/*
 * Pager content is produced by calling an instance as a composable with each page index. The video
 * flag, fixed at construction, decides whether page indices are shifted by one before the photo
 * list is read. All drawing reads from the shared ListingDetailUi, and the only event that leaves
 * this code is the play callback.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * One page of a listing's media pager. When the listing has a video, page 0 shows its poster
 * with a play button; the remaining pages show the listing's photos.
 */
class ListingMediaPage(
    private val hasVideo: Boolean,
    private val ui: ListingDetailUi,
    private val onPlayVideo: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: PagerScope, pageIndex: Int) {
        // Page 0 is reserved for the video when one exists, so photos start one page later; for
        // example, with a video, page 3 shows photos[2].
        val videoOffset = if (hasVideo) 1 else 0
        if (hasVideo && pageIndex == 0) {
            // The whole page is one click target that is announced as a button, and onClickLabel
            // gives accessibility services an action name built from the video label.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        onClickLabel = "Play video, ${ui.videoLabel}",
                        role = Role.Button,
                        onClick = onPlayVideo,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                val poster = ui.videoPoster
                // Without a poster, the page still shows the play button and the label over the
                // empty Box.
                if (poster != null) {
                    Image(
                        poster,
                        null,
                        Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // This is drawn after the poster, so the scrim circle sits on top of it.
                Box(
                    Modifier.size(36.dp).clip(CircleShape).background(SpiritColors.scrim),
                    contentAlignment = Alignment.Center,
                ) {
                    SpiritIcon(SpiritIconPaths.Play, tint = SpiritColors.surfaceWhite, size = 20.dp)
                }
                // A null label becomes an empty string, so the pill is still drawn with only its
                // padding; the 999.dp radius keeps it fully rounded at any height.
                BasicText(
                    ui.videoLabel ?: "",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(8.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(SpiritColors.surfaceWhite)
                        .padding(horizontal = 8.dp),
                    style = SpiritTypeScale.caption.style(
                        SpiritColors.textTertiary,
                    ).copy(color = SpiritColors.navyPrimary),
                )
            }
        } else {
            // An index past the end of photos gives null instead of throwing, which leaves an
            // empty page.
            val photo = ui.photos.getOrNull(pageIndex - videoOffset)
            // The description counts from 1 and counts photos only, so with a video, page 1 is
            // announced as photo 1; it is set even when the photo is missing.
            Box(
                Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = "Listing photo ${pageIndex - videoOffset + 1}" },
                contentAlignment = Alignment.Center,
            ) {
                if (photo != null) {
                    Image(photo, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
        }
    }
}
