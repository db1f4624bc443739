/*
 * Builds four different pieces of UI behaviour from one function object, picking among them by the
 * kind byte. Kind 0 returns the profile menu list, kind 1 draws the lit ring and floor behind a
 * stage, kind 2 fills a gallery grid, kind 3 fills the profile page grid, and any other kind fills
 * the my-listings grid. Each branch reads its three captured values as fixed types and reads the
 * single argument as the callback, draw scope or grid scope it needs. A kind paired with captures
 * of other types fails with a ClassCastException at the first cast.
 */
package app.spirit.messenger.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.profile.GalleryActions
import app.spirit.ui.screens.profile.GalleryBreachNotice
import app.spirit.ui.screens.profile.GalleryCounts
import app.spirit.ui.screens.profile.GalleryEmpty
import app.spirit.ui.screens.profile.GalleryEnd
import app.spirit.ui.screens.profile.GalleryError
import app.spirit.ui.screens.profile.GalleryFilters
import app.spirit.ui.screens.profile.GalleryOwnerEmpty
import app.spirit.ui.screens.profile.GalleryTileCell
import app.spirit.ui.screens.profile.GalleryUi
import app.spirit.ui.screens.profile.GalleryUnavailable
import app.spirit.ui.screens.profile.ProfileMenuItem
import app.spirit.ui.screens.profile.ProfilePageActions
import app.spirit.ui.screens.profile.ProfilePageUi
import app.spirit.ui.screens.profile.ProfileSection
import app.spirit.ui.screens.profile.ProfileShop
import app.spirit.ui.screens.profile.ProfileTabs
import app.spirit.ui.screens.profile.mediaSection
import app.spirit.ui.screens.services.MarketFullSpan
import app.spirit.ui.screens.services.MyListingCell
import app.spirit.ui.screens.services.MyListingsActions
import app.spirit.ui.screens.services.MyListingsEmpty
import app.spirit.ui.screens.services.MyListingsFooter
import app.spirit.ui.screens.services.MyListingsUi
import app.spirit.ui.screens.services.placeholderTiles
import app.spirit.ui.theme.SpiritColors
import kotlin.math.max
import kotlin.math.min

/**
 * The three captures have no fixed meaning. Each branch of invoke casts them to its own types, so
 * whoever builds an instance must pass values that match the chosen kind.
 */
