/*
 * Provides column content in two forms, chosen by which constructor built the instance. Form 0
 * draws a card for one of the user's listings: title, optional price, status notice, optional
 * message, and a column of Edit, Pause, Resume and Archive buttons gated by the listing's flags.
 * Form 1 draws an update-settings section: a "Check for updates" row and a Wi-Fi-only row whose
 * text follows flag. first and second hold different types in each form, so invoke casts them
 * according to classId.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.theme.FigtreeFamily
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec
import app.spirit.ui.theme.style

/**
 * first, second, function and flag are shared by both forms. classId alone decides how invoke
 * interprets them.
 */
class ServicesScreensKtExternalSyntheticLambda36 : Function3<Any?, Any?, Any?, Any?> {
    private val classId: Byte
    private val first: Any?
    private val second: Any?
    private val function: Function0<*>
    private val flag: Boolean

    /**
     * The listing-card form: first holds the listing, second holds its actions. flag is forwarded
     * to the buttons below.
     */
    constructor(
        ui: MyListingUi,
        function: Function0<*>,
        actions: MyListingsActions,
        flag: Boolean
    ) {
        this.classId = 0
        this.first = ui
        this.function = function
        this.second = actions
        this.flag = flag
    }

    /**
     * The update-settings form: first is the subtitle, second is the Wi-Fi toggle callback, and
     * function runs on the update-check row.
     */
    constructor(
        subtitle: String,
        function: Function0<*>,
        flag: Boolean,
        function1: Function1<*, *>
    ) {
        this.classId = 1
        this.first = subtitle
        this.function = function
        this.flag = flag
        this.second = function1
    }

