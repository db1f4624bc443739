/*
 * Draws the inside of one card of the privacy screen, chosen by classId. Id 0 is the notifications
 * body in its own scrolling column, 1 is the reachability card with the discoverable switch and
 * the new-address action, 2 is the blocked-contacts list, and 3 or any other id is the collapsible
 * technical details. Branches that need a column build the layout node directly: they open a
 * reusable node, apply measure policy, composition locals, key hash and modifier, emit the
 * children, and close the node with end(true). Conditional parts sit in replace groups whose keys
 * differ per case, and every group or node opened must be ended before the branch returns.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign

import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.screens.profile.RowIcon
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/** Card contents of the privacy screen: notifications body (0), reachability (1), blocked list (2), advanced (3). */
internal class PrivacySectionContent(
    private val state: ProfileUiState,
    private val actions: PrivacySecurityActions,
    private val classId: Byte
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    override fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        var changed = changed
        // The node setters and the Modifier companion are read once up front and shared by every
        // branch that builds a column.
        val composeUiNodeSetModifier = ComposeUiNode.SetModifier
        val composeUiNodeSetCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        val composeUiNodeSetResolvedCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
        val composeUiNodeSetMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        val composeUiNodeConstructor = ComposeUiNode.Constructor
        val companion = Modifier.Companion

        when (classId.toInt()) {
            0 -> {
                // If the caller left the scope bits (mask 6) at zero, the body compares scope
                // itself and records 4 for changed or 2 for unchanged, so the check below gets a
                // definite answer. For example, an incoming 16 with an unchanged scope becomes 18.
                // Then 18 and 19 equals 18, which makes the second argument of shouldExecute
                // false.
                if ((changed and 6) == 0) {
                    changed = changed or (if (composer.changed(scope)) 4 else 2)
                }
                if (composer.shouldExecute(changed and 1, (changed and 19) != 18)) {
                    // The scroll position is remembered across recompositions. weight gives the
                    // column whatever share its parent column leaves, and scroll is applied on top
                    // of that, so the notifications body scrolls within that share rather than
                    // growing past it.
                    val scrollState = rememberScrollState()
                    val modifier = with(scope) { companion.fillMaxWidth().weight(1f) }.verticalScroll(scrollState)
                    val columnMeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                    val currentCompositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val currentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val modifierMaterializeModifier = materializeModifier(composer, modifier)

                    // On first composition the layout node is created. On later passes the
                    // existing node is reused, and the setter calls that follow apply the measure
                    // policy, locals, key hash and modifier to it before any child is emitted.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(composeUiNodeConstructor)
                    } else {
                        composer.useNode()
                    }

                    Updater.set_impl(composer, columnMeasurePolicy, composeUiNodeSetMeasurePolicy)
                    Updater.set_impl(composer, currentCompositionLocalMap, composeUiNodeSetResolvedCompositionLocals)
                    Updater.set_impl(composer, currentCompositeKeyHash, composeUiNodeSetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifierMaterializeModifier, composeUiNodeSetModifier)

                    NotificationSettings(state, actions)

                    val error = state.error
                    // A replace group sits in this position in both cases, with a different key
                    // when there is no error, so the runtime can tell the two shapes apart.
                    if (error == null) {
                        composer.startReplaceGroup(542034496)
                        composer.end(false)
                    } else {
                        // This opens the error branch's group, whose key is one above the empty
                        // branch's, and it is balanced by the end(false) after the notice.
                        composer.startReplaceGroup(542034497)
                        Spacer(companion.height(16.dp))
                        SpiritNotice(error, companion.padding(horizontal = 16.dp), SpiritNoticeTone.Caution)
                        composer.end(false)
                    }

                    // Nothing else in this branch ends the node opened by startReusableNode, so
                    // this call, passed true, is what balances it, after the last child.
                    Spacer(companion.height(24.dp))
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            1 -> {
                // Cards 1 to 3 never ask the composer about scope and test mask 17 instead of the
                // 19 used after the scope check in card 0.
                if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
                    // The subtitle follows state.discoverable. The trailing switch is
                    // PrivacyToggleContent with id 0, which reads the same field and reports
                    // changes through onDiscoverableChange.
                    val trailing1 = rememberComposableLambda(928021827, PrivacyToggleContent(state, actions, 0.toByte()), composer)
                    SpiritListRow("Discoverable by username", subtitle = if (state.discoverable) "Anyone who knows your exact username can send you a request." else "Off: people can only add you with an invite you share.", trailing = { trailing1() })
                    SpiritDivider()
                    // A second, padded column holds the new-address explanation and its action. It
                    // is a separate layout node, closed by the end(true) at the end of this
                    // branch, after the button or notice.
                    val modifier = companion.fillMaxWidth().padding(16.dp)
                    val columnMeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                    val currentCompositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val currentCompositionLocalMap = composer.currentCompositionLocalScope()
                    val modifierMaterializeModifier = materializeModifier(composer, modifier)

                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(composeUiNodeConstructor)
                    } else {
                        composer.useNode()
                    }

                    Updater.set_impl(composer, columnMeasurePolicy, composeUiNodeSetMeasurePolicy)
                    Updater.set_impl(composer, currentCompositionLocalMap, composeUiNodeSetResolvedCompositionLocals)
                    Updater.set_impl(composer, currentCompositeKeyHash, composeUiNodeSetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifierMaterializeModifier, composeUiNodeSetModifier)
                    BasicText("Get a new contact-request address", style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary))
                    Spacer(companion.height(4.dp))
                    BasicText("Stops requests from anyone who saved your old address. Your contacts aren't affected.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                    Spacer(companion.height(12.dp))

                    // Once newAddressDone is set, the button is replaced by a positive notice with
                    // the shield icon, so the action can no longer be triggered from this card.
                    // Each case opens its own group key and closes it in its own branch.
                    if (state.newAddressDone) {
                        composer.startReplaceGroup(2051306089)
                        val shieldCheck = SpiritIconPaths.ShieldCheck
                        SpiritNotice("Done. Old QR codes and unused invites no longer work.", Modifier, SpiritNoticeTone.Positive, shieldCheck)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(2051496274)
                        SpiritSecondaryButton("Get a new address", actions.onNewAddressRequested, companion.fillMaxWidth())
                        composer.end(false)
                    }

                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            2 -> {
                if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
                    // An empty list still produces one explanatory row with no trailing content,
                    // so the card always contains a row.
                    if (state.blocked.isEmpty()) {
                        composer.startReplaceGroup(113215561)
                        SpiritListRow("No one is blocked", subtitle = "Blocking is kept on this phone only. Spirit has no report server.")
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(113384790)
                        // A divider goes before every row except the first, so three blocked
                        // contacts give three rows and two dividers. Each iteration opens a group
                        // with one key when it draws the divider and another key when it does not,
                        // then closes it at the end(false) below, before the row itself.
                        state.blocked.forEachIndexed { index, contact ->
                            if (index > 0) {
                                composer.startReplaceGroup(1788359513)
                                SpiritDivider()
                            } else {
                                composer.startReplaceGroup(-406878088)
                            }

                            composer.end(false)
                            SpiritListRow("@" + contact.username, leading = { RowIcon(SpiritIconPaths.Ban) }, trailing = { SpiritTextLink("Unblock", { actions.onUnblock(contact.id) }) })
                        }

                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
                    // The row title flips with state.showAdvanced, and tapping the row calls
                    // onToggleAdvanced. The trailing chevron is the same in both
                    // states.
                    SpiritListRow(if (state.showAdvanced) "Hide technical details" else "Show technical details", onClick = actions.onToggleAdvanced, trailing = { Chevron() })

                    composer.startReplaceGroup(520496596)
                    composer.end(false)

                    composer.startReplaceGroup(520775658)
                    composer.end(false)

                    // The details exist in the tree only while showAdvanced is true. When it is
                    // false, an empty group with another key takes their place, and the end(false)
                    // after the if closes whichever group was opened.
                    if (state.showAdvanced) {
                        composer.startReplaceGroup(521108971)
                        val modifier = companion.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
                        val columnMeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                        val currentCompositeKeyHash = composer.compositeKeyHashCode.hashCode()
                        val currentCompositionLocalMap = composer.currentCompositionLocalScope()
                        val modifierMaterializeModifier = materializeModifier(composer, modifier)

                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(composeUiNodeConstructor)
                        } else {
                            composer.useNode()
                        }

                        Updater.set_impl(composer, columnMeasurePolicy, composeUiNodeSetMeasurePolicy)
                        Updater.set_impl(composer, currentCompositionLocalMap, composeUiNodeSetResolvedCompositionLocals)
                        Updater.set_impl(composer, currentCompositeKeyHash, composeUiNodeSetCompositeKeyHash)
                        Updater.reconcile_impl(composer)
                        Updater.set_impl(composer, modifierMaterializeModifier, composeUiNodeSetModifier)
                        BasicText("Encryption", style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary))
                        Spacer(companion.height(4.dp))
                        BasicText("Messages: end-to-end encrypted with the Olm protocol (vodozemac). Photos, voice messages and files: a new random key each, XChaCha20-Poly1305, padded to a size class; the server keeps the encrypted copy for at most 24 hours. On this phone: an encrypted database (SQLCipher) opened by your PIN and the Android Keystore. Spirit trusts only Android's own certificate authorities.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                        Spacer(companion.height(16.dp))
                        BasicText("Your safety fingerprint", style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary))
                        Spacer(companion.height(8.dp))
                        DigitGroups(state.fingerprint)
                        BasicText("Each contact's safety number combines your fingerprint with theirs: compare it in person on their profile.", style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))

                        // The version line appears only when a build label exists. It spans the
                        // full width and copies the caption style with TextAlign.Center, so the
                        // text is centred across the card rather than within its own width.
                        val buildLabel = state.buildLabel
                        if (buildLabel == null) {
                            composer.startReplaceGroup(-2144474626)
                        } else {
                            composer.startReplaceGroup(-2144474625)
                            Spacer(companion.height(16.dp))
                            BasicText("Version " + buildLabel, companion.fillMaxWidth(), style = style(SpiritTypeScale.caption, SpiritColors.textTertiary).copy(textAlign = TextAlign.Center))
                        }
                        // This closes the buildLabel group from either branch. The end(true) right
                        // after it closes the details column node, and the end(false) after the
                        // outer if closes the showAdvanced group.
                        composer.end(false)

                        composer.end(true)
                    } else {
                        composer.startReplaceGroup(508002946)
                    }

                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