class SpiritAppLambda98(
    val captured0: Any?,
    val captured1: Any?,
    val captured2: Any?,
    val kind: Byte
) : Function1<Any?, Any?> {
    /**
     * Returns a List of ProfileMenuItem for kind 0 and Unit for every other kind, so a caller must
     * know which kind it built before using the result.
     */
    override fun invoke(arg0: Any?): Any? {
        // Only 0 to 3 have their own branch. Any other byte, negative ones included, falls through
        // to the listings branch.
        return when (kind.toInt()) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val sessionProvider = captured0 as () -> Any?
                val vm = captured1 as SignOutViewModel
                val nav = captured2 as NavHostController
                @Suppress("UNCHECKED_CAST")
                val onEditProfile = arg0 as () -> Unit
                val onPrivacy = { nav.navigate("privacy") }
                // The session provider is asked again here and on the next check, so one menu
                // build can in principle see two answers. A null session leaves these entries out,
                // and listOfNotNull then drops them, so a signed-out menu has seven items instead
                // of nine.
                val onSpiritMode = if (sessionProvider() != null) {
                    { nav.navigate("privacy/spirit-mode") }
                } else null
                val onProtectedMedia = if (sessionProvider() != null) {
                    { nav.navigate("privacy/protected-media") }
                } else null
                val onNotifications = { nav.navigate("profile/notifications") }
                val onAccount = { nav.navigate("profile/account") }
                val onLicences = { nav.navigate("profile/open-source") }
                val onHelp = { nav.navigate("profile/help") }
                // Sign-out opens the view model's flow (checkBackup) rather than navigating. This is
                // also the only item built with the extra true flag.
                val onSignOut = vm::checkBackup
                // The order of the list is the order of the menu. The fourth argument groups
                // neighbours: 0 for edit, 1 for privacy and the two session-only entries, 2 for
                // notifications and account, 3 for licences and help, 4 for sign-out.
                listOfNotNull(
                    ProfileMenuItem("Edit Profile", SpiritIconPaths.Pencil, onEditProfile, 0),
                    ProfileMenuItem("Privacy", SpiritIconPaths.Shield, onPrivacy, 1),
                    onSpiritMode?.let { ProfileMenuItem("Spirit Mode", SpiritIconPaths.Lock, it, 1) },
                    onProtectedMedia?.let { ProfileMenuItem("Protected Media", SpiritIconPaths.Eye, it, 1) },
                    ProfileMenuItem("Notifications", SpiritIconPaths.Bell, onNotifications, 2),
                    ProfileMenuItem("Account", SpiritIconPaths.User, onAccount, 2),
                    ProfileMenuItem("Open Source Licences", SpiritIconPaths.FileText, onLicences, 3),
                    ProfileMenuItem("Help & Support", SpiritIconPaths.Help, onHelp, 3),
                    ProfileMenuItem("Sign out of this phone", SpiritIconPaths.LogOut, onSignOut, 4, true),
                )
            }
            1 -> {
                val stageHeight = captured0 as MutableFloatState
                val vaultH = captured1 as MutableFloatState
                val topPad = captured2 as MutableFloatState
                val ds = arg0 as DrawScope
                with(ds) {
                    // Nothing is drawn until the stage has a positive measured height, so the
                    // first frame before measurement stays blank.
                    if (stageHeight.floatValue > 0f) {
                        val shift = vaultH.floatValue - topPad.floatValue
                        // The ring centre sits at 37% of the stage height, capped at 140dp, then
                        // moves by the vault height minus the top padding. For example, with a
                        // 2000px stage and 140dp equal to 350px, min(740, 350) gives 350, plus the
                        // shift.
                        val ringY = min(stageHeight.floatValue * 0.37f, 140.dp.toPx()) + shift
                        // The floor sits below the ring centre by 0.405 of the reference width,
                        // which is the larger of width times 1.14 and 400dp. With a 1000px width
                        // and 400dp equal to 1000px, this gives 1140 × 0.405 ≈ 462px below the
                        // ring.
                        val floorY = max(size.width * 1.14f, 400.dp.toPx()) * 0.405f + ringY
                        // Floor below the ring, lit by a soft white glow along its top edge.
                        if (floorY < size.height) {
                            drawRect(
                                Brush.verticalGradient(
                                    listOf(SpiritColors.floorTop, SpiritColors.floorMid, SpiritColors.floorBottom),
                                    startY = floorY,
                                    endY = size.height,
                                ),
                                topLeft = Offset(0f, floorY),
                                size = Size(size.width, size.height - floorY),
                            )
                            drawLine(
                                SpiritColors.floorLine,
                                Offset(0f, floorY),
                                Offset(size.width, floorY),
                                strokeWidth = 1.dp.toPx()
                            )
                            // The glow rect is 30% of the width tall and starts at the floor line.
                            // It can reach past the canvas bottom, which only clips it.
                            drawRect(
                                Brush.radialGradient(
                                    listOf(Color.White.copy(alpha = 0.9f), Color.Transparent),
                                    center = Offset(size.width / 2f, floorY),
                                    radius = size.width * 0.45f,
                                ),
                                topLeft = Offset(0f, floorY),
                                size = Size(size.width, size.width * 0.3f),
                            )
                        }
                        // All later ring shapes share this centre, so the ring moves together with
                        // the ringY shift.
                        val c = Offset(size.width / 2f, ringY)
                        // Ring geometry is laid out on a 460-unit reference width.
                        val unitPx = max(size.width * 1.14f, 400.dp.toPx()) / 460f
                        val outerR = 222f * unitPx
                        vaultRingGlow(c, outerR, 10f * unitPx, Color.White, 0.9f, 18f * unitPx)
                        val bandR = 214f * unitPx
                        // The band is a 26-unit stroke centred on radius 214, so it covers 201 to
                        // 227 units. The other rings and glows sit inside or at the edges of that
                        // span.
                        drawCircle(
                            Brush.verticalGradient(
                                listOf(SpiritColors.ringBandTop, SpiritColors.ringBandMid, SpiritColors.ringBandBottom),
                                startY = c.y - bandR,
                                endY = c.y + bandR,
                            ),
                            radius = bandR,
                            center = c,
                            style = Stroke(26f * unitPx),
                        )
                        val shadeW = 4f * unitPx
                        val haloBlur = 6f * unitPx
                        // The shade and halo glows sit just inside the band, at 206 and 199 units,
                        // and both use the same 6-unit blur.
                        vaultRingGlow(c, 206f * unitPx, shadeW, SpiritColors.ringShade, 0.35f, haloBlur)
                        val haloW = 3f * unitPx
                        vaultRingGlow(c, 199f * unitPx, haloW, SpiritColors.ringHaloBlue, 0.55f, haloBlur)
                        drawCircle(
                            Color.White.copy(alpha = 0.9f),
                            radius = 220.5f * unitPx,
                            center = c,
                            style = Stroke(1.2.dp.toPx())
                        )
                        val ringLine = SpiritColors.ringLine
                        drawCircle(ringLine, radius = 203.5f * unitPx, center = c, style = Stroke(1.dp.toPx()))
                        // innerR is also where the three tick marks end, so changing it moves both
                        // the faint inner circle and the tick ends.
                        val innerR = 186f * unitPx
                        drawCircle(
                            ringLine.copy(alpha = 0.45f),
                            radius = innerR,
                            center = c,
                            style = Stroke(0.9.dp.toPx())
                        )
                        val rimR = 212f * unitPx
                        // Tick marks at the top, left and right of the ring.
                        drawLine(ringLine, Offset(c.x, c.y - rimR), Offset(c.x, c.y - innerR), strokeWidth = 1.dp.toPx())
                        drawLine(ringLine, Offset(c.x - outerR, c.y), Offset(c.x - innerR, c.y), strokeWidth = 1.dp.toPx())
                        drawLine(ringLine, Offset(c.x + innerR, c.y), Offset(c.x + outerR, c.y), strokeWidth = 1.dp.toPx())
                        // Vertically stretched glows on the left and right of the band.
                        for (side in listOf(-1f, 1f)) {
                            val pivot = Offset(side * bandR + c.x, c.y)
                            // Scaling by 2.7 only on y, about the pivot, turns the 34-unit circle
                            // into an ellipse about 92 units tall while keeping it centred on the
                            // band.
                            scale(1f, 2.7f, pivot) {
                                val glowR = 34f * unitPx
                                drawCircle(
                                    Brush.radialGradient(
                                        0f to SpiritColors.ringGlow,
                                        0.35f to Color.White.copy(alpha = 0.7f),
                                        1f to Color.Transparent,
                                        center = pivot,
                                        radius = glowR,
                                    ),
                                    radius = glowR,
                                    center = pivot,
                                )
                            }
                        }
                        // 424 units is twice rimR, so with topLeft at the centre minus rimR, the
                        // arc's bounds are exactly the 212-unit rim circle.
                        val arcSize = Size(424f * unitPx, 424f * unitPx)
                        val arcTopLeft = Offset(c.x - rimR, c.y - rimR)
                        // Warm highlight arcs on the upper rim, layered from wide to narrow.
                        for (startAngle in listOf(214f, 296f)) {
                            // Stroke widths are layer × 4 + 3 units, giving 15, 11 and 7. Each
                            // layer has alpha 0.3, so overlapping layers build the highlight up
                            // toward the arc's centre line.
                            for (layer in 3 downTo 1) {
                                drawArc(
                                    SpiritColors.highlightWarm.copy(alpha = 0.3f),
                                    startAngle,
                                    30f,
                                    false,
                                    topLeft = arcTopLeft,
                                    size = arcSize,
                                    style = Stroke(layer * shadeW + haloW, cap = StrokeCap.Round),
                                )
                            }
                        }
                    }
                }
                // Draw lambdas must return Unit, so this branch ignores any result from the
                // drawing calls.
                Unit
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val span = captured0 as LazyGridItemSpanScope.() -> GridItemSpan
                val mediaUi = captured1 as GalleryUi
                val mediaActions = captured2 as GalleryActions
                val g = arg0 as LazyGridScope
                // Items are emitted in display order: filters, counts, an optional breach notice,
                // an optional error, then either one empty-state item or the tiles, and finally
                // the end marker.
                g.item(key = "filters", span = span) { GalleryFilters(mediaUi, mediaActions) }
                g.item(key = "counts", span = span) { GalleryCounts(mediaUi) }
                val tiles = mediaUi.tiles
                if (mediaUi.breachNotice) {
                    g.item(key = "breach", span = span) { GalleryBreachNotice(mediaActions) }
                }
                val error = mediaUi.error
                if (error != null) {
                    // The error is copied into a local so the item content captures a non-null
                    // value, even if mediaUi changes later.
                    g.item(key = "error", span = span) { GalleryError(error) }
                }
                // The three empty states exclude one another, so the shared key "empty" is used
                // only once per pass. Lazy grid keys must be unique. An unavailable gallery shows
                // its notice even when tiles exist.
                if (!mediaUi.available) {
                    g.item(key = "empty", span = span) { GalleryUnavailable() }
                } else if (tiles.isEmpty() && mediaUi.owner) {
                    g.item(key = "empty", span = span) { GalleryOwnerEmpty(mediaUi, mediaActions) }
                } else if (tiles.isEmpty()) {
                    g.item(key = "empty", span = span) { GalleryEmpty() }
                } else {
                    // Tiles have no span argument, so they take the grid's default span. Their id
                    // keys must be unique and must not equal the fixed keys such as "filters" or
                    // "end".
                    g.items(tiles, key = { it.id }) { tile -> GalleryTileCell(tile, mediaActions) }
                }
                g.item(key = "end", span = span) { GalleryEnd() }
                Unit
            }
            3 -> {
                val ui = captured0 as ProfilePageUi
                val actions = captured1 as ProfilePageActions
                @Suppress("UNCHECKED_CAST")
                val section = captured2 as MutableState<ProfileSection>
                val g = arg0 as LazyGridScope
                // The tabs always span the full row width and appear above whatever section is
                // selected.
                g.item(key = "tabs", span = { GridItemSpan(maxLineSpan) }) { ProfileTabs(section) }
                // The branch follows the enum's ordinal. Ordinals 0 and 1 call mediaSection with
                // false and true, and ordinal 2 shows the shop. Any further enum entry would reach
                // the throw.
                when (section.value.ordinal) {
                    0 -> g.mediaSection(ui, actions, false)
                    1 -> g.mediaSection(ui, actions, true)
                    2 -> g.item(key = "shop", span = { GridItemSpan(maxLineSpan) }) { ProfileShop(ui, actions) }
                    else -> throw NoWhenBranchMatchedException()
                }
                Unit
            }
            else -> {
                val ui = captured0 as MyListingsUi
                val actions = captured1 as MyListingsActions
                @Suppress("UNCHECKED_CAST")
                val sheetListing = captured2 as MutableState<Any?>
                val g = arg0 as LazyGridScope
                val listings = ui.listings
                // While loading, placeholders replace both the listings and the empty state. The
                // footer below is still added.
                if (ui.loading) {
                    g.placeholderTiles()
                } else if (listings.isEmpty()) {
                    g.item(key = "empty", span = MarketFullSpan) { MyListingsEmpty(ui, actions) }
                } else {
                    // Each cell gets the shared sheetListing state rather than a callback, so any
                    // cell can set which listing the sheet shows.
                    g.items(listings, key = { it.id }) { listing -> MyListingCell(listing, sheetListing) }
                }
                // The footer spans the full row and is added last on every pass, whether the grid
                // is loading, empty or filled.
                g.item(key = "footer", span = MarketFullSpan) { MyListingsFooter(actions) }
                Unit
            }
        }
    }
}
