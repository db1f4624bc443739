/*
 * Draws several Compose UI pieces and builds one scroll modifier, with classId choosing the piece:
 * a service listing detail, a text field scroll modifier, two kinds of Spirit Mode request card,
 * and a camera privacy intro with two buttons. The fields first and second carry each piece's data
 * or callbacks, and flag switches between variants within a piece. Each call casts p2 to the
 * composer. Most pieces read p3 as changed flags and may skip. Layout nodes are emitted in one
 * fixed sequence (open, create or reuse, apply values, emit children, end), so every opened group
 * or node must be closed in the same nesting order.
 */
package app.spirit.ui.screens.services

import androidx.compose.foundation.gestures.DefaultScrollableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableKt
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.`TextFieldScrollKt$textFieldScrollable$2$wrappedScrollableState$1$1`
import androidx.compose.foundation.text.TextFieldScrollerPosition
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.conversation.ConversationActions
import app.spirit.ui.screens.conversation.ConversationUiState
import app.spirit.ui.screens.spiritmode.Hero
import app.spirit.ui.screens.spiritmode.SpiritRequestCard
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * Shared body for several composable lambdas; [classId] selects which one runs.
 */
public class ServicesScreensLambda19(
    @JvmField val classId: Byte,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val flag: Boolean,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Takes the same four values in a different order, with second typed as Function0, and
     * forwards them unchanged. For example (true, a, b, 3) builds classId 3, first a, second b and
     * flag true.
     */
    constructor(flag: Boolean, first: Any?, second: Function0<*>, classId: Byte) : this(classId, first, second, flag)

    /**
     * Branch 0 draws the listing, branch 1 returns a Modifier, branches 2 and 3 draw request
     * cards, and any other classId draws the camera intro. p1 is cast to a ColumnScopeInstance
     * only in branch 0 and the default branch. A value of the wrong type in first, second or a p
     * argument throws ClassCastException at its cast.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // The node appliers and the node constructor are read once here and shared by every layout
        // node the branches emit.
        val setModifier = ComposeUiNode.SetModifier
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        val setResolvedCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        val nodeConstructor = LayoutNode.Constructor
        when (classId.toInt()) {
            0 -> {
                // ui may be null; a null ui, like a true flag, skips the listing and falls through
                // to the empty state further down.
                val ui = first as ListingDetailUi?
                val actions = second as ListingDetailActions
                // Branch 0 runs as content of a column, so p1 is the scope whose weight modifier
                // sizes the scrolling area.
                val instance = p1 as ColumnScopeInstance
                val composer = p2 as GapComposer
                var changedFlags = p3 as Int
                // When the bits under 6 are all zero, the caller gave no information about
                // instance, so the composer is asked: 4 marks it changed, 2 marks it unchanged.
                // Example: p3 of 0 becomes 2 when instance is the same as last time.
                if ((changedFlags and 6) == 0) {
                    changedFlags = changedFlags or if (composer.changed(instance)) 4 else 2
                }
                // The composer decides from the low bit and from whether the bits under 0x13
                // differ from 18. Example: flags 2 give 2, which is not 18, so the body runs;
                // flags 18 let the composer skip to the else branch below.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x13) != 18)) {
                    val companion = Modifier.Companion
                    // The listing is drawn only when ui is present and flag is false. Every other
                    // combination drops out of these ifs to the empty state, because only the full
                    // listing path returns early.
                    if (ui != null) {
                        val policyMessage = ui.policyMessage
                        val own = ui.own
                        if (!flag) {
                            composer.startReplaceGroup(394115955)
                            composer.end(false)
                            // Scrollable listing content
                            val scrollModifier = with(instance) { companion.fillMaxWidth().weight(1f) }
                                .verticalScroll(rememberScrollState()).padding(bottom = 12.dp)
                            // The scrolling column takes the parent's remaining height through
                            // weight. It fills the width, scrolls vertically with a remembered
                            // scroll state, has 12 of bottom padding, and stacks its children from
                            // the top, aligned to the start edge.
                            val top = Arrangement.Top
                            val start = Alignment.Companion.Start
                            val scrollPolicy = columnMeasurePolicy(top, start, composer, 0)
                            // Every node here follows the same order. First come the measure
                            // policy, key hash, composition locals and materialized modifier. Then
                            // a reusable node is opened, created or reused, given the policy,
                            // locals and key hash, reconciled, and given the modifier. It stays
                            // open for its children until the matching end(true).
                            val scrollKeyHash = composer.compositeKeyHashCode.hashCode()
                            val scrollLocals = composer.currentCompositionLocalScope()
                            val scrollMaterialized = materializeModifier(composer, scrollModifier)
                            // Opens the scrolling column, which is closed by the end(true) just
                            // before the early return. Everything in between is its content.
                            composer.startReusableNode()
                            // inserting is true on the first composition of this node, so a new
                            // LayoutNode is built. On recomposition the existing node is kept and
                            // only the values set below are updated.
                            if (composer.inserting) {
                                composer.createNode(nodeConstructor)
                            } else {
                                composer.useNode()
                            }
                            Updater.set_impl(composer, scrollPolicy, setMeasurePolicy)
                            Updater.set_impl(composer, scrollLocals, setResolvedCompositionLocals)
                            Updater.set_impl(composer, scrollKeyHash, setCompositeKeyHash)
                            // Every node in this file reconciles between setting the key hash and
                            // setting the modifier. Keep that order when adding or moving nodes.
                            Updater.reconcile_impl(composer)
                            Updater.set_impl(composer, scrollMaterialized, setModifier)
                            // The gallery is the first child of the scrolling column, above the
                            // details. It receives the whole ui and the play-video callback.
                            ListingGallery(ui, actions.onPlayVideo)
                            // Price, title, delivery and description
                            val detailsModifier = companion.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                            // Details form a nested column inside the scrolling one, with 12
                            // horizontal and 8 vertical padding. It is closed by the end(true)
                            // after the description.
                            val detailsPolicy = columnMeasurePolicy(top, start, composer, 0)
                            val detailsKeyHash = composer.compositeKeyHashCode.hashCode()
                            val detailsLocals = composer.currentCompositionLocalScope()
                            val detailsMaterialized = materializeModifier(composer, detailsModifier)
                            composer.startReusableNode()
                            if (composer.inserting) {
                                composer.createNode(nodeConstructor)
                            } else {
                                composer.useNode()
                            }
                            Updater.set_impl(composer, detailsPolicy, setMeasurePolicy)
                            Updater.set_impl(composer, detailsLocals, setResolvedCompositionLocals)
                            Updater.set_impl(composer, detailsKeyHash, setCompositeKeyHash)
                            Updater.reconcile_impl(composer)
                            Updater.set_impl(composer, detailsMaterialized, setModifier)
                            // An available listing shows its price in the title style, recoloured
                            // navy secondary. An unavailable one shows a calm notice instead. Each
                            // branch has its own replace group, so a change in availability swaps
                            // the content instead of mismatching slots.
                            if (ui.available) {
                                composer.startReplaceGroup(-225458858)
                                val price = ui.price
                                val priceSpec = SpiritTypeScale.title
                                BasicText(price, style = TextStyle.`copy_p1EtxEg$default`(style(priceSpec, SpiritColors.textPrimary), SpiritColors.navySecondary, null, 16777214))
                                composer.end(false)
                            } else {
                                composer.startReplaceGroup(-225455141)
                                SpiritNotice("This service is temporarily unavailable.", tone = SpiritNoticeTone.Calm)
                                composer.end(false)
                            }
                            val title = ui.title
                            // The title's semantics lambda is built on first composition and never
                            // replaced. A new heading block is created only while the slot
                            // still holds Composer.Companion.Empty.
                            var titleSemantics = composer.rememberedValue()
                            if (titleSemantics === Composer.Companion.Empty) {
                                titleSemantics = { receiver: SemanticsPropertyReceiver -> receiver.heading() }
                                composer.updateRememberedValue(titleSemantics)
                            }
                            // The remembered lambda is cast to Function1, the type the semantics
                            // modifier takes, and attached to the title text.
                            val titleModifier = companion.semantics(false, titleSemantics as SemanticsPropertyReceiver.() -> Unit)
                            val titleSpec = SpiritTypeScale.title
                            val textPrimary = SpiritColors.textPrimary
                            BasicText(title, titleModifier, style = style(titleSpec, textPrimary))
                            // Delivery and place are joined with a middle dot, and null values are
                            // dropped. Both present gives "delivery · place", one present gives
                            // just that value, and both null gives an empty string that still
                            // takes a text slot with 4 top padding.
                            val subtitle = listOfNotNull(ui.delivery, ui.place).joinToString(" · ")
                            val subtitleModifier = companion.padding(top = 4.dp)
                            val caption = SpiritTypeScale.caption
                            val textTertiary = SpiritColors.textTertiary
                            BasicText(subtitle, subtitleModifier, style = style(caption, textTertiary))
                            // The description sits 8 below the subtitle in body style and primary
                            // colour.
                            BasicText(ui.description, companion.padding(top = 8.dp), style = style(SpiritTypeScale.body, textPrimary))
                            // Closes the details column. The dividers, seller row, notice and
                            // reviews that follow are again direct children of the scrolling
                            // column.
                            composer.end(true)
                            SpiritDivider()
                            // The seller row sits between two dividers and reports taps through
                            // actions.onShop.
                            SellerRow(ui, actions.onShop)
                            SpiritDivider()
                            // A policy message that is empty or only whitespace shows nothing;
                            // otherwise it appears as a notice with 8 padding on every side. Both
                            // branches open a group and share the single end below, so each path
                            // stays balanced.
                            if (!policyMessage.isBlank()) {
                                composer.startReplaceGroup(-1005264846)
                                SpiritNotice(policyMessage, modifier = companion.padding(horizontal = 8.dp, vertical = 8.dp))
                            } else {
                                composer.startReplaceGroup(-1117161571)
                            }
                            composer.end(false)
                            // Reviews follow the policy notice. The action column below is still
                            // inside the scrolling column, whose node is not yet closed, so the
                            // buttons scroll with the content.
                            ListingReviewsSection(ui.reviews)
                            // Action buttons, spaced 8 apart
                            val actionsModifier = companion.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)
                            // The action column spaces its children 8 apart and aligns them to the
                            // start edge.
                            val actionsPolicy = columnMeasurePolicy(
                                Arrangement.spacedBy(8.dp),
                                start,
                                composer,
                                6,
                            )
                            val actionsKeyHash = composer.compositeKeyHashCode.hashCode()
                            val actionsLocals = composer.currentCompositionLocalScope()
                            val actionsMaterialized = materializeModifier(composer, actionsModifier)
                            composer.startReusableNode()
                            if (composer.inserting) {
                                composer.createNode(nodeConstructor)
                            } else {
                                composer.useNode()
                            }
                            Updater.set_impl(composer, actionsPolicy, setMeasurePolicy)
                            Updater.set_impl(composer, actionsLocals, setResolvedCompositionLocals)
                            Updater.set_impl(composer, actionsKeyHash, setCompositeKeyHash)
                            Updater.reconcile_impl(composer)
                            Updater.set_impl(composer, actionsMaterialized, setModifier)
                            // Exactly one of three blocks appears. The owner sees only an edit
                            // button. A non-owner of an orderable listing sees enquiry and order
                            // buttons plus the order note. Anyone else sees a fixed safety message
                            // instead of buttons. own is checked first, so an owned listing never
                            // shows order buttons, even when orderable.
                            if (own) {
                                composer.startReplaceGroup(394339077)
                                MarketPrimaryButton("Edit listing", actions.onEdit)
                                composer.end(false)
                            } else if (ui.orderable) {
                                composer.startReplaceGroup(-660285254)
                                MarketSecondaryButton("Send enquiry", actions.onAsk)
                                MarketPrimaryButton("Order this service", actions.onOrder)
                                // The order note has its own group nested inside the orderable
                                // group. The two ends below close the inner group first and then
                                // the outer one.
                                val orderNote = ui.orderNote
                                composer.startReplaceGroup(-660077523)
                                BasicText(orderNote, companion.padding(horizontal = 4.dp), style = style(caption, textTertiary))
                                composer.end(false)
                                composer.end(false)
                            } else {
                                composer.startReplaceGroup(394354410)
                                BasicText("Ordering this service is not available right now. Meet only in public places and never pay outside Spirit.", companion.padding(horizontal = 4.dp), style = style(caption, textTertiary))
                                composer.end(false)
                            }
                            // Closes the action column. The report row below is its sibling inside
                            // the scrolling column.
                            composer.end(true)
                            // Only non-owners get the report row: a start-aligned, vertically
                            // centred row with a 16 flag icon in tertiary colour and a text link
                            // that calls actions.onReport. The owner branch opens an empty group
                            // so the shared end below has a group to close.
                            if (!own) {
                                composer.startReplaceGroup(-1005225147)
                                val reportModifier = companion.fillMaxWidth().padding(horizontal = 8.dp)
                                val centerVertically = Alignment.Companion.CenterVertically
                                val reportPolicy = rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
                                val reportKeyHash = composer.compositeKeyHashCode.hashCode()
                                val reportLocals = composer.currentCompositionLocalScope()
                                val reportMaterialized = materializeModifier(composer, reportModifier)
                                composer.startReusableNode()
                                if (composer.inserting) {
                                    composer.createNode(nodeConstructor)
                                } else {
                                    composer.useNode()
                                }
                                Updater.set_impl(composer, reportPolicy, setMeasurePolicy)
                                Updater.set_impl(composer, reportLocals, setResolvedCompositionLocals)
                                Updater.set_impl(composer, reportKeyHash, setCompositeKeyHash)
                                Updater.reconcile_impl(composer)
                                Updater.set_impl(composer, reportMaterialized, setModifier)
                                SpiritIcon(SpiritIconPaths.Flag, size = 16.dp, tint = textTertiary)
                                MarketTextLink("Report this listing", actions.onReport)
                                // Closes the report row node.
                                composer.end(true)
                            } else {
                                composer.startReplaceGroup(-1117161571)
                            }
                            composer.end(false)
                            // Closes the scrolling column opened at the top of this path.
                            // Returning here keeps the empty state below from also being emitted.
                            composer.end(true)
                            return Unit
                        }
                    }
                    // Reached when ui is null or flag is true. An empty state with a store icon
                    // and 40 top padding replaces the whole listing.
                    composer.startReplaceGroup(411504971)
                    SpiritEmptyState("This service is temporarily unavailable.", "It may be paused or under review. Try again later.", companion.padding(top = 40.dp), icon = SpiritIconPaths.Store)
                    composer.end(false)
                } else {
                    // When the composer may skip, nothing is emitted again and the earlier content
                    // stays as it was.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                // Text field scrolling: enabled only when allowed and there is something to scroll
                val position = first as TextFieldScrollerPosition
                // The orientation is read through its state delegate, so reading value during
                // composition ties this group to later orientation changes.
                val orientationState = position.`orientation$delegate`
                val source = second as MutableInteractionSourceImpl
                val composer = p2 as GapComposer
                // No changed-flag check guards this branch. The group always runs, is closed by
                // the end just before the return, and returns a Modifier rather than Unit.
                composer.startReplaceGroup(-2137546592)
                val rtl = composer.consume(LocalLayoutDirection) == LayoutDirection.Rtl
                // reverseDirection is true for any vertical orientation and for horizontal in
                // left-to-right layout. It is false only for horizontal in right-to-left. Example:
                // Horizontal with Ltr gives true, Horizontal with Rtl gives false, Vertical with
                // Rtl gives true.
                val reverseDirection = orientationState.value as Orientation == Orientation.Vertical || !rtl
                // The delta callback is rebuilt on first composition and whenever position
                // changes, so it always refers to the current position.
                val positionChanged = composer.changed(position)
                var onDelta = composer.rememberedValue()
                val empty = Composer.Companion.Empty
                if (positionChanged || onDelta === empty) {
                    // Moves the position by the delta within 0..maximum and reports what it used.
                    onDelta = { delta: Float ->
                        val consumed = (position.offset + delta).coerceIn(0f, position.maximum) - position.offset
                        position.offset += consumed
                        consumed
                    }
                    composer.updateRememberedValue(onDelta)
                }
                // Holding the callback in updated state lets the scrollable state below, which is
                // created only once, reach the newest callback without being rebuilt.
                val latestOnDelta = Updater.rememberUpdatedState(onDelta as Function1<*, *>, composer)
                // This slot is compared only with Empty, so the DefaultScrollableState lasts as
                // long as this group. It stays current because its delta callback reads
                // latestOnDelta, not onDelta.
                var rememberedScrollable = composer.rememberedValue()
                if (rememberedScrollable === empty) {
                    val consumeDelta = { delta: Float -> (latestOnDelta.value as (Float) -> Float)(delta) }
                    val scrollableState = DefaultScrollableState(consumeDelta)
                    composer.updateRememberedValue(scrollableState)
                    rememberedScrollable = scrollableState
                }
                val scrollableState = rememberedScrollable as ScrollableState
                // The wrapper is rebuilt when either the scrollable state or position changes. The
                // non-short-circuit or makes both changed calls always run, and each changed call
                // uses a slot of its own.
                val wrappedChanged = composer.changed(scrollableState) or composer.changed(position)
                var wrappedState = composer.rememberedValue()
                if (wrappedChanged || wrappedState === empty) {
                    wrappedState = `TextFieldScrollKt$textFieldScrollable$2$wrappedScrollableState$1$1`(scrollableState, position)
                    composer.updateRememberedValue(wrappedState)
                }
                // Scrolling is enabled only when flag is true and the maximum offset is not zero.
                // For example, a field whose text fits has a maximum of 0 and does not scroll even
                // when flag allows it. Drag interactions are reported to the source taken from
                // second.
                val scrollModifier = ScrollableKt.`scrollable$default`(
                    wrappedState as `TextFieldScrollKt$textFieldScrollable$2$wrappedScrollableState$1$1`,
                    orientationState.value as Orientation,
                    flag && position.`maximum$delegate`.floatValue != 0.0f,
                    reverseDirection,
                    source,
                )
                composer.end(false)
                return scrollModifier
            }
            2 -> {
                // Branch 2 takes only the username and request callback from the conversation
                // state and actions. flag is passed straight through to the card.
                val state = first as ConversationUiState
                val actions = second as ConversationActions
                val composer = p2 as GapComposer
                val changedFlags = p3 as Int
                // p3 is used as given, with no changed check on p1. The masked test is false only
                // when the bits under 0x11 equal exactly 16, and only then may the composer skip.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    SpiritRequestCard(name = state.username, onClick = { actions.onSpiritRequest.invoke() }, busy = flag)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            3 -> {
                // Branch 3 draws a request card for username, with a single View request button
                // that calls second.
                val username = first as String
                @Suppress("UNCHECKED_CAST")
                val onView = second as () -> Unit
                val composer = p2 as GapComposer
                val changedFlags = p3 as Int
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
                    val companion = Modifier.Companion
                    // The card is a full-width column with 16 padding on every side. It is closed
                    // by the last end(true) in this branch.
                    val cardModifier = companion.fillMaxWidth().padding(16.dp)
                    val cardPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                    val cardKeyHash = composer.compositeKeyHashCode.hashCode()
                    val cardLocals = composer.currentCompositionLocalScope()
                    val cardMaterialized = materializeModifier(composer, cardModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, cardPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, cardLocals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, cardKeyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, cardMaterialized, setModifier)
                    val centerVertically = Alignment.Companion.CenterVertically
                    // The header is a vertically centred row inside the card holding an icon, an 8
                    // wide spacer and the heading. It uses the bare Modifier, so it has no padding
                    // of its own, and it is closed by the end(true) after the heading.
                    val headerPolicy = rowMeasurePolicy(Arrangement.Start, centerVertically, composer, 48)
                    val headerKeyHash = composer.compositeKeyHashCode.hashCode()
                    val headerLocals = composer.currentCompositionLocalScope()
                    val headerMaterialized = materializeModifier(composer, companion)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, headerPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, headerLocals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, headerKeyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, headerMaterialized, setModifier)
                    SpiritIcon(SpiritIconPaths.ShieldCheck, size = 20.dp, tint = SpiritColors.bluePrimary)
                    Spacer(companion.width(8.dp))
                    // flag picks the wording of both the heading and the sentence below. True
                    // gives the protection request text and false gives the turn-off text.
                    val heading = if (flag) "Spirit Mode request" else "Turn Spirit Mode off?"
                    val bodyMedium = SpiritTypeScale.bodyMedium
                    BasicText(heading, style = style(bodyMedium, SpiritColors.textPrimary))
                    composer.end(true)
                    Spacer(companion.height(4.dp))
                    // The username is prefixed with @ and followed by the sentence that flag
                    // picks. Example: username demo with flag false gives "@demo asked to turn
                    // Spirit Mode off in this chat." An empty username leaves just "@" before the
                    // sentence.
                    BasicText("@${username}${if (flag) " wants this conversation protected with secure verification." else " asked to turn Spirit Mode off in this chat."}", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                    Spacer(companion.height(12.dp))
                    // Spacers of 4 and 12 above set the gaps between heading, sentence and this
                    // button. The button itself uses its default layout.
                    SpiritPrimaryButton("View request", onView)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // Serves every classId other than 0 to 3. first is the continue callback, second
                // the not-now callback, and p1 the parent column scope.
                @Suppress("UNCHECKED_CAST")
                val onContinue = first as () -> Unit
                @Suppress("UNCHECKED_CAST")
                val onNotNow = second as () -> Unit
                val instance = p1 as ColumnScopeInstance
                val composer = p2 as GapComposer
                var changedFlags = p3 as Int
                // Changed flags are completed and checked the same way as in branch 0.
                if ((changedFlags and 6) == 0) {
                    changedFlags = changedFlags or if (composer.changed(instance)) 4 else 2
                }
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x13) != 18)) {
                    val companion = Modifier.Companion
                    // The intro column takes all remaining height through weight, has 16
                    // horizontal padding and centres its content vertically. The buttons column
                    // after it therefore stays at the bottom of the parent column.
                    val introModifier = with(instance) { companion.fillMaxWidth().weight(1f) }.padding(horizontal = 16.dp)
                    val center = Arrangement.Center
                    val start = Alignment.Companion.Start
                    val introPolicy = columnMeasurePolicy(center, start, composer, 6)
                    val introKeyHash = composer.compositeKeyHashCode.hashCode()
                    val introLocals = composer.currentCompositionLocalScope()
                    val introMaterialized = materializeModifier(composer, introModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, introPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, introLocals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, introKeyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, introMaterialized, setModifier)
                    // Hero shows the camera icon with the title and explanation. The caption below
                    // states what the camera can and cannot detect, in tertiary caption style with
                    // 8 horizontal padding.
                    Hero(
                        SpiritIconPaths.Camera,
                        "Spirit Privacy Protection",
                        "Spirit can use your front camera while protected content is open to check that the viewing conditions remain safe. The camera preview is not shown, recorded or uploaded.",
                    )
                    BasicText("Spirit can react to people and devices visible to the phone's front camera. It cannot guarantee detection of hidden cameras or devices outside that view.", companion.fillMaxWidth().padding(horizontal = 8.dp), style = TextStyle.`copy_p1EtxEg$default`(style(SpiritTypeScale.caption, SpiritColors.textTertiary), Color.Unspecified, null, 16744447))
                    // When flag is true, a caution notice 16 below the caption says protected
                    // viewing stays unavailable. When flag is false, an empty group is opened so
                    // the shared end below stays balanced.
                    if (flag) {
                        composer.startReplaceGroup(468285887)
                        SpiritNotice("Protected viewing that needs the camera stays unavailable until you allow it.", modifier = companion.padding(top = 16.dp), tone = SpiritNoticeTone.Caution)
                    } else {
                        composer.startReplaceGroup(1606851448)
                    }
                    composer.end(false)
                    // Closes the intro column. The buttons column that follows is its sibling in
                    // the parent column.
                    composer.end(true)
                    // The buttons column fills the width with 16 horizontal and 12 vertical
                    // padding. It stacks Continue, an 8 high spacer and a full-width Not now
                    // button from the top.
                    val buttonsModifier = companion.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
                    val buttonsPolicy = columnMeasurePolicy(Arrangement.Top, start, composer, 0)
                    val buttonsKeyHash = composer.compositeKeyHashCode.hashCode()
                    val buttonsLocals = composer.currentCompositionLocalScope()
                    val buttonsMaterialized = materializeModifier(composer, buttonsModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, buttonsPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, buttonsLocals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, buttonsKeyHash, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, buttonsMaterialized, setModifier)
                    SpiritPrimaryButton("Continue", onContinue)
                    Spacer(companion.height(8.dp))
                    SpiritSecondaryButton("Not now", onNotNow, companion.fillMaxWidth())
                    // Closes the buttons column.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