    /**
     * p1 is the column scope, p2 the composer and p3 the changed flags. The scope is only cast,
     * not used.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val unit = Unit
        val second = this.second
        val first = this.first
        when (this.classId.toInt()) {
            0 -> {
                val myListingUi = first as MyListingUi
                val myListingsActions = second as MyListingsActions
                p1 as ColumnScopeInstance
                val composer = p2 as GapComposer
                val flags = p3 as Int
                // The 17 mask tests bit 0 and bit 4 together. flags = 16 gives 16, so the second
                // argument is false and skipping is allowed; flags = 17 gives 17, so it is true.
                if (composer.shouldExecute(
                        flags and 1,
                        flags and 17 != 16
                    )
                ) {
                    val title = myListingUi.title
                    // The semantics block has no keys. It is created once, when the slot is empty,
                    // and reused on every later composition.
                    var semanticsBlock: Any? = composer.rememberedValue()
                    if (semanticsBlock === Composer.Empty) {
                        semanticsBlock = { p: SemanticsPropertyReceiver -> p.heading() }
                        composer.updateRememberedValue(semanticsBlock)
                    }
                    val titleModifier = Modifier.semantics(
                        false,
                        semanticsBlock as SemanticsPropertyReceiver.() -> Unit
                    )
                    val titleSpec: SpiritTypeSpec = SpiritTypeScale.title
                    val family = FigtreeFamily
                    val textPrimary = SpiritColors.textPrimary
                    BasicText(title, titleModifier, style(titleSpec, textPrimary), overflow = TextOverflow.Ellipsis, maxLines = 3)
                    val price = myListingUi.price
                    // Both price branches open a replace group with neighbouring keys. A null
                    // price leaves an empty group, so the end call below always has a start to
                    // close.
                    if (price == null) {
                        composer.startReplaceGroup(-396641902)
                    } else {
                        composer.startReplaceGroup(-396641901)
                        BasicText(
                            price,
                            style = style(SpiritTypeScale.bodyMedium, textPrimary)
                                .copy(color = SpiritColors.navySecondary),
                        )
                    }
                    composer.end(false)
                    val status = myListingUi.status
                    val statusModifier = Modifier.padding(top = 8.dp)
                    // Maps the listing tone's ordinal to a notice tone, for example ordinal 2
                    // gives Caution. Any other ordinal calls the helper and returns null before
                    // the rest of the card is drawn.
                    val tone = when (myListingUi.tone.ordinal) {
                        0 -> SpiritNoticeTone.Calm
                        1 -> SpiritNoticeTone.Positive
                        2 -> SpiritNoticeTone.Caution
                        else -> {
                            `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.`m$1`()
                            return null
                        }
                    }
                    SpiritNotice(status, statusModifier, tone)
                    val message = myListingUi.message
                    if (message == null) {
                        composer.startReplaceGroup(-396290207)
                    } else {
                        composer.startReplaceGroup(-396290206)
                        // The message is shown with a fixed "From Spirit: " prefix. For example,
                        // "Needs photos" becomes "From Spirit: Needs photos".
                        BasicText(
                            "From Spirit: ".plus(message),
                            Modifier.padding(top = 4.dp),
                            style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                        )
                    }
                    composer.end(false)
                    // This column holds the action buttons: full width, 12 dp below the text, and
                    // children spaced 8 dp apart.
                    val columnModifier = Modifier.fillMaxWidth(1.0f).padding(top = 12.dp)
                    val measurePolicy = columnMeasurePolicy(
                        Arrangement.spacedBy(8.dp),
                        Alignment.Start,
                        composer,
                        6
                    )
                    val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
                    val currentCompositionLocalScope: PersistentCompositionLocalHashMap =
                        composer.currentCompositionLocalScope()
                    val materialized = composer.materializeModifier(columnModifier)
                    // Emits the column's layout node by hand. It creates a node while inserting
                    // and reuses the existing one otherwise, then applies the measure policy,
                    // locals, key hash and modifier. composer.end(true) after the last button
                    // closes this node.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(LayoutNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater<ComposeUiNode>(composer).set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    Updater<ComposeUiNode>(composer).set(currentCompositionLocalScope, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater<ComposeUiNode>(composer).set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
                    Updater<ComposeUiNode>(composer).reconcile()
                    Updater<ComposeUiNode>(composer).set(materialized, ComposeUiNode.SetModifier)
                    val canEdit = myListingUi.canEdit
                    val function = this.function
                    val flag = this.flag
                    // Each optional button gets its own replace group. The absent case uses the
                    // same key, 72869466, for all four buttons.
                    if (canEdit) {
                        composer.startReplaceGroup(142087969)
                        // The Edit callback captures function, the actions and the listing but not
                        // flag. Its remember check therefore leaves flag out, while the other
                        // three buttons include it.
                        val changed =
                            composer.changed(function) or
                                    composer.changed(myListingsActions) or
                                    composer.changedInstance(myListingUi)
                        var object1: Any? = composer.rememberedValue()
                        if (changed || object1 === Composer.Empty) {
                            object1 = {
                                (function as () -> Unit)()
                                (myListingsActions.onEdit as (String) -> Unit)(myListingUi.id)
                            }
                            composer.updateRememberedValue(object1)
                        }
                        // The Edit button receives the negation of flag, so true flag gives false
                        // for that argument.
                        MarketPrimaryButton("Edit listing", object1 as Function0<Unit>, enabled = !flag)
                    } else {
                        composer.startReplaceGroup(72869466)
                    }
                    composer.end(false)
                    // Pause, Resume and Archive all build the same callback type with the same
                    // captures. They differ only in the classId 0, 1 or 2 passed last.
                    if (myListingUi.canPause) {
                        composer.startReplaceGroup(142091739)
                        val changed =
                            composer.changed(flag) or
                                    composer.changed(function) or
                                    composer.changed(myListingsActions) or
                                    composer.changedInstance(myListingUi)
                        var object2: Any? = composer.rememberedValue()
                        if (changed || object2 === Composer.Empty) {
                            object2 = MyListingAction(0, function as () -> Unit, myListingUi, myListingsActions, flag)
                            composer.updateRememberedValue(object2)
                        }
                        MarketSecondaryButton("Pause", object2 as Function0<Unit>)
                    } else {
                        composer.startReplaceGroup(72869466)
                    }
                    composer.end(false)
                    if (myListingUi.canResume) {
                        composer.startReplaceGroup(142095357)
                        val changed =
                            composer.changed(flag) or
                                    composer.changed(function) or
                                    composer.changed(myListingsActions) or
                                    composer.changedInstance(myListingUi)
                        var object3: Any? = composer.rememberedValue()
                        if (changed || object3 === Composer.Empty) {
                            object3 = MyListingAction(1, function as () -> Unit, myListingUi, myListingsActions, flag)
                            composer.updateRememberedValue(object3)
                        }
                        MarketSecondaryButton("Resume", object3 as Function0<Unit>)
                    } else {
                        composer.startReplaceGroup(72869466)
                    }
                    composer.end(false)
                    if (myListingUi.canArchive) {
                        composer.startReplaceGroup(142099071)
                        val changed =
                            composer.changed(flag) or
                                    composer.changed(function) or
                                    composer.changed(myListingsActions) or
                                    composer.changedInstance(myListingUi)
                        var object4: Any? = composer.rememberedValue()
                        if (changed || object4 === Composer.Empty) {
                            object4 = MyListingAction(2, function as () -> Unit, myListingUi, myListingsActions, flag)
                            composer.updateRememberedValue(object4)
                        }
                        MarketSecondaryButton("Archive", object4 as Function0<Unit>)
                    } else {
                        composer.startReplaceGroup(72869466)
                    }
                    composer.end(false)
                    // Closes the node started by startReusableNode. It must come after all four
                    // button groups are closed.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            else -> {
                val subtitle = first as String
                val onWifiOnlyChanged = second as Function1<*, *>
                p1 as ColumnScopeInstance
                val composer = p2 as GapComposer
                val flags = p3 as Int
                if (composer.shouldExecute(
                        flags and 1,
                        (flags and 0x11) != 16
                    )
                ) {
                    // The update-check row shows the captured subtitle and calls function when
                    // tapped.
                    SpiritListRow("Check for updates", subtitle = subtitle, onClick = this.function as Function0<Unit>)
                    SpiritDivider()
                    val flag = this.flag
                    // This row has no click handler. Its text follows flag, and its trailing
                    // content is built from flag and the toggle callback.
                    SpiritListRow("Download updates on Wi-Fi only", subtitle = (if (flag) {
                            "On: updates wait for Wi-Fi."
                        } else {
                            "Off: updates may use mobile data (about 6 MB each)."
                        }) as String, trailing = { SpiritToggle(flag, onWifiOnlyChanged as (Boolean) -> Unit, "Download updates on Wi-Fi only") })
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
