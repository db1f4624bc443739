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

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritOrDivider
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.onboarding.AtPrefixTransformation
import app.spirit.ui.screens.profile.ContactGalleryActions
import app.spirit.ui.screens.profile.ContactGalleryBlock
import app.spirit.ui.screens.profile.ContactGalleryUi
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec
import app.spirit.ui.theme.style

// classId selects the composable body: 0 is the search form, 1 the scrolling centered
// wrapper around it, anything else the padded form column around that.
class ContactScreensKtLambda14(
    val onScanQr: (() -> Unit)?,
    val state: FindContactUiState,
    val onUsernameChange: Function1<String, Unit>,
    val onInviteChange: Function1<String, Unit>,
    val onSearch: () -> Unit,
    val actions: ContactGalleryActions?,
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
                        BasicText(
                            "With them? Scan their Spirit QR code: it adds them and checks their keys.",
                            style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                        )
                        Spacer(companion.height(16.dp))
                        // scan is the click handler itself, so a tap calls onScanQr directly with
                        // no extra state handling here.
                        SpiritSecondaryButton("Scan QR code", scan, companion.fillMaxWidth())
                        Spacer(companion.height(16.dp))
                        SpiritOrDivider(text = "OR SEARCH")
                        Spacer(companion.height(16.dp))
                        `$composer`.end(false)
                    } else {
                        `$composer`.startReplaceGroup(-667360976)
                        `$composer`.end(false)
                    }
                    BasicText(
                        "Search by exact username. Spirit never reads your address book.",
                        style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                    )
                    Spacer(companion.height(20.dp))
                    // The field displays state.username and passes edits to onUsernameChange. It
                    // carries the Search icon and AtPrefixTransformation, which the invite field
                    // below does not use.
                    SpiritTextField(
                        state.username, onUsernameChange, "username", SpiritIconPaths.Search,
                        keyboard = KeyboardOptions(KeyboardCapitalization.None, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next),
                        visualTransformation = AtPrefixTransformation.INSTANCE,
                    )
                    Spacer(companion.height(16.dp))
                    SpiritOrDivider(text = "AND, IF THEY SHARED ONE")
                    Spacer(companion.height(16.dp))
                    // The invite code is optional. Its value has no effect on whether Search is
                    // enabled, which depends only on the username and the searching flag.
                    SpiritTextField(
                        state.invite, onInviteChange, "Invite code (optional)", SpiritIconPaths.Lock,
                        keyboard = KeyboardOptions(KeyboardCapitalization.None, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Search),
                    )
                    Spacer(companion.height(8.dp))
                    val modifier: Modifier = companion.padding(horizontal = 8.dp)
                    // caption and textTertiary are held in locals because the public-profile
                    // heading further down uses the same style.
                    val caption: SpiritTypeSpec = SpiritTypeScale.caption
                    val textTertiary = SpiritColors.textTertiary
                    BasicText(
                        "People who aren't discoverable can only be found with an invite code they shared with you. Each code works once.",
                        modifier,
                        style(caption, textTertiary),
                    )
                    Spacer(companion.height(24.dp))
                    // Search is enabled only for a non-blank username while no search is running,
                    // and state.searching also drives the loading flag. For example, a username of
                    // "   " or a search in progress both disable the button.
                    SpiritPrimaryButton(
                        "Search",
                        onSearch,
                        enabled = state.username.isNotBlank() && !state.searching,
                        loading = state.searching,
                    )
                    // The not-found notice is passed no tone argument. The error notice below
                    // passes SpiritNoticeTone.Caution, so the two can look different.
                    if (state.notFound) {
                        `$composer`.startReplaceGroup(-647271271)
                        Spacer(companion.height(20.dp))
                        SpiritNotice("No one found. Check the spelling, or ask them for an invite code.")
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
                        `$composer`.startReplaceGroup(-647060843)
                        Spacer(companion.height(20.dp))
                        SpiritNotice(error, tone = SpiritNoticeTone.Caution)
                        `$composer`.end(false)
                    }
                    // With a result, a card shows who was found and whether they can be added: the
                    // card receives the result, the onAdd callback and the whole state, so adding
                    // the contact happens inside the card.
                    val result = state.result
                    if (result == null) {
                        `$composer`.startReplaceGroup(-646826050)
                        `$composer`.end(false)
                    } else {
                        `$composer`.startReplaceGroup(-646826049)
                        Spacer(companion.height(24.dp))
                        SpiritCard {
                            BasicText("@" + result.username, style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary))
                            Spacer(Modifier.height(12.dp))
                            when {
                                result.alreadyContact -> SpiritNotice("Already a contact")
                                result.requestSent -> SpiritNotice("Request sent")
                                else -> SpiritPrimaryButton("Add", onAdd, loading = state.sending)
                            }
                        }
                        val profile: ContactGalleryUi? = result.profile
                        val trimActions = actions
                        // The profile gallery needs both a profile on the result and a non-null
                        // actions. If the caller passes no gallery actions, the gallery stays hidden
                        // even when the result has a profile.
                        if (profile != null && trimActions != null) {
                            `$composer`.startReplaceGroup(-577643279)
                            Spacer(companion.height(20.dp))
                            BasicText("Their public profile (Everyone)", style = style(caption, textTertiary))
                            Spacer(companion.height(8.dp))
                            ContactGalleryBlock(result.username, profile, trimActions)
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
                    val content = rememberComposableLambda(
                        660394633,
                        ContactScreensKtLambda14(onScanQr, state, onUsernameChange, onInviteChange, onSearch, actions, onAdd, 2.toByte()),
                        `$composer`,
                    )
                    SpiritCentered(companion.verticalScroll(rememberScrollState())) { content(this) }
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
                    val content = rememberComposableLambda(
                        -550318542,
                        ContactScreensKtLambda14(onScanQr, state, onUsernameChange, onInviteChange, onSearch, actions, onAdd, 0.toByte()),
                        `$composer`,
                    )
                    SpiritFormColumn(Modifier.Companion.padding(top = 8.dp, bottom = 40.dp)) { content(this) }
                } else {
                    `$composer`.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
