/*
 * Builds the find-contact screen from a FindContactUiState and a set of callbacks, with one class
 * standing in for three nested composable bodies chosen by classId. Layer 1 wraps a vertically
 * scrolling SpiritCentered around a fresh instance with classId 2. Layer 2 puts a padded
 * SpiritFormColumn around an instance with classId 0, and classId 0 lays out the form itself.
 * Every layer copies the same captured callbacks and state into the next, so the outer call
 * decides what the inner form sees. The form reads state.username, invite, searching, notFound,
 * error and result, and changes nothing itself: user input leaves only through the callbacks.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.core.os.BundleCompat
import app.spirit.identity.AvatarClientOutline0
import app.spirit.ui.components.SpiritAppComponentsKt
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritPinOverlayKtLambda1
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.onboarding.AtPrefixTransformation
import app.spirit.ui.screens.profile.ContactGalleryUi
import app.spirit.ui.screens.profile.GalleryScreensKt
import app.spirit.ui.screens.profile.TrimActions
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritThemeKt
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec

// classId selects the composable body: 0 is the search form, 1 the scrolling centered
// wrapper around it, anything else the padded form column around that.
class ContactScreensKtLambda14(
    val onScanQr: (() -> Unit)?,
    val state: FindContactUiState,
    val onUsernameChange: Function1<String, Unit>,
    val onInviteChange: Function1<String, Unit>,
    val onSearch: () -> Unit,
    val actions: TrimActions?,
    val onAdd: () -> Unit,
    val classId: Byte,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * The three arguments arrive untyped and each branch casts them to its scope, composer and
     * change bits. Calling a branch with the wrong scope type, such as a BoxScope for classId 0 or
     * 1, throws ClassCastException before anything is drawn.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        val companion = Modifier.Companion
        when (classId.toInt()) {
            0 -> {
                p1 as ColumnScopeInstance
                val `$composer` = p2 as GapComposer
                val `$changed` = p3 as Int
                // The second argument is false only when the bits under mask 0x11 equal exactly
                // 16. For example, $changed = 16 gives 16 and skips the body through
                // skipToGroupEnd, while 17 gives 17 and 0 gives 0, and both draw it.
                if (`$composer`.shouldExecute(`$changed` and 0x1, (`$changed` and 0x11) != 16)) {
                    // The QR prompt, scan button and "OR SEARCH" divider appear only when a scan
                    // callback was supplied. When it is null, the branch only opens and closes an
                    // empty replace group.
                    val scan = onScanQr
                    if (scan != null) {
                        `$composer`.startReplaceGroup(-649460987)
                        BasicTextKt.BasicText_RWo7tUw(
                            "With them? Scan their Spirit QR code: it adds them and checks their keys.",
                            null,
                            SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                            0, false, 0, 0, `$composer`, 6, 1018,
                        )
                        // scan is the click handler itself, so a tap calls onScanQr directly with
                        // no extra state handling here.
                        BundleCompat.SpiritSecondaryButton(
                            "Scan QR code",
                            scan,
                            AvatarClientOutline0.m(companion, 16.0f, `$composer`, companion, 1.0f),
                            `$composer`, 390, 0,
                        )
                        SizeKt.Spacer(`$composer`, SizeKt.height_3ABfNKs(companion, 16.0f))
                        BundleCompat.SpiritOrDivider(null, "OR SEARCH", `$composer`, 48, 1)
                        AvatarClientOutline0.m(companion, 16.0f, `$composer`, false)
                    } else {
                        `$composer`.startReplaceGroup(-667360976)
                        `$composer`.end(false)
                    }
                    BasicTextKt.BasicText_RWo7tUw(
                        "Search by exact username. Spirit never reads your address book.",
                        null,
                        SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                        0, false, 0, 0, `$composer`, 6, 1018,
                    )
                    SizeKt.Spacer(`$composer`, SizeKt.height_3ABfNKs(companion, 20.0f))
                    // The field displays state.username and passes edits to onUsernameChange. It
                    // carries the Search icon and AtPrefixTransformation, which the invite field
                    // below does not use.
                    BundleCompat.SpiritTextField(
                        state.username, onUsernameChange, "username", SpiritIconPaths.Search, null,
                        KeyboardOptions(0, 2, 6, 112), null, AtPrefixTransformation, null, false, null,
                        `$composer`, 12779904, 0, 1872,
                    )
                    SizeKt.Spacer(`$composer`, SizeKt.height_3ABfNKs(companion, 16.0f))
                    BundleCompat.SpiritOrDivider(null, "AND, IF THEY SHARED ONE", `$composer`, 48, 1)
                    SizeKt.Spacer(`$composer`, SizeKt.height_3ABfNKs(companion, 16.0f))
                    // The invite code is optional. Its value has no effect on whether Search is
                    // enabled, which depends only on the username and the searching flag.
                    BundleCompat.SpiritTextField(
                        state.invite, onInviteChange, "Invite code (optional)", SpiritIconPaths.Lock, null,
                        KeyboardOptions(0, 2, 3, 112), null, null, null, false, null,
                        `$composer`, 196992, 0, 2000,
                    )
                    SizeKt.Spacer(`$composer`, SizeKt.height_3ABfNKs(companion, 8.0f))
                    val modifier: Modifier = SizeKt.`padding_VpY3zN4$default`(companion, 8.0f, 0.0f, 2)
                    // caption and textTertiary are held in locals because the public-profile
                    // heading further down uses the same style.
                    val caption: SpiritTypeSpec = SpiritTypeScale.caption
                    val textTertiary: Long = SpiritColors.textTertiary
                    BasicTextKt.BasicText_RWo7tUw(
                        "People who aren't discoverable can only be found with an invite code they shared with you. Each code works once.",
                        modifier,
                        SpiritThemeKt.style_4WTKRHQ(caption, textTertiary),
                        0, false, 0, 0, `$composer`, 54, 1016,
                    )
                    SizeKt.Spacer(`$composer`, SizeKt.height_3ABfNKs(companion, 24.0f))
                    // Search is enabled only for a non-blank username while no search is running,
                    // and state.searching also drives the loading flag. For example, a username of
                    // "   " or a search in progress both disable the button.
                    BundleCompat.SpiritPrimaryButton(
                        "Search",
                        onSearch,
                        null,
                        state.username.isNotBlank() && !state.searching,
                        state.searching,
                        false,
                        `$composer`, 6, 36,
                    )
                    // The not-found notice is passed no tone argument. The error notice below
                    // passes SpiritNoticeTone.Caution, so the two can look different.
                    if (state.notFound) {
                        AvatarClientOutline0.m(`$composer`, -647271271, companion, 20.0f, `$composer`)
                        SpiritAppComponentsKt.SpiritNotice(
                            "No one found. Check the spelling, or ask them for an invite code.",
                            null, null, null, `$composer`, 6, 14,
                        )
                    } else {
                        `$composer`.startReplaceGroup(-667360976)
                    }
                    // This end call runs on both the not-found and the other path, so each branch
                    // must leave exactly one group open for it to close.
                    `$composer`.end(false)
                    val error = state.error
                    // A null error draws nothing. Otherwise the message string from state is shown
                    // as is in a Caution notice.
                    if (error == null) {
                        `$composer`.startReplaceGroup(-647060844)
                        `$composer`.end(false)
                    } else {
                        AvatarClientOutline0.m(`$composer`, -647060843, companion, 20.0f, `$composer`)
                        SpiritAppComponentsKt.SpiritNotice(
                            error, null, SpiritNoticeTone.Caution, null, `$composer`, 384, 10,
                        )
                        `$composer`.end(false)
                    }
                    // With a result, a card is built around SpiritPinOverlayKtLambda1 with classId
                    // 3. That lambda receives the result, the onAdd callback and the whole state,
                    // so adding the contact happens inside the card.
                    val result = state.result
                    if (result == null) {
                        `$composer`.startReplaceGroup(-646826050)
                        `$composer`.end(false)
                    } else {
                        `$composer`.startReplaceGroup(-646826049)
                        SizeKt.Spacer(`$composer`, SizeKt.height_3ABfNKs(companion, 24.0f))
                        SpiritAppComponentsKt.SpiritCard(
                            null,
                            Expect_jvmKt.rememberComposableLambda(
                                -995611411,
                                SpiritPinOverlayKtLambda1(result, onAdd, state, 3.toByte()),
                                `$composer`,
                            ),
                            `$composer`, 48, 1,
                        )
                        val profile: ContactGalleryUi? = result.profile
                        val trimActions = actions
                        // The profile gallery needs both a profile on the result and a non-null
                        // actions. If the caller passes no TrimActions, the gallery stays hidden
                        // even when the result has a profile.
                        if (profile != null && trimActions != null) {
                            AvatarClientOutline0.m(`$composer`, -577643279, companion, 20.0f, `$composer`)
                            BasicTextKt.BasicText_RWo7tUw(
                                "Their public profile (Everyone)",
                                null,
                                SpiritThemeKt.style_4WTKRHQ(caption, textTertiary),
                                0, false, 0, 0, `$composer`, 6, 1018,
                            )
                            SizeKt.Spacer(`$composer`, SizeKt.height_3ABfNKs(companion, 8.0f))
                            GalleryScreensKt.ContactGalleryBlock(result.username, profile, trimActions, `$composer`, 0)
                        } else {
                            `$composer`.startReplaceGroup(-599524970)
                        }
                        // Two ends are needed here: the first closes the profile group and the
                        // second closes the result group opened above.
                        `$composer`.end(false)
                        `$composer`.end(false)
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                p1 as ColumnScopeInstance
                val `$composer` = p2 as GapComposer
                val `$changed` = p3 as Int
                if (`$composer`.shouldExecute(`$changed` and 0x1, (`$changed` and 0x11) != 16)) {
                    // The scroll state comes from rememberScrollState in this layer, so the scroll
                    // position lives here and survives when the inner form body is drawn again.
                    SpiritAppComponentsKt.SpiritCentered(
                        ImageKt.`scroll$default`(companion, ImageKt.rememberScrollState(`$composer`), true),
                        Expect_jvmKt.rememberComposableLambda(
                            660394633,
                            ContactScreensKtLambda14(onScanQr, state, onUsernameChange, onInviteChange, onSearch, actions, onAdd, 2.toByte()),
                            `$composer`,
                        ),
                        `$composer`, 48,
                    )
                } else {
                    `$composer`.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // Only this layer expects a BoxScope, so a caller must invoke classId 2 from a
                // box-style slot and classIds 0 and 1 from a column-style slot.
                p1 as BoxScope
                val `$composer` = p2 as GapComposer
                val `$changed` = p3 as Int
                if (`$composer`.shouldExecute(`$changed` and 0x1, (`$changed` and 0x11) != 16)) {
                    // The padding call sets top 8 and bottom 40 with the other sides left at their
                    // defaults, giving the form space below the last notice or card.
                    SpiritAppComponentsKt.SpiritFormColumn(
                        SizeKt.`padding_qDBjuR0$default`(Modifier.Companion, 0.0f, 8.0f, 0.0f, 40.0f, 5),
                        Expect_jvmKt.rememberComposableLambda(
                            -550318542,
                            ContactScreensKtLambda14(onScanQr, state, onUsernameChange, onInviteChange, onSearch, actions, onAdd, 0.toByte()),
                            `$composer`,
                        ),
                        `$composer`, 54, 0,
                    )
                } else {
                    `$composer`.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
