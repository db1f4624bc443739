/*
 * Lays out the whole privacy and security screen as one scrolling column that takes the weighted
 * share of its parent column. Sections come in a fixed order, and several depend on input. Private
 * conversations appear only with a slot, App Lock only when wipeAfterTen is known, Backup only
 * with a backup status, notification settings only when showNotifications is set, and Receipts
 * only when deliveredReceipts is known. Reachability, blocked contacts and advanced details always
 * appear. Each card's content is its own object built from the same state and actions and handed
 * to SpiritCard as a remembered composable lambda.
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
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritPinOverlayContent
import app.spirit.ui.components.SpiritSectionLabel


/** Scrollable column with the sections of the privacy and security screen. */
internal class PrivacyScreenBody(
    private val privateConversationsSlot: Function2<GapComposer, Int, Unit>?,
    private val state: ProfileUiState,
    private val showNotifications: Boolean,
    private val actions: PrivacySecurityActions,
    private val biometric: BiometricSettingUi?,
    private val request: BiometricSettingActions
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    override fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        var changed = changed
        // If the caller left the scope bits (mask 6) at zero, the body checks scope itself and
        // sets 4 if it changed or 2 if not. It does this before deciding whether to skip, the same
        // way PrivacySectionContent card 0 does.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(scope)) 4 else 2)
        }

        if (composer.shouldExecute(changed and 1, (changed and 19) != 18)) {
            val composeUiNodeSetMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            val composeUiNodeConstructor = ComposeUiNode.Constructor
            val composeUiNodeSetResolvedCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
            val composeUiNodeSetCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            val composeUiNodeSetModifier = ComposeUiNode.SetModifier
            val companion = Modifier.Companion

            val scrollState = rememberScrollState()
            val modifier = with(scope) { companion.fillMaxWidth().weight(1f) }.verticalScroll(scrollState)
            val columnMeasurePolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
            val currentCompositeKeyHash = composer.compositeKeyHashCode.hashCode()
            val currentCompositionLocalMap = composer.currentCompositionLocalScope()
            val modifierMaterializeModifier = materializeModifier(composer, modifier)

            // Creates the column's layout node on first composition and reuses it afterwards.
            // Every section below becomes its child, and the node stays open until
            // end(true) after the last spacer.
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

            // Each optional section opens a replace group with one key when absent and the next
            // key when present. The end(false) after the if closes whichever group was opened, so
            // a section appearing or disappearing keeps the groups after it in place.
            if (this.privateConversationsSlot == null) {
                composer.startReplaceGroup(-616864780)
            } else {
                composer.startReplaceGroup(-616864779)
                SpiritSectionLabel("Private conversations")
                this.privateConversationsSlot.invoke(composer, 0)
            }
            composer.end(false)

            // Copying the value into a local lets the non-null branch pass a plain Boolean into
            // PrivacyAppLockContent. A null value hides the whole App Lock section, label
            // included.
            val wipeAfterTen = state.wipeAfterTen
            if (wipeAfterTen == null) {
                composer.startReplaceGroup(-616688669)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-616688668)
                SpiritSectionLabel("App Lock")
                val modifier2 = companion.padding(horizontal = 16.dp)
                val lambda = PrivacyAppLockContent(actions, this.biometric, wipeAfterTen, request, state)
                val content = rememberComposableLambda(-1175859678, lambda, composer)
                SpiritCard(modifier2) { content(this) }
                composer.end(false)
            }

            // A null backupStatus hides the Backup section. Otherwise SpiritPinOverlayContent
            // builds the card from the non-null status, state and actions.
            val backupStatus = state.backupStatus
            if (backupStatus == null) {
                composer.startReplaceGroup(-615141552)
            } else {
                composer.startReplaceGroup(-615141551)
                SpiritSectionLabel("Backup")
                val modifier3 = companion.padding(horizontal = 16.dp)
                val lambda2 = SpiritPinOverlayContent(backupStatus, state, actions, 7)
                val content2 = rememberComposableLambda(767874756, lambda2, composer)
                SpiritCard(modifier3) { content2(this) }
            }
            composer.end(false)

            // showNotifications comes from the constructor, not from state, so the caller decides
            // whether notification settings appear on this screen at all.
            if (showNotifications) {
                composer.startReplaceGroup(950037133)
                NotificationSettings(state, actions)
            } else {
                composer.startReplaceGroup(-622116551)
            }
            composer.end(false)

            val deliveredReceipts = state.deliveredReceipts
            // The Receipts card gets the unwrapped delivered value through the
            // PrivacyNotificationsContent constructor whose parameter order (enabled, actions,
            // state) selects the receipts card.
            if (deliveredReceipts == null) {
                composer.startReplaceGroup(-613517586)
            } else {
                composer.startReplaceGroup(-613517585)
                SpiritSectionLabel("Receipts")
                val modifier4 = companion.padding(horizontal = 16.dp)
                val lambda3 = PrivacyNotificationsContent(deliveredReceipts, actions, state)
                val content3 = rememberComposableLambda(-701945692, lambda3, composer)
                SpiritCard(modifier4) { content3(this) }
            }
            composer.end(false)

            // Reachability and Blocked always appear and reuse PrivacySectionContent, with ids 1
            // and 2 respectively.
            SpiritSectionLabel("Who can reach you")
            val modifier5 = companion.padding(horizontal = 16.dp)
            val lambda4 = PrivacySectionContent(state, actions, 1)
            val content4 = rememberComposableLambda(-1990315096, lambda4, composer)
            SpiritCard(modifier5) { content4(this) }

            SpiritSectionLabel("Blocked")
            val modifier6 = companion.padding(horizontal = 16.dp)
            val lambda5 = PrivacySectionContent(state, actions, 2)
            val content5 = rememberComposableLambda(525359135, lambda5, composer)
            SpiritCard(modifier6) { content5(this) }

            // Any error is shown between the Blocked and Advanced sections. It sits in a group
            // opened with a 16 dp spacer and closed by the end(false) after the notice.
            val error = state.error
            if (error == null) {
                composer.startReplaceGroup(-610228424)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-610228423)
                Spacer(companion.height(16.dp))
                SpiritNotice(error, companion.padding(horizontal = 16.dp), SpiritNoticeTone.Caution)
                composer.end(false)
            }

            SpiritSectionLabel("Advanced")
            val modifier7 = companion.padding(horizontal = 16.dp)
            val lambda6 = PrivacySectionContent(state, actions, 3)
            val content6 = rememberComposableLambda(-1385167520, lambda6, composer)
            SpiritCard(modifier7) { content6(this) }

            // This balances startReusableNode above. It must come after the last section, or
            // sections emitted later would fall outside the scrolling column.
            Spacer(companion.height(24.dp))
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
