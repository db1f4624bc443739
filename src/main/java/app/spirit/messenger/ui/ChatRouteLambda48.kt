/*
 * Draws many small pieces of the app's Compose UI through one three-argument function object, and
 * computes a few non-drawing results. These include settings and PIN fields, profile and gallery
 * screens, marketplace order screens, a pager snap bound, pointer and magnifier modifiers, and a
 * typeface span. Each instance holds two captured values and a byte; invoke switches on the byte
 * and casts the captures and arguments to what that branch expects. Drawing branches share one
 * shape. Ask the composer whether to run or skip, open layout nodes and replace groups and close
 * them in reverse order, and call rememberedValue in the same order on every pass, because slots
 * are matched by position.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.animation.core.AnimationVector
import app.spirit.ui.screens.services.MarketTile
import androidx.compose.runtime.derivedStateOf
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import app.spirit.ui.screens.services.MarketPlaceholders
import app.spirit.ui.screens.services.MarketGrid
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.spirit.messenger.ui.GalleryVideoPlayer
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritFilledIconButton
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritMessageBubble
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritSectionLabel
import app.spirit.ui.components.SpiritTextArea
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.screens.conversation.DigitGroups
import app.spirit.ui.screens.conversation.PinField
import app.spirit.ui.screens.profile.ProfileShopContent
import app.spirit.ui.screens.profile.VisibilityChips
import app.spirit.ui.screens.profile.galleryDuration
import app.spirit.ui.screens.services.DetailsStep
import app.spirit.ui.screens.services.MarketChoiceRow
import app.spirit.ui.screens.services.MarketMenuButton
import app.spirit.ui.screens.services.MarketPrimaryButton
import app.spirit.ui.screens.services.MarketRows
import app.spirit.ui.screens.services.MarketSecondaryButton
import app.spirit.ui.screens.services.MarketSectionLabel
import app.spirit.ui.screens.services.MarketTextLink
import app.spirit.ui.screens.services.PricingStep
import app.spirit.ui.screens.services.PublishStep
import app.spirit.ui.screens.services.Section
import app.spirit.ui.screens.services.Steps
import app.spirit.ui.screens.spiritmode.Choices
import app.spirit.ui.theme.FigtreeFamily
import app.spirit.ui.theme.style
import android.graphics.Typeface
import android.text.Spannable
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSourceImpl
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.foundation.pager.PagerStateKt
import androidx.compose.foundation.pager.dragGestureDelta
import androidx.compose.foundation.pager.isScrollingForward
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.`TextFieldPressGestureFilterKt$tapPressTextFieldModifier$1$2$1`
import androidx.compose.foundation.text.selection.SelectionMagnifierKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.AndroidParagraphIntrinsics
import androidx.compose.ui.text.`AndroidParagraphIntrinsics$$ExternalSyntheticLambda0`
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.android.style.TypefaceSpan
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.navigation.`Navigator$$ExternalSyntheticLambda1`
import androidx.work.Configuration
import androidx.compose.runtime.snapshotFlow
import androidx.compose.animation.core.AnimationState
import androidx.work.impl.WorkerWrapper
import app.relay.crypto.ShopKey
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.conversation.BiometricSettingUi
import app.spirit.ui.screens.conversation.ChatPinUi
import app.spirit.ui.screens.conversation.ProfileUiState
import app.spirit.ui.screens.conversation.ProtectedSendUi
import app.spirit.ui.screens.onboarding.AtPrefixTransformation
import app.spirit.ui.screens.onboarding.DiscoverabilityUiState
import app.spirit.ui.screens.onboarding.PinSetupUiState
import app.spirit.ui.screens.profile.EditProfileUi
import app.spirit.ui.screens.profile.GalleryViewerUi
import app.spirit.ui.screens.profile.GalleryVisibilityUi
import app.spirit.ui.screens.profile.OpenSourceLicencesUi
import app.spirit.ui.screens.profile.ProfilePageActions
import app.spirit.ui.screens.profile.ProfilePageUi
import app.spirit.ui.screens.profile.TrimActions
import app.spirit.ui.screens.profile.TrimUi
import app.spirit.ui.screens.services.AskUi
import app.spirit.ui.screens.services.CategoryRequestUi
import app.spirit.ui.screens.services.EditorStep
import app.spirit.ui.screens.services.EvidenceLineUi
import app.spirit.ui.screens.services.ListingEditorActions
import app.spirit.ui.screens.services.ListingEditorUi
import app.spirit.ui.screens.services.MyListingsActions
import app.spirit.ui.screens.services.OrderActionUi
import app.spirit.ui.screens.services.OrderDetailActions
import app.spirit.ui.screens.services.OrderDetailUi
import app.spirit.ui.screens.services.OrderLineUi
import app.spirit.ui.screens.services.OrdersHubUi
import app.spirit.ui.screens.services.ProblemReportUi
import app.spirit.ui.screens.services.ProviderUi
import app.spirit.ui.screens.services.ServicesHomeState
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okio.Options

/**
 * Shared three-argument lambda for several screens; [fileClass] selects which body runs.
 */
@Suppress("UNCHECKED_CAST")
class ChatRouteLambda48 : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Chooses the branch in invoke. Values 0 to 12 and 14 to 16 run inline, 13 and 17 to 28 call
     * the private methods, and every other value, negative bytes included, goes to the listing
     * editor branch. The two captures must match that branch's casts. A mismatch is not caught at
     * construction and only surfaces as a ClassCastException when invoke runs the branch.
     */
    val fileClass: Byte
    /**
     * Holds the second captured value, whose type depends on fileClass: TrimActions for 13,
     * WorkerWrapper.Builder for 17 and 25, Configuration for 28, a Function1 for several others.
     * Most branches use it as the source of click and change callbacks. firstCapture usually
     * carries the ui state being drawn.
     */
    val secondCapture: Any?
    val firstCapture: Any?

    constructor(second: Any?, first: MutableState<*>, fileClass: Byte) {
        // This constructor takes the captures in the opposite order to the one at the bottom of
        // the class. Its first argument is stored as secondCapture and the MutableState as
        // firstCapture. Moving a call site from one constructor to the other without swapping the
        // arguments would hand each branch the wrong capture.
        this.fileClass = fileClass
        secondCapture = second
        firstCapture = first
    }

    /**
     * Draws the protected photo options for fileClass 13. The layout is a scrolling, padded column
     * with an icon and title row and three choice groups: viewers, number of opens and seconds.
     * Below them come three toggles, a one-line summary notice and two buttons. No column scope is
     * passed in, so p1 is never read; only the composer in p2 and the flags in p3 are used.
     */
    private fun protectedSendContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as ProtectedSendUi
        val actions = secondCapture as TrimActions
        val composer = p2 as GapComposer
        val intValue = p3 as Int
        // The body runs only when shouldExecute allows it; otherwise skipToGroupEnd keeps what was
        // drawn last time. The low bit of p3 is passed through. The second argument is true unless
        // the bits masked by 0x11 equal 16. For example, p3 = 16 gives false, while p3 = 17 or p3
        // = 0 gives true.
        if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
            // rememberScrollState keeps the scroll position across recompositions. Scroll is
            // applied before the 16 dp padding, so the padding lies inside the scrolled content
            // and moves with it, instead of staying fixed around the viewport.
            val scrollState = rememberScrollState()
            val companion = Modifier.Companion
            val modifier = companion.verticalScroll(scrollState).padding(16.dp)
            val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
            // Emits the outer column's layout node. The key hash, composition locals and
            // materialized modifier are read first. startReusableNode then creates a fresh
            // LayoutNode while inserting, or reuses the current one. The setters then push the
            // measure policy, locals, hash and modifier, with reconcile_impl between the hash and
            // the modifier. The node stays open until the final end(true) of the body.
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
            composer.startReusableNode()
            val inserting = composer.inserting
            val constructor = LayoutNode.Constructor
            if (inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            Updater.set_impl(composer, policy, setMeasurePolicy)
            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            Updater.set_impl(composer, map, setLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            Updater.set_impl(composer, hashCode, setKeyHash)
            Updater.reconcile_impl(composer)
            val setModifier = ComposeUiNode.Companion.SetModifier
            Updater.set_impl(composer, modifier1, setModifier)
            val vertical = Alignment.Companion.CenterVertically
            // A nested row for the shield icon and title, vertically centered. It is closed by the
            // end(true) right after the title text, so the spacer and description that follow
            // belong to the outer column, not to the row.
            val policy1 = rowMeasurePolicy(Arrangement.Start, vertical, composer, 48)
            val hashCode1 = composer.compositeKeyHashCode.hashCode()
            val map1 = composer.currentCompositionLocalScope()
            val modifier2 = AbsoluteAlignment.materializeModifier(composer, companion)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy1, setMeasurePolicy)
            Updater.set_impl(composer, map1, setLocals)
            Updater.set_impl(composer, hashCode1, setKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, modifier2, setModifier)
            SpiritIcon(SpiritIconPaths.ShieldCheck, size = 20.dp, tint = SpiritColors.bluePrimary)
            Spacer(companion.width(8.dp))
            // The title's semantics block sits in a remembered slot with no key. It is built only
            // while the slot still holds Composer.Companion.Empty, which happens on the first
            // composition, and reused after that. The byte 27 passed to SpiritVaultLambda0 is
            // fixed, so later passes never replace the cached object.
            var titleSemantics = composer.rememberedValue()
            val empty = Composer.Companion.Empty
            if (titleSemantics === empty) {
                titleSemantics = { r: SemanticsPropertyReceiver -> r.heading() }
                composer.updateRememberedValue(titleSemantics)
            }
            val modifier3 = companion.semantics(false, titleSemantics as Function1<*, *> as SemanticsPropertyReceiver.() -> Unit)
            val title = SpiritTypeScale.title
            val family = FigtreeFamily
            BasicText("Protected photo", modifier = modifier3, style = style(title, SpiritColors.textPrimary))
            composer.end(true)
            Spacer(companion.height(8.dp))
            BasicText("Control who can see your private photo, how long it can be viewed, and whether it can be saved.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
            Spacer(companion.height(16.dp))
            SpiritSectionLabel("Who can view?")
            // The viewer choices come from ProtectedSendUi.VIEWER_CHOICES, and ui.viewers marks
            // the current one. The summary notice further down reads ui.viewers, ui.seconds and
            // ui.views again. This keeps the line of text in step with what the three choice
            // groups show on the same pass.
            val list = ProtectedSendUi.VIEWER_CHOICES
            val viewers = ui.viewers
            val seconds = ui.seconds
            val views = ui.views
            // Each control's callback is rebuilt when either actions or ui reports a change, so a
            // callback never keeps a stale ui snapshot. All six controls use
            // ProtectedMediaScreensLambda10 with the same two captures. They differ only by the
            // byte 0 to 5, so the order of these bytes must follow the controls they serve.
            val z = composer.changed(actions) or composer.changed(ui)
            var onViewers = composer.rememberedValue()
            if (z || onViewers === empty) {
                onViewers = { v: Int -> (actions.onStart as (Any?) -> Unit)(ui.copy(viewers = v)) }
                composer.updateRememberedValue(onViewers)
            }
            Choices(list, viewers, (onViewers as Function1<*, *> as (Any?) -> Nothing))
            BasicText("Spirit hides the media when the viewing conditions change or become uncertain.", modifier = companion.padding(top = 4.dp), style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
            Spacer(companion.height(16.dp))
            SpiritSectionLabel("How many times can it be opened?")
            val list1 = ProtectedSendUi.VIEW_CHOICES
            val z1 = composer.changed(actions) or composer.changed(ui)
            var onViews = composer.rememberedValue()
            if (z1 || onViews === empty) {
                onViews = { v: Int -> (actions.onStart as (Any?) -> Unit)(ui.copy(views = v)) }
                composer.updateRememberedValue(onViews)
            }
            Choices(list1, views, (onViews as Function1<*, *> as (Any?) -> Nothing))
            Spacer(companion.height(16.dp))
            SpiritSectionLabel("View time")
            // The seconds choices are turned into value and label pairs on every pass that runs
            // the body. For example, 5 becomes the pair (5, "5 s"). Choices then shows the labels
            // and reports the chosen integer back through onSeconds.
            val list2 = (ProtectedSendUi.SECOND_CHOICES as Iterable<Number>).map { number ->
                val secondsChoice = number.toInt()
                Pair(secondsChoice, "$secondsChoice s")
            }
            val z2 = composer.changed(actions) or composer.changed(ui)
            var onSeconds = composer.rememberedValue()
            if (z2 || onSeconds === empty) {
                onSeconds = { v: Int -> (actions.onStart as (Any?) -> Unit)(ui.copy(seconds = v)) }
                composer.updateRememberedValue(onSeconds)
            }
            Choices(list2, seconds, (onSeconds as Function1<*, *> as (Any?) -> Nothing))
            Spacer(companion.height(16.dp))
            val download = ui.download
            val z3 = composer.changed(actions) or composer.changed(ui)
            var onDownload = composer.rememberedValue()
            if (z3 || onDownload === empty) {
                onDownload = { v: Boolean -> (actions.onStart as (Any?) -> Unit)(ui.copy(download = v)) }
                composer.updateRememberedValue(onDownload)
            }
            // Each toggle reads its boolean straight from ui and reports changes through its own
            // remembered callback. The same change check on actions and ui guards all of them. A
            // toggle flipped by the user therefore shows its new state only after ui is replaced
            // and this body runs again.
            SpiritToggle(download, (onDownload as Function1<*, *> as (Any?) -> Nothing), "Allow download")
            val deleteAfterFinal = ui.deleteAfterFinal
            val z4 = composer.changed(actions) or composer.changed(ui)
            var onDeleteAfterFinal = composer.rememberedValue()
            if (z4 || onDeleteAfterFinal === empty) {
                onDeleteAfterFinal = { v: Boolean -> (actions.onStart as (Any?) -> Unit)(ui.copy(deleteAfterFinal = v)) }
                composer.updateRememberedValue(onDeleteAfterFinal)
            }
            SpiritToggle(deleteAfterFinal, (onDeleteAfterFinal as Function1<*, *> as (Any?) -> Nothing), "Delete after final view")
            val strict = ui.strict
            val z5 = composer.changed(actions) or composer.changed(ui)
            var onStrict = composer.rememberedValue()
            if (z5 || onStrict === empty) {
                onStrict = { v: Boolean -> (actions.onStart as (Any?) -> Unit)(ui.copy(strict = v)) }
                composer.updateRememberedValue(onStrict)
            }
            SpiritToggle(strict, (onStrict as Function1<*, *> as (Any?) -> Nothing), "Strict protection")
            val modifier4 = companion.padding(top = 4.dp)
            val caption = SpiritTypeScale.caption
            val textTertiary = SpiritColors.textTertiary
            BasicText("Strict protection ends the view if they leave Spirit, lock the phone or look away.", modifier = modifier4, style = style(caption, textTertiary))
            Spacer(companion.height(16.dp))
            // The summary joins five parts with a middle dot. With download false, viewers 1,
            // seconds 10 and views 0 it reads "Protected · No downloads · Only recipient · 10
            // seconds · Until it expires". views 1 gives "View once", views 3 gives "3 views", and
            // viewers 4 gives "4 viewers allowed".
            val s = if (ui.download) "Downloads allowed" else "No downloads"
            val viewers1 = ui.viewers
            SpiritNotice(listOf("Protected",
                s,
                if (viewers1 == 1) "Only recipient" else "$viewers1 viewers allowed",
                "$seconds seconds",
                if (views != 0) (if (views != 1) "$views views" else "View once") else "Until it expires")
                .joinToString(" \u00b7 "), icon = SpiritIconPaths.ShieldCheck)
            Spacer(companion.height(8.dp))
            BasicText("Spirit can't stop a camera or another phone outside the front camera's view.", style = style(caption, textTertiary))
            Spacer(companion.height(16.dp))
            SpiritPrimaryButton("Send protected photo", (actions.onBack as () -> Nothing), destructive = false)
            Spacer(companion.height(8.dp))
            SpiritSecondaryButton("Cancel", (actions.onUse as () -> Nothing), companion.fillMaxWidth())
            // Closes the outer column opened at the top. Every startReusableNode in this body has
            // a matching end(true), and they close in reverse order, so the row's end(true) must
            // come before this one.
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the edit profile form for fileClass 17 inside a caller's ColumnScope. It has name and
     * bio fields with visibility chips, a caution notice, an optional shop card, error and saved
     * notices, and a Save button. Every change and click handler is a field of the captured
     * WorkerWrapper.Builder, cast to Function1 or Function0 and used as it stands.
     */
    private fun editProfileContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as EditProfileUi
        val builder = secondCapture as WorkerWrapper.Builder
        val instance = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var intValue = p3 as Int
        // When bits 1 and 2 of p3 are both clear, the caller gave no verdict on the scope. The
        // composer then compares the ColumnScopeInstance itself and sets 4 if it changed or 2 if
        // not. For example, p3 = 16 with an unchanged scope becomes 18. Since 18 and 0x13 equals
        // 18, the second shouldExecute argument is false.
        if ((intValue and 6) == 0) {
            intValue = intValue or (if (composer.changed(instance)) 4 else 2)
        }
        if (composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)) {
            val companion = Modifier.Companion
            // Modifier order matters here. weight gives the column the parent column's leftover
            // height, fillMaxWidth spans it and scroll makes the overflow scrollable. imePadding
            // then keeps the fields above the soft keyboard, and the last call adds 16 dp of
            // horizontal padding.
            val modifier = with(instance) { companion.fillMaxWidth().weight(1f) }.verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 16.dp)
            val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, modifier1, ComposeUiNode.Companion.SetModifier)
            BasicText("All optional. Your @username always stays your main identity on Spirit.", modifier = companion.padding(vertical = 8.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
            SpiritSectionLabel("Display name")
            val displayName = ui.displayName
            val bioVisibility = ui.bioVisibility
            val nameVisibility = ui.nameVisibility
            val workTaskExecutor = builder.workTaskExecutor as Function1<*, *>
            val list = SpiritIconPaths.User
            SpiritTextField(displayName, (workTaskExecutor as (Any?) -> Nothing), "Display name (optional)", list)
            VisibilityChips(nameVisibility, (builder.foregroundProcessor as Function1<*, *> as (Any?) -> Nothing))
            SpiritSectionLabel("Bio")
            val bio = ui.bio
            // The counter is plain text built from bio.length; for example, a 42-character bio
            // shows "42 / 160". Typing more only changes the number shown here.
            SpiritTextArea(bio, (builder.workDatabase as Function1<*, *> as (Any?) -> Nothing), "A short bio (optional)", supporting = "${bio.length} / 160")
            val workSpec = builder.workSpec as Function1<*, *>
            VisibilityChips(bioVisibility, (workSpec as (Any?) -> Nothing))
            // The caution notice appears when at least one of the two visibilities is
            // GalleryVisibilityUi.Everyone. With both set to anything else, the else branch opens
            // an empty group instead. Both paths then close through the single end(false) below,
            // which keeps the group structure balanced.
            val visibilities = listOf(nameVisibility, bioVisibility)
            val tone = SpiritNoticeTone.Caution
            if (visibilities.any { it == GalleryVisibilityUi.Everyone }) {
                composer.startReplaceGroup(1850149178)
                SpiritNotice("Anyone who can find your profile can see this, and anyone who sees it can keep a copy.", companion.padding(top = 12.dp), tone)
            } else {
                composer.startReplaceGroup(1813149283)
            }
            composer.end(false)
            // The shop card is drawn only when ui.shopHandle is non-null. Its content is a
            // composable lambda remembered under a fixed key, built from the handle, ui and the
            // builder, so the card's inner callbacks come from the same builder as the rest of the
            // form.
            val shopHandle = ui.shopHandle
            if (shopHandle == null) {
                composer.startReplaceGroup(1850325753)
                composer.end(false)
            } else {
                composer.startReplaceGroup(1850325754)
                SpiritSectionLabel("Shop")
                SpiritCard {
                    // The one shop setting of the profile: whether the shop shows on it.
                    SpiritToggle(ui.showShop, builder.tags as (Boolean) -> Unit, "Show @$shopHandle on your profile")
                }
                composer.end(false)
            }
            // The error notice and the saved notice below are independent. Both can show on the
            // same pass, error first, and each branch has its own replace group closed by the
            // end(false) that follows it.
            val error = ui.error
            if (error == null) {
                composer.startReplaceGroup(1850793791)
            } else {
                composer.startReplaceGroup(1850793792)
                SpiritNotice(error, companion.padding(top = 12.dp), tone)
            }
            composer.end(false)
            if (ui.saved) {
                composer.startReplaceGroup(613896533)
                SpiritNotice("Saved. Contacts get the change the next time Spirit syncs.", companion.padding(top = 12.dp), SpiritNoticeTone.Positive)
            } else {
                composer.startReplaceGroup(1813149283)
            }
            composer.end(false)
            Spacer(companion.height(20.dp))
            // Save calls builder.appContext cast to Function0, and receives ui.busy in the
            // argument position the other buttons use for busy.
            SpiritPrimaryButton("Save", (builder.appContext as Function0<*> as () -> Nothing), loading = ui.busy)
            Spacer(companion.height(24.dp))
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the 30-second trim screen for fileClass 18 inside a caller's ColumnScope. It shows a
     * 16:9 preview of ui.frame, the chosen time range, ui.note, and a 48 dp slider area built with
     * BoxWithConstraints. Below these is a button that calls actions.onUse and receives ui.busy.
     */
    private fun trimContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as TrimUi
        val actions = secondCapture as TrimActions
        val instance = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var intValue = p3 as Int
        if ((intValue and 6) == 0) {
            intValue = intValue or (if (composer.changed(instance)) 4 else 2)
        }
        if (composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)) {
            val companion = Modifier.Companion
            val modifier = with(instance) { companion.fillMaxWidth().weight(1f) }.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
            composer.startReusableNode()
            val inserting = composer.inserting
            val constructor = LayoutNode.Constructor
            if (inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            Updater.set_impl(composer, policy, setMeasurePolicy)
            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            Updater.set_impl(composer, map, setLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            Updater.set_impl(composer, hashCode, setKeyHash)
            Updater.reconcile_impl(composer)
            val setModifier = ComposeUiNode.Companion.SetModifier
            Updater.set_impl(composer, modifier1, setModifier)
            // The preview box is full width with a 16:9 ratio, since 1.7777778 is 16 divided by 9.
            // It is clipped to 24 dp rounded corners before the soft background is drawn, so the
            // fill follows the rounded shape. It centers its single child.
            val modifier2 = companion.fillMaxWidth().aspectRatio(1.7777778f, false).clip(RoundedCornerShape(24.dp)).background(SpiritColors.surfaceSoft, RectangleShape)
            val policy1 = maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
            val hashCode1 = composer.compositeKeyHashCode.hashCode()
            val map1 = composer.currentCompositionLocalScope()
            val modifier3 = AbsoluteAlignment.materializeModifier(composer, modifier2)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy1, setMeasurePolicy)
            Updater.set_impl(composer, map1, setLocals)
            Updater.set_impl(composer, hashCode1, setKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, modifier3, setModifier)
            val frame = ui.frame
            val startMs = ui.startMs
            val durationMs = ui.durationMs
            // With no frame, the box still keeps its size because the aspect ratio comes from the
            // modifier and not from the image. The frame is drawn with ContentScale.Fit inside the
            // full box.
            if (frame == null) {
                composer.startReplaceGroup(-966276754)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-966276753)
                Image(frame, "The chosen start", Modifier.fillMaxSize(), ContentScale.Companion.Fit)
                composer.end(false)
            }
            composer.end(true)
            Spacer(companion.height(16.dp))
            // Latest start that still leaves a full 30-second clip.
            val latestStart = durationMs - 30000L
            // The start is clamped at zero so that a video shorter than 30 seconds still gets a
            // valid range. For example, durationMs 20000 gives -10000, which becomes 0, while
            // durationMs 95000 allows starts up to 65000.
            val maxStartMs = if (latestStart < 0L) 0L else latestStart
            // The range label runs from startMs to the smaller of durationMs and startMs + 30000.
            // Start 10000 with duration 25000 therefore ends at 25000 and not at 40000. Both ends
            // are formatted by GalleryScreensKt.galleryDuration.
            val s = galleryDuration(startMs) + " \u2013 " +
                galleryDuration(Math.min(durationMs, startMs + 30000L))
            val title = SpiritTypeScale.title
            val family = FigtreeFamily
            BasicText(s, style = style(title, SpiritColors.textPrimary))
            BasicText(ui.note, style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
            Spacer(companion.height(12.dp))
            // BoxWithConstraints gives its content the measured width of this 48 dp strip. The
            // content is a composable lambda remembered under a fixed key and built from
            // maxStartMs, ui and actions. Dragging therefore gets the clamped upper bound computed
            // above.
            BoxWithConstraints(companion.fillMaxWidth().height(48.dp)) {
                // The strip spans the possible starts 0..maxStartMs: a drag sets the start in
                // proportion to where it is along the strip.
                val width = constraints.maxWidth.toFloat()
                Box(Modifier.fillMaxSize().background(SpiritColors.surfaceSoft, RoundedCornerShape(12.dp))
                    .pointerInput(maxStartMs, width, actions) {
                        detectHorizontalDragGestures { change, _ ->
                            val fraction = if (width > 0f) (change.position.x / width).coerceIn(0f, 1f) else 0f
                            actions.onStart.invoke((fraction * maxStartMs).toLong())
                        }
                    })
            }
            composer.startReplaceGroup(2127215183)
            composer.end(false)
            Spacer(companion.height(20.dp))
            SpiritPrimaryButton("Use these 30 seconds", (actions.onUse as () -> Nothing), loading = ui.busy)
            Spacer(companion.height(24.dp))
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the open source licences list for fileClass 19 as a LazyColumn. The list is weighted
     * to fill the leftover height of the caller's column. The list content is a LoginScreenLambda1
     * built with byte 7 from ui and the captured function.
     */
    private fun licencesContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as OpenSourceLicencesUi
        val function = secondCapture as Function1<*, *>
        val instance = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var intValue = p3 as Int
        if ((intValue and 6) == 0) {
            intValue = intValue or (if (composer.changed(instance)) 4 else 2)
        }
        if (composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)) {
            val modifier = with(instance) { Modifier.Companion.fillMaxWidth().weight(1f) }
            // ui is compared with changedInstance and the function with changed. If either
            // differs, a new list content lambda replaces the cached one. Otherwise the LazyColumn
            // keeps receiving the same object across recompositions.
            val z = composer.changedInstance(ui) or composer.changed(function)
            var listContent = composer.rememberedValue()
            if (z || listContent === Composer.Companion.Empty) {
                listContent = { scope: LazyListScope ->
                    // One row per licence; a tap opens that licence's text.
                    scope.items(ui.rows.size) { i ->
                        val row = ui.rows[i]
                        SpiritListRow(row.name, subtitle = row.detail, onClick = { (function as (String) -> Unit)(row.id) })
                    }
                }
                composer.updateRememberedValue(listContent)
            }
            LazyColumn(modifier, content = listContent as LazyListScope.() -> Unit)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the profile shop section for fileClass 20 by handing ui.shop and the captured actions
     * to GalleryScreensKt.ProfileShopContent. The same skip check as the other scopeless branches
     * guards it.
     */
    private fun profileShopContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as ProfilePageUi
        val actions = secondCapture as ProfilePageActions
        val composer = p2 as GapComposer
        val intValue = p3 as Int
        if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
            ProfileShopContent(ui.shop, actions)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the menu button for fileClass 21 only when the captured list has items. An empty list
     * opens an empty group, so the end(false) below closes a group on both paths. The click
     * handler captures the list and the MutableState and is rebuilt when either changes.
     */
    private fun profileMenuAction(p1: Any?, p2: Any?, p3: Any?): Any? {
        val collection = secondCapture as List<*>
        val state = firstCapture as MutableState<*>
        val composer = p2 as GapComposer
        val intValue = p3 as Int
        if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
            if (!collection.isEmpty()) {
                composer.startReplaceGroup(1638749026)
                val list = SpiritIconPaths.Menu
                val z = composer.changedInstance(collection) or composer.changed(state)
                var onMenu = composer.rememberedValue()
                if (z || onMenu === Composer.Companion.Empty) {
                    onMenu = { (state as MutableState<Any?>).value = true }
                    composer.updateRememberedValue(onMenu)
                }
                SpiritIconButton(list, "Menu", (onMenu as Function0<*> as () -> Nothing), tint = SpiritColors.navyPrimary, size = 24.dp)
            } else {
                composer.startReplaceGroup(-746952641)
            }
            composer.end(false)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the orders hub for fileClass 23 in a scrolling column weighted to the caller's
     * leftover height, with 24 dp of bottom padding. It shows an optional error notice, then
     * either loading placeholders or the earnings rows and the order sections. Every section row
     * calls the captured function.
     */
    private fun ordersHubContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as OrdersHubUi
        val function = secondCapture as Function1<*, *>
        val instance = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var intValue = p3 as Int
        if ((intValue and 6) == 0) {
            intValue = intValue or (if (composer.changed(instance)) 4 else 2)
        }
        if (composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)) {
            val companion = Modifier.Companion
            val modifier = with(instance) { companion.fillMaxWidth().weight(1f) }.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)
            val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, modifier1, ComposeUiNode.Companion.SetModifier)
            // This group is opened before any state is read, and each exit path closes it exactly
            // once. The loading branch closes it with its second end(false), the disputes branch
            // with its last end(false), and the two order paths with the end(false) that ends
            // them. Any new branch must do the same before the end(true) of the column.
            composer.startReplaceGroup(-1642587877)
            val error = ui.error
            val questions = ui.questions
            val sold = ui.sold
            val bought = ui.bought
            val disputes = ui.disputes
            if (error == null) {
                composer.startReplaceGroup(-1642642687)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-1642642686)
                SpiritNotice(error, companion.padding(horizontal = 8.dp, vertical = 8.dp), SpiritNoticeTone.Caution)
                composer.end(false)
            }
            // While ui.loading is true, only the placeholders are drawn. Earnings, disputes and
            // orders are not read, even if they already hold data.
            if (ui.loading) {
                composer.startReplaceGroup(-1642482509)
                MarketPlaceholders()
                composer.end(false)
                composer.end(false)
            } else {
                composer.startReplaceGroup(-1646522491)
                composer.end(false)
                // The earnings block appears only when ui.earnings is non-null. Its rows come from
                // an OrderScreensLambda15 built with byte 0 and wrapped in a composable lambda
                // remembered under a fixed key.
                val earnings = ui.earnings
                if (earnings == null) {
                    composer.startReplaceGroup(-1642345459)
                } else {
                    composer.startReplaceGroup(-1642345458)
                    MarketSectionLabel("Your shop's earnings")
                    MarketRows {
                        // One row per amount; the disputed amount only while there is one.
                        val rows = listOfNotNull("Reserved" to earnings.reserved, "Pending" to earnings.pending,
                            "Available" to earnings.available, earnings.disputed?.let { "In dispute" to it })
                        for ((label, amount) in rows) {
                            SpiritListRow(label, trailing = { BasicText(amount, style = style(SpiritTypeScale.body, SpiritColors.textPrimary)) })
                        }
                    }
                }
                composer.end(false)
                // In disputes-only mode, the dispute section is drawn even when the list is empty,
                // directly under the "No disputes" state. Bought, sold and question lists are not
                // shown at all in this mode.
                if (ui.disputesOnly) {
                    composer.startReplaceGroup(-1641385636)
                    if (disputes.isEmpty()) {
                        composer.startReplaceGroup(1886716088)
                        SpiritEmptyState("No disputes", "Orders that Spirit Support is reviewing appear here.", icon = SpiritIconPaths.ShieldCheck)
                    } else {
                        composer.startReplaceGroup(-1646522491)
                    }
                    composer.end(false)
                    Section("Under review by Spirit Support", disputes, (function as (Any?) -> Nothing))
                    composer.end(false)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1646522491)
                    composer.end(false)
                    // The "No orders yet" state needs all three lists to be empty. A single
                    // question is enough to show all three sections, and empty sections are passed
                    // to MarketGridKt.Section as they are. The note about chat messages appears
                    // only on this non-empty path.
                    if (bought.isEmpty() && sold.isEmpty() && questions.isEmpty()) {
                        composer.startReplaceGroup(-1641000306)
                        SpiritEmptyState("No orders yet", "Orders you place, orders your shop receives and your questions to sellers appear here.", icon = SpiritIconPaths.Store)
                        composer.end(false)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1646522491)
                        composer.end(false)
                        Section("Shop orders", sold, (function as (Any?) -> Nothing))
                        Section("Your orders", bought, (function as (Any?) -> Nothing))
                        Section("Questions", questions, (function as (Any?) -> Nothing))
                        BasicText("Chat messages here disappear after 24 hours, like every chat. The order itself stays.", modifier = companion.padding(horizontal = 12.dp, vertical = 16.dp), style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
                        composer.end(false)
                    }
                }
            }
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the question text area for fileClass 22. Edits go through a wrapper around the
     * captured function, built with byte 12 and rebuilt only when that function changes, and
     * ui.error is shown under the field.
     */
    private fun askContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as AskUi
        val function = secondCapture as Function1<*, *>
        val composer = p2 as GapComposer
        val intValue = p3 as Int
        if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
            val text = ui.text
            val changed = composer.changed(function)
            var onText = composer.rememberedValue()
            if (changed || onText === Composer.Companion.Empty) {
                onText = function
                composer.updateRememberedValue(onText)
            }
            SpiritTextArea(text, (onText as Function1<*, *> as (Any?) -> Nothing), "Your question", error = ui.error)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws one order or enquiry for fileClass 24. For orders it shows a summary card with price,
     * status, facts, case, evidence note and actions, and for both it shows placeholders while
     * loading and the chat lines. The draft row appears only when ui.canChat is true. The summary
     * and chat live in one scrolling column, and the draft row sits below it.
     */
    private fun orderDetailContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as OrderDetailUi
        val actions = secondCapture as OrderDetailActions
        val instance = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var intValue = p3 as Int
        // These arrangement and alignment values are read once and reused by the outer column, the
        // summary column, the price row, the chat column and the draft row.
        val rowArrangement = Arrangement.Start
        val vertical = Alignment.Companion.CenterVertically
        val horizontal = Alignment.Companion.Start
        if ((intValue and 6) == 0) {
            intValue = intValue or (if (composer.changed(instance)) 4 else 2)
        }
        if (composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)) {
            val companion = Modifier.Companion
            val modifier = with(instance) { companion.fillMaxWidth().weight(1f) }.verticalScroll(rememberScrollState()).padding(bottom = 16.dp)
            val columnArrangement = Arrangement.Top
            val policy = columnMeasurePolicy(columnArrangement, horizontal, composer, 0)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
            composer.startReusableNode()
            val inserting = composer.inserting
            val constructor = LayoutNode.Constructor
            if (inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            Updater.set_impl(composer, policy, setMeasurePolicy)
            val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            Updater.set_impl(composer, map, setLocals)
            val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            Updater.set_impl(composer, hashCode, setKeyHash)
            Updater.reconcile_impl(composer)
            val setModifier = ComposeUiNode.Companion.SetModifier
            Updater.set_impl(composer, modifier1, setModifier)
            val error = ui.error
            val orderActions = ui.actions as List<OrderActionUi>
            val isEnquiry = ui.isEnquiry
            val reviewAction = ui.reviewAction
            if (error == null) {
                composer.startReplaceGroup(2046952366)
                composer.end(false)
            } else {
                composer.startReplaceGroup(2046952367)
                SpiritNotice(error, companion.padding(horizontal = 8.dp, vertical = 8.dp), SpiritNoticeTone.Caution)
                composer.end(false)
            }
            // The summary card is drawn only when ui.isEnquiry is false. It is a padded inner
            // column inside the scrolling one. Its group is closed at the end of the card by the
            // end(false) that follows the card's end(true), so the group must outlive the node it
            // contains.
            if (!isEnquiry) {
                composer.startReplaceGroup(2047196957)
                val modifier2 = companion.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
                val policy1 = columnMeasurePolicy(columnArrangement, horizontal, composer, 0)
                val hashCode1 = composer.compositeKeyHashCode.hashCode()
                val map1 = composer.currentCompositionLocalScope()
                val modifier3 = AbsoluteAlignment.materializeModifier(composer, modifier2)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, policy1, setMeasurePolicy)
                Updater.set_impl(composer, map1, setLocals)
                Updater.set_impl(composer, hashCode1, setKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, modifier3, setModifier)
                val policy2 = rowMeasurePolicy(rowArrangement, vertical, composer, 48)
                val hashCode2 = composer.compositeKeyHashCode.hashCode()
                val map2 = composer.currentCompositionLocalScope()
                val modifier4 = AbsoluteAlignment.materializeModifier(composer, companion)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, policy2, setMeasurePolicy)
                Updater.set_impl(composer, map2, setLocals)
                Updater.set_impl(composer, hashCode2, setKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, modifier4, setModifier)
                val price = ui.price
                // The price text takes the row's remaining width through a weight of 1 with fill.
                // Its semantics block is built once with byte 17 and never rebuilt.
                val element = with(RowScopeInstance) { Modifier.weight(1f, true) }
                var priceSemantics = composer.rememberedValue()
                val empty = Composer.Companion.Empty
                if (priceSemantics === empty) {
                    priceSemantics = { r: SemanticsPropertyReceiver -> r.liveRegion = LiveRegionMode.Polite }
                    composer.updateRememberedValue(priceSemantics)
                }
                val modifier5 = element.semantics(false, priceSemantics as Function1<*, *> as SemanticsPropertyReceiver.() -> Unit)
                val title = SpiritTypeScale.title
                val family = FigtreeFamily
                // The title style is copied with SpiritColors.navySecondary passed in, so only the
                // price differs from the other titles on the screen.
                BasicText(price, modifier = modifier5, style = TextStyle.`copy_p1EtxEg$default`(style(title, SpiritColors.textPrimary),
                        SpiritColors.navySecondary, null, 16777214))
                composer.end(true)
                val status = ui.status
                val tone = SpiritNoticeTone.Calm
                if (status == null) {
                    composer.startReplaceGroup(-1080622286)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1080622285)
                    Spacer(companion.height(8.dp))
                    SpiritNotice(status, tone = tone)
                    composer.end(false)
                }
                composer.startReplaceGroup(-1697420321)
                for (s in ui.facts as List<String>) {
                    Spacer(companion.height(4.dp))
                    BasicText(s, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                }
                composer.end(false)
                val case_ = ui.case
                if (case_ == null) {
                    composer.startReplaceGroup(-1080107314)
                } else {
                    composer.startReplaceGroup(-1080107313)
                    Spacer(companion.height(8.dp))
                    SpiritNotice(case_, tone = tone, icon = SpiritIconPaths.ShieldCheck)
                }
                composer.end(false)
                val evidenceNote = ui.evidenceNote
                if (evidenceNote == null) {
                    composer.startReplaceGroup(-1079853548)
                } else {
                    composer.startReplaceGroup(-1079853547)
                    Spacer(companion.height(4.dp))
                    BasicText(evidenceNote, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                }
                composer.end(false)
                // The 12 dp gap before the buttons is added only when at least one button follows.
                // That means a review action or a non-empty ui.actions list.
                if (orderActions.isEmpty() && reviewAction == null) {
                    composer.startReplaceGroup(-1091435581)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1697389560)
                    Spacer(companion.height(12.dp))
                    composer.end(false)
                }
                if (reviewAction == null) {
                    composer.startReplaceGroup(-1079378566)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-1079378565)
                    MarketPrimaryButton(reviewAction, (actions.onReviewAction as () -> Nothing), enabled = !ui.busy)
                    Spacer(companion.height(8.dp))
                    composer.end(false)
                }
                composer.startReplaceGroup(-1697379243)
                // An action is drawn as a primary button only when it is marked primary and there
                // is no review action. When a review action exists it takes the primary slot, and
                // every other action, primary or not, becomes a secondary button. Each button gets
                // an 8 dp spacer after it.
                for (action in orderActions) {
                    val primary = action.primary
                    val label = action.label
                    if (primary && reviewAction == null) {
                        composer.startReplaceGroup(-1697376348)
                        // The primary callback is keyed on actions and the action. The secondary
                        // callback below also captures ui and is keyed on it by instance, so it
                        // sees the current ui whenever that object is replaced.
                        val z = composer.changed(actions) or composer.changed(action)
                        var onAction = composer.rememberedValue()
                        if (z || onAction === empty) {
                            onAction = { actions.onAction.invoke(action.id) }
                            composer.updateRememberedValue(onAction)
                        }
                        val function = onAction as Function0<*>
                        val busy = ui.busy
                        MarketPrimaryButton(label, (function as () -> Nothing), enabled = !busy, busy = busy)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1697372054)
                        val z = composer.changedInstance(ui) or composer.changed(actions) or composer.changed(action)
                        var onAction = composer.rememberedValue()
                        if (z || onAction === empty) {
                            onAction = { if (!ui.busy) actions.onAction.invoke(action.id) }
                            composer.updateRememberedValue(onAction)
                        }
                        MarketSecondaryButton(label, (onAction as Function0<*> as () -> Nothing))
                        composer.end(false)
                    }
                    Spacer(companion.height(8.dp))
                }
                composer.end(false)
                if (ui.canAddEvidence) {
                    composer.startReplaceGroup(-1697364946)
                    MarketSecondaryButton("Send evidence to Spirit Support", (actions.onAddEvidence as () -> Nothing))
                } else {
                    composer.startReplaceGroup(-1091435581)
                }
                composer.end(false)
                if (ui.canReport) {
                    composer.startReplaceGroup(-1697360973)
                    MarketTextLink("Report a problem", (actions.onReport as () -> Nothing))
                } else {
                    composer.startReplaceGroup(-1091435581)
                }
                composer.end(false)
                // The end(true) closes the summary's inner column, and the end(false) that follows
                // closes the group opened when the card began. The remaining content goes back to
                // the scrolling outer column.
                composer.end(true)
                composer.end(false)
            } else {
                composer.startReplaceGroup(2036734674)
                composer.end(false)
            }
            // The placeholders sit between the summary and the chat label. During loading, the
            // summary card and the chat label are drawn as well.
            if (ui.loading) {
                composer.startReplaceGroup(1728687780)
                MarketPlaceholders()
            } else {
                composer.startReplaceGroup(2036734674)
            }
            composer.end(false)
            // The chat label reads "Question" for an enquiry and "Order chat" for an order.
            // chatNote, when present, adds a caption below the label.
            MarketSectionLabel(if (isEnquiry) "Question" else "Order chat")
            val chatNote = ui.chatNote
            if (chatNote == null) {
                composer.startReplaceGroup(2049854865)
                composer.end(false)
            } else {
                composer.startReplaceGroup(2049854866)
                BasicText(chatNote, modifier = companion.padding(horizontal = 12.dp, vertical = 4.dp), style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
                composer.end(false)
            }
            // The chat lines are laid out in a full-width column with 12 dp side padding and 4 dp
            // between bubbles. Each OrderLineUi passes its text, direction, time and status to
            // SpiritMessageBubble.
            val modifier2 = companion.fillMaxWidth().padding(horizontal = 12.dp)
            val policy1 = columnMeasurePolicy(Arrangement.spacedBy(4.dp), horizontal, composer, 6)
            val hashCode1 = composer.compositeKeyHashCode.hashCode()
            val map1 = composer.currentCompositionLocalScope()
            val modifier3 = AbsoluteAlignment.materializeModifier(composer, modifier2)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy1, setMeasurePolicy)
            Updater.set_impl(composer, map1, setLocals)
            Updater.set_impl(composer, hashCode1, setKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, modifier3, setModifier)
            composer.startReplaceGroup(1113458355)
            for (line in ui.lines as List<OrderLineUi>) {
                SpiritMessageBubble(line.text, line.outgoing, line.time, status = line.status)
            }
            composer.end(false)
            // The first end(true) closes the chat column and the second closes the scrolling outer
            // column. The draft row below is therefore a sibling in the caller's ColumnScope: the
            // weighted column takes the leftover height and the input stays fixed beneath it
            // instead of scrolling away.
            composer.end(true)
            composer.end(true)
            // The draft field takes the row's spare width through a weight of 1, and the send
            // button keeps its own size. Edits go to actions.onDraft and the button calls
            // actions.onSend.
            if (ui.canChat) {
                composer.startReplaceGroup(-1280313907)
                val modifier4 = companion.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp)
                val policy2 = rowMeasurePolicy(rowArrangement, vertical, composer, 48)
                val hashCode2 = composer.compositeKeyHashCode.hashCode()
                val map2 = composer.currentCompositionLocalScope()
                val modifier5 = AbsoluteAlignment.materializeModifier(composer, modifier4)
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, policy2, setMeasurePolicy)
                Updater.set_impl(composer, map2, setLocals)
                Updater.set_impl(composer, hashCode2, setKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, modifier5, setModifier)
                SpiritTextField(ui.draft, (actions.onDraft as (Any?) -> Nothing), "Message", SpiritIconPaths.Chats, with(RowScopeInstance) { Modifier.weight(1f, true) }, KeyboardOptions(KeyboardCapitalization(3)))
                SpiritFilledIconButton(SpiritIconPaths.Send, "Send", (actions.onSend as () -> Nothing), null)
                composer.end(true)
            } else {
                composer.startReplaceGroup(-1293897828)
            }
            composer.end(false)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the problem report flow for fileClass 25. It shows a confirmation once ui.sent is
     * true, a reason picker when ui.evidence is false, and an evidence picker otherwise. Each
     * state opens its own replace group, and clicks go to fields of the captured
     * WorkerWrapper.Builder cast to Function0 or Function1.
     */
    private fun problemReportContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as ProblemReportUi
        val builder = secondCapture as WorkerWrapper.Builder
        val composer = p2 as GapComposer
        val intValue = p3 as Int
        if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
            val sent = ui.sent
            val statement = ui.statement
            val files = ui.files as List<String>
            val chosen = ui.chosen as Set<*>
            val messages = ui.messages as List<EvidenceLineUi>
            val busy = ui.busy
            val error = ui.error
            val selected = ui.selected
            val companion = Modifier.Companion
            val empty = Composer.Companion.Empty
            // ui.sent wins over ui.evidence. After sending, only the confirmation and a Done
            // button calling builder.appContext are drawn, whichever mode was active.
            if (sent) {
                composer.startReplaceGroup(1901580010)
                var titleSemantics = composer.rememberedValue()
                if (titleSemantics === empty) {
                    titleSemantics = { r: SemanticsPropertyReceiver -> r.heading() }
                    composer.updateRememberedValue(titleSemantics)
                }
                val modifier = companion.semantics(false, titleSemantics as Function1<*, *> as SemanticsPropertyReceiver.() -> Unit)
                val title = SpiritTypeScale.title
                val family = FigtreeFamily
                BasicText("Sent to Spirit Support", modifier = modifier, style = style(title, SpiritColors.textPrimary))
                Spacer(companion.height(8.dp))
                BasicText("It was sealed on this phone so that only Spirit Support can open it. The order stays on hold until Spirit Support decides; you see the decision here.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                Spacer(companion.height(16.dp))
                MarketPrimaryButton("Done", (builder.appContext as Function0<*> as () -> Nothing))
                composer.end(false)
            } else {
                val evidence = ui.evidence
                val tone = SpiritNoticeTone.Caution
                if (!evidence) {
                    composer.startReplaceGroup(1902192570)
                    var titleSemantics = composer.rememberedValue()
                    if (titleSemantics === empty) {
                        titleSemantics = { r: SemanticsPropertyReceiver -> r.heading() }
                        composer.updateRememberedValue(titleSemantics)
                    }
                    val modifier = companion.semantics(false, titleSemantics as Function1<*, *> as SemanticsPropertyReceiver.() -> Unit)
                    val title = SpiritTypeScale.title
                    val family = FigtreeFamily
                    BasicText("Report a problem", modifier = modifier, style = style(title, SpiritColors.textPrimary))
                    Spacer(companion.height(4.dp))
                    BasicText("Spirit Support reviews the order. The payment stays reserved, and nothing moves until they decide: the order is either completed or cancelled with the Spirit Tokens going back to the buyer.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                    Spacer(companion.height(8.dp))
                    composer.startReplaceGroup(1585398373)
                    // Each reason is a pair of key and label. A row is marked when its key equals
                    // ui.selected. Its callback captures the builder and that key and is rebuilt
                    // when either changes, so tapping a row reports the key and not the label.
                    for (pair in ui.reasons as List<Pair<*, *>>) {
                        val first = pair.first as String?
                        val second = pair.second as String?
                        val areEqual = first == selected
                        val z = composer.changed(builder) or composer.changed(first)
                        var onReason = composer.rememberedValue()
                        if (z || onReason === empty) {
                            onReason = { (builder.foregroundProcessor as (String?) -> Unit)(first) }
                            composer.updateRememberedValue(onReason)
                        }
                        MarketChoiceRow(second.orEmpty(), areEqual, (onReason as Function0<*> as () -> Nothing))
                    }
                    composer.end(false)
                    if (error == null) {
                        composer.startReplaceGroup(1902843042)
                    } else {
                        composer.startReplaceGroup(1902843043)
                        SpiritNotice(error, companion.padding(top = 8.dp), tone)
                    }
                    composer.end(false)
                    Spacer(companion.height(12.dp))
                    val workTaskExecutor = builder.workTaskExecutor as Function0<*>
                    // "Report the problem" is enabled only when a reason is selected and nothing
                    // is busy. With selected "late" and busy false it is enabled, and with busy
                    // true it is disabled while ui.busy is still passed as the busy flag.
                    val z = selected != null && !busy
                    MarketPrimaryButton("Report the problem", (workTaskExecutor as () -> Nothing), enabled = z, busy = ui.busy)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(1903234666)
                    var titleSemantics = composer.rememberedValue()
                    if (titleSemantics === empty) {
                        titleSemantics = { r: SemanticsPropertyReceiver -> r.heading() }
                        composer.updateRememberedValue(titleSemantics)
                    }
                    val modifier = companion.semantics(false, titleSemantics as Function1<*, *> as SemanticsPropertyReceiver.() -> Unit)
                    val title = SpiritTypeScale.title
                    val family = FigtreeFamily
                    BasicText("Send evidence to Spirit Support", modifier = modifier, style = style(title, SpiritColors.textPrimary))
                    Spacer(companion.height(4.dp))
                    BasicText("Choose what Spirit Support may see. Only what you choose is sent, sealed on this phone; nothing else from the chat leaves it.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                    // The message heading and rows appear only when ui.messages has items. A row
                    // is checked when ui.chosen contains that line's id. Its subtitle reads "You ·
                    // <time>" for outgoing lines and "Them · <time>" for the others.
                    if (!messages.isEmpty()) {
                        composer.startReplaceGroup(1903662435)
                        Spacer(companion.height(8.dp))
                        BasicText("Messages from the order chat", style = style(SpiritTypeScale.label, SpiritColors.blueLink))
                        for (line in messages) {
                            val text = line.text
                            val contains = chosen.contains(line.id)
                            val z = composer.changed(builder) or composer.changed(line)
                            var onToggle = composer.rememberedValue()
                            if (z || onToggle === empty) {
                                onToggle = { (builder.configuration as (String) -> Unit)(line.id) }
                                composer.updateRememberedValue(onToggle)
                            }
                            MarketChoiceRow(text, contains, (onToggle as Function0<*> as () -> Nothing), supporting = (if (line.outgoing) "You" else "Them") + " \u00b7 " + line.time, multi = true)
                        }
                    } else {
                        composer.startReplaceGroup(1895111302)
                    }
                    composer.end(false)
                    Spacer(companion.height(8.dp))
                    // The statement counter is text built from statement.length; for example, 120
                    // characters show "120 / 2000". Edits go through builder.workDatabase cast to
                    // Function1.
                    SpiritTextArea(statement, (builder.workDatabase as Function1<*, *> as (Any?) -> Nothing), "What happened? (optional)", supporting = "${statement.length} / 2000")
                    Spacer(companion.height(8.dp))
                    composer.startReplaceGroup(1585451098)
                    // Each attached file is listed as a separate text line prefixed with
                    // "Attached: ". The add button below calls builder.workSpec and is always
                    // shown in evidence mode.
                    for (s in files) {
                        BasicText("Attached: $s", modifier = companion.padding(vertical = 4.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                    }
                    composer.end(false)
                    MarketSecondaryButton("Add a photo or file", (builder.workSpec as Function0<*> as () -> Nothing))
                    if (error == null) {
                        composer.startReplaceGroup(1904577058)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1904577059)
                        SpiritNotice(error, companion.padding(top = 8.dp), tone)
                        composer.end(false)
                    }
                    Spacer(companion.height(12.dp))
                    // Sending needs at least one chosen message, a non-blank statement or an
                    // attached file, and no busy state. For example, no chosen messages, a
                    // statement of two spaces and no files gives hasContent false, so the button
                    // stays disabled.
                    val hasContent = !(chosen.isEmpty() && statement.isBlank() && files.isEmpty())
                    val tags = builder.tags as Function0<*>
                    val z = hasContent && !busy
                    MarketPrimaryButton("Send to Spirit Support", (tags as () -> Nothing), enabled = z, busy = ui.busy)
                    composer.end(false)
                }
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws the request form for a new service category for fileClass 28. It has a name field, a
     * description area, an optional closest-category field, a reason area, an error notice and a
     * send button. After sending, it shows a confirmation instead. Handlers are fields of the
     * captured Configuration, cast and used as they stand.
     */
    private fun categoryRequestContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as CategoryRequestUi
        val configuration = secondCapture as Configuration
        val instance = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var intValue = p3 as Int
        if ((intValue and 6) == 0) {
            intValue = intValue or (if (composer.changed(instance)) 4 else 2)
        }
        val shouldExecute = composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)
        val unit = Unit
        if (shouldExecute) {
            val sent = ui.sent
            val name = ui.name
            val reason = ui.reason
            val description = ui.description
            val companion = Modifier.Companion
            // Once ui.sent is true, the confirmation is drawn and the method returns early. The
            // replace group is closed before the return, and no layout node has been opened yet,
            // so nothing is left unbalanced.
            if (sent) {
                composer.startReplaceGroup(1454630590)
                SpiritEmptyState("Request sent", "Spirit will look at it. If it is approved, the category appears when you create a listing.", companion.padding(top = 40.dp), SpiritIconPaths.Check, "Done", (configuration.tracer as Function0<*> as (() -> Nothing)?))
                composer.end(false)
                return unit
            }
            // On the form path, an empty group with its own key is opened and closed here. The
            // sent path and the form path therefore each leave exactly one group at this position.
            composer.startReplaceGroup(1400721900)
            composer.end(false)
            val modifier = with(instance) { companion.fillMaxWidth().weight(1f) }.verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 8.dp, vertical = 12.dp)
            val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(LayoutNode.Constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
            Updater.reconcile_impl(composer)
            Updater.set_impl(composer, modifier1, ComposeUiNode.Companion.SetModifier)
            BasicText("Offer a service that is not listed yet? Tell Spirit what it is. Some services can never be offered (see the rules).", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
            Spacer(companion.height(16.dp))
            SpiritTextField(name, (configuration.executor as Function1<*, *> as (Any?) -> Nothing), "Proposed service, e.g. Drone filming", SpiritIconPaths.Store)
            Spacer(companion.height(12.dp))
            SpiritTextArea(description, (configuration.taskExecutor as Function1<*, *> as (Any?) -> Nothing), "What the service is", supporting = "${description.length} / 600")
            Spacer(companion.height(12.dp))
            SpiritTextField(ui.expected, (configuration.workerCoroutineContext as Function1<*, *> as (Any?) -> Nothing), "Closest existing category (optional)", SpiritIconPaths.Search)
            Spacer(companion.height(12.dp))
            SpiritTextArea(reason, (configuration.clock as Function1<*, *> as (Any?) -> Nothing), "Why Spirit should offer it", supporting = "${reason.length} / 600")
            val error = ui.error
            if (error == null) {
                composer.startReplaceGroup(272114898)
                composer.end(false)
            } else {
                composer.startReplaceGroup(272114899)
                SpiritNotice(error, companion.padding(top = 12.dp), SpiritNoticeTone.Caution)
                composer.end(false)
            }
            Spacer(companion.height(20.dp))
            // "Send request" is enabled only when name, description and reason are all non-blank.
            // The closest category in ui.expected is optional. For example, a description of "   "
            // keeps the button disabled even when the other two are filled.
            MarketPrimaryButton("Send request", (configuration.runnableScheduler as Function0<*> as () -> Nothing), enabled = !name.isBlank() && !description.isBlank() && !reason.isBlank(), busy = ui.busy)
            composer.end(true)
            return unit
        }
        composer.skipToGroupEnd()
        return unit
    }

    /**
     * Draws the services menu button for fileClass 26. It shows a number taken from
     * ServicesHomeState.ordersAction, or 0 when that is null. Its click handler is remembered with
     * no key, so it keeps the MutableState captured on the first composition.
     */
    private fun servicesMenuAction(p1: Any?, p2: Any?, p3: Any?): Any? {
        val state = secondCapture as ServicesHomeState
        val state1 = firstCapture as MutableState<*>
        val composer = p2 as GapComposer
        val intValue = p3 as Int
        var i = 0
        if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
            val ordersAction = state.ordersAction
            if (ordersAction != null) {
                i = ordersAction
            }
            var onMenu = composer.rememberedValue()
            if (onMenu === Composer.Companion.Empty) {
                onMenu = SpiritAppLambda0(state1 as MutableState<Any?>, 27.toByte())
                composer.updateRememberedValue(onMenu)
            }
            MarketMenuButton(i, (onMenu as Function0<*> as () -> Nothing))
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }

    /**
     * Draws a provider's shop for fileClass 27. When ui.unavailable is true it shows an empty
     * state and returns. Otherwise it shows a MarketGrid weighted to the caller's leftover height,
     * whose content is a LoginScreenLambda1 built with byte 9.
     */
    private fun providerContent(p1: Any?, p2: Any?, p3: Any?): Any? {
        val ui = firstCapture as ProviderUi
        val function = secondCapture as Function1<*, *>
        val instance = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var intValue = p3 as Int
        if ((intValue and 6) == 0) {
            intValue = intValue or (if (composer.changed(instance)) 4 else 2)
        }
        val shouldExecute = composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)
        val unit = Unit
        if (shouldExecute) {
            val unavailable = ui.unavailable
            val companion = Modifier.Companion
            if (unavailable) {
                composer.startReplaceGroup(882949473)
                SpiritEmptyState("This service is temporarily unavailable.", "This shop has nothing published right now.", companion.padding(top = 40.dp), SpiritIconPaths.Store)
                composer.end(false)
                return unit
            }
            composer.startReplaceGroup(824316693)
            composer.end(false)
            val modifier = with(instance) { companion.weight(1f) }
            // The grid content is rebuilt when ui changes by instance or the function changes.
            // Otherwise MarketGrid receives the cached content object.
            val z = composer.changedInstance(ui) or composer.changed(function)
            var gridContent = composer.rememberedValue()
            if (z || gridContent === Composer.Companion.Empty) {
                gridContent = { scope: LazyGridScope ->
                    // One tile per listing of the shop; an unavailable one says so.
                    scope.items(ui.listings.size) { i ->
                        val item = ui.listings[i]
                        val pill = if (item.available) null else "Unavailable"
                        MarketTile(item.thumbnail, item.price, pill, item.title, { (function as (Any?) -> Unit)(item) }, Modifier, item.photo)
                    }
                }
                composer.updateRememberedValue(gridContent)
            }
            MarketGrid(modifier, gridContent as LazyGridScope.() -> Unit)
            return unit
        }
        composer.skipToGroupEnd()
        return unit
    }

    /**
     * Dispatches on fileClass. Shared Compose constants and both captures are read once before the
     * switch, so the inline branches can reuse them. Each branch casts p1, p2 and p3 for itself.
     * Most treat p2 as the GapComposer and p3 as change flags, while fileClass 2 reads three
     * floats and fileClass 5 reads a SpanStyle and two indices.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val variant = fileClass
        val companion = Modifier.Companion
        val setModifier = ComposeUiNode.Companion.SetModifier
        val setKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
        val setLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
        val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
        val constructor = LayoutNode.Constructor
        val empty = Composer.Companion.Empty
        val unit = Unit
        val second = secondCapture
        val first = firstCapture
        when (variant.toInt()) {
            // Draws the app PIN field. Its value comes from the first MutableState and its error
            // text from the second, which is passed in the position the fileClass 8 branch fills
            // with ui.error. Input is masked with PasswordVisualTransformation.
            0 -> {
                val state = first as MutableState<*>
                val state1 = second as MutableState<*>
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val value = state.value as String?
                    var onPin = composer.rememberedValue()
                    // The change handler is remembered with no key and built once from both
                    // states. Later values still reach it through the same MutableState objects.
                    if (onPin === empty) {
                        onPin = PinChooserLambda6(state, state1, 8.toByte())
                        composer.updateRememberedValue(onPin)
                    }
                    SpiritTextField(value.orEmpty(), (onPin as Function1<*, *> as (Any?) -> Nothing), "App PIN", SpiritIconPaths.Lock, keyboard = KeyboardOptions(keyboardType = KeyboardType(8)), visualTransformation = PasswordVisualTransformation(), error = state1.value as String?)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws a context menu. The remembered ContextMenuScope is reused across
            // recompositions, and the captured builder fills it on each pass before Content draws
            // it with the captured colors.
            1 -> {
                val function = first as (ContextMenuScope) -> Any?
                val colors = second as ContextMenuColors
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    var remembered = composer.rememberedValue()
                    if (remembered === empty) {
                        remembered = ContextMenuScope()
                        composer.updateRememberedValue(remembered)
                    }
                    val scope = remembered as ContextMenuScope
                    // The scope's item list is cleared before the builder runs. Without this,
                    // every recomposition would append the same items again and the menu would
                    // repeat them.
                    scope.composables.clear()
                    function.invoke(scope)
                    scope.`Content$foundation`(colors, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Computes the snap bound for a pager fling: p1 is the velocity, and p2 and p3 are the
            // lower and upper candidate bounds. The result is one of them, chosen from the fling
            // speed, the direction and how far the current page has been dragged.
            2 -> {
                val state = first as DefaultPagerState
                val direction = second as LayoutDirection
                val velocity = p1 as Float
                var lowerBound = p2 as Float
                val upperBound = p3 as Float
                var scrollingForward = Options.Companion.isScrollingForward(state, velocity)
                // On a horizontal pager in any layout direction other than Ltr, the forward sense
                // is flipped so that a rightward fling in a right-to-left layout still counts the
                // way the pages run. Vertical pagers are never flipped.
                if (state.layoutInfo.orientation != Orientation.Vertical && direction != LayoutDirection.Ltr) {
                    scrollingForward = !scrollingForward
                }
                // A zero page size gives a drag fraction of 0 instead of dividing by zero. For
                // example, a delta of 300 px on a 1000 px page gives f = 0.3.
                val pageSize = state.layoutInfo.pageSize
                val f: Float = if (pageSize == 0) {
                    0.0f
                } else {
                    Options.Companion.dragGestureDelta(state) / pageSize
                }
                // Keeps only the fractional part, with its sign. f = 1.7 gives 0.7, and f = -0.6
                // gives -0.6, so the 0.5 test below works the same in both directions.
                val f1 = f - f.toInt()
                val density = state.density
                // 0: slow fling, 1: fast forward fling, 2: fast backward fling
                val i: Int = if (Math.abs(velocity) < density.toPx_0680j_4(400.0f)) {
                    0
                } else if (velocity > 0.0f) {
                    1
                } else {
                    2
                }
                // On a slow fling with more than half a page of fractional drag, the direction
                // alone decides: forward returns the upper bound, otherwise the lower. For
                // example, f1 = 0.7 while scrolling forward returns upperBound.
                if (i == 0) {
                    if (Math.abs(f1) > 0.5f) {
                        if (scrollingForward) {
                            lowerBound = upperBound
                        }
                    } else {
                        val abs = Math.abs(f)
                        val density1 = state.density
                        val unitDensity = PagerStateKt.UnitDensity
                        // Otherwise the threshold is the smaller of 56 dp and half a page, as a
                        // fraction of the page. At 1080 px pages and density 3, that is 168 / 1080
                        // ≈ 0.156. At or past it, upperBound is returned when scrollingForward is
                        // false. Below it, the bound nearer zero wins, with upperBound taking
                        // ties.
                        if (if (abs >= Math.abs(Math.min(density1.toPx_0680j_4(56.0f),
                                    state.`getPageSize$foundation`() / 2.0f) / state.`getPageSize$foundation`()))
                                !scrollingForward else !(Math.abs(lowerBound) < Math.abs(upperBound))) {
                            lowerBound = upperBound
                        }
                    }
                } else if (i != 1) {
                    if (i != 2) {
                        lowerBound = 0.0f
                    }
                } else {
                    lowerBound = upperBound
                }
                return lowerBound
            }
            // Builds a press-tracking pointerInput modifier for the captured interaction source
            // and tap callback. It remembers a composition coroutine scope and a nullable
            // MutableState, disposes through a DisposableEffect keyed on the source, and returns
            // the modifier from inside its own replace group.
            3 -> {
                val onTap = first as PhotoCameraLambda3
                val impl = second as MutableInteractionSourceImpl
                val composer = p2 as GapComposer
                composer.startReplaceGroup(-102778667)
                var rememberedScope = composer.rememberedValue()
                if (rememberedScope === empty) {
                    rememberedScope = Updater.createCompositionCoroutineScope(composer)
                    composer.updateRememberedValue(rememberedScope)
                }
                val scope = rememberedScope as CoroutineScope
                var rememberedState = composer.rememberedValue()
                if (rememberedState === empty) {
                    rememberedState = Updater.`mutableStateOf$default`(null)
                    composer.updateRememberedValue(rememberedState)
                }
                val state = rememberedState as MutableState<*>
                // rememberUpdatedState lets the pointer handler read the newest tap callback
                // without being rebuilt. Only a change of scope, interaction source or state
                // holder replaces the handler, and with it the pointer input.
                val state1 = Updater.rememberUpdatedState(onTap, composer)
                val changed = composer.changed(impl)
                var disposeEffect = composer.rememberedValue()
                if (changed || disposeEffect === empty) {
                    // On dispose a press still held is cancelled in the source and cleared.
                    disposeEffect = { _: Any? -> object : DisposableEffectResult { override fun dispose() { (state.value as? PressInteraction.Press)?.let { impl.tryEmit(PressInteraction.Cancel(it)) }; (state as MutableState<Any?>).value = null } } }
                    composer.updateRememberedValue(disposeEffect)
                }
                // The DisposableEffect restarts whenever the interaction source changes. The block
                // it runs is built from the press state and the source.
                Updater.DisposableEffect(impl, disposeEffect as Function1<*, *>, composer)
                val z = composer.changedInstance(scope) or composer.changed(impl) or composer.changed(state1)
                var handler = composer.rememberedValue()
                if (z || handler === empty) {
                    handler = `TextFieldPressGestureFilterKt$tapPressTextFieldModifier$1$2$1`(scope, state, impl,
                        state1)
                    composer.updateRememberedValue(handler)
                }
                val modifier1 = companion.pointerInput(impl, handler as PointerInputEventHandler)
                // The group is closed before the modifier is returned, because this branch is
                // called from composition and must leave the group stack as it found it.
                composer.end(false)
                return modifier1
            }
            // Builds a modifier that animates toward a derived Offset. The captured Function0
            // feeds derivedStateOf, an Animatable follows it from a LaunchedEffect, and the
            // captured Function1 turns a provider of the animated value into the returned
            // Modifier.
            4 -> {
                val function = first as Function0<*>
                val function1 = second as Function1<Any?, *>
                val composer = p2 as GapComposer
                composer.startReplaceGroup(759876635)
                var rememberedState = composer.rememberedValue()
                if (rememberedState === empty) {
                    // The derived state is remembered with no key. It keeps the Function0 captured
                    // on the first composition, even if later passes bring a different one.
                    rememberedState = derivedStateOf(function as () -> Any?)
                    composer.updateRememberedValue(rememberedState)
                }
                val state = rememberedState as State<*>
                var rememberedAnimatable = composer.rememberedValue()
                // The Animatable starts from the derived value read at creation. It uses
                // SelectionMagnifierKt's converter and an Offset built from
                // OffsetDisplacementThreshold as its third argument, and is created once.
                if (rememberedAnimatable === empty) {
                    val value = state.value as Offset
                    val request = SelectionMagnifierKt.UnspecifiedSafeOffsetVectorConverter
                    val l = SelectionMagnifierKt.OffsetDisplacementThreshold
                    val offset = Offset(l)
                    rememberedAnimatable = Animatable<Offset, AnimationVector>(value, request, offset)
                    composer.updateRememberedValue(rememberedAnimatable)
                }
                val animatable = rememberedAnimatable as Animatable<*, *>
                val changedInstance = composer.changedInstance(animatable)
                var effect = composer.rememberedValue()
                if (changedInstance || effect === empty) {
                    // The animatable follows each new derived value (no animation here: it takes the value).
                    val follow: suspend CoroutineScope.() -> Unit = { snapshotFlow { state.value }.collect { (animatable.internalState as AnimationState<Any?, *>).value = it } }
                    effect = follow
                    composer.updateRememberedValue(effect)
                }
                // The effect is keyed on Unit, so it is launched once for the life of this
                // composition. Rebuilding the remembered block when the animatable changes does
                // not restart it.
                Updater.LaunchedEffect(composer, unit, effect as Function2<*, *, *>)
                val internalState = animatable.internalState
                val changed = composer.changed(internalState)
                var offsetProvider = composer.rememberedValue()
                if (changed || offsetProvider === empty) {
                    // The offset provider reads the animatable's internal state when called rather
                    // than when built. The modifier therefore sees each animation frame without
                    // this branch recomposing.
                    offsetProvider = { internalState.value }
                    composer.updateRememberedValue(offsetProvider)
                }
                val modifier1 = function1.invoke(offsetProvider as Function0<*>) as Modifier
                composer.end(false)
                return modifier1
            }
            // Sets a typeface span over the range from start to end in the captured Spannable. It
            // resolves the font from the SpanStyle through the font family resolver of the
            // AndroidParagraphIntrinsics held by the captured resolver. No composer is involved.
            5 -> {
                val spannable = first as Spannable
                val resolver = second as `AndroidParagraphIntrinsics$$ExternalSyntheticLambda0`
                val style = p1 as SpanStyle
                val start = p2 as Int
                val end = p3 as Int
                val fontFamily = style.fontFamily
                val fontWeight = style.fontWeight
                // Missing style fields fall back: a null weight becomes FontWeight.Normal, a null
                // font style becomes 0 and a null synthesis becomes 65535. This lets resolve
                // always receive concrete values.
                val weight = fontWeight ?: FontWeight.Normal
                val fontStyle = style.fontStyle
                val i = fontStyle?.value ?: 0
                val fontSynthesis = style.fontSynthesis
                val i1 = fontSynthesis?.value ?: 65535
                val intrinsics = resolver.`f$0` as AndroidParagraphIntrinsics
                val result = (intrinsics.fontFamilyResolver as FontFamilyResolverImpl)
                    .resolve_DPcqOEQ(fontFamily, weight, i, i1)
                val typeface: Typeface
                // A result that is not TypefaceResult.Immutable is wrapped in ShopKey together
                // with the intrinsics' previous resolvedTypefaces. The wrapper is stored back on
                // the intrinsics, and the typeface is read from its lock field. Immutable results
                // are used directly.
                if (result !is TypefaceResult.Immutable) {
                    val tracker = ShopKey(result, intrinsics.resolvedTypefaces)
                    intrinsics.resolvedTypefaces = tracker
                    typeface = tracker.lock as Typeface
                } else {
                    typeface = result.value as Typeface
                }
                // The flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text inserted at either edge
                // of the range does not take on this typeface.
                spannable.setSpan(TypefaceSpan(typeface, 0.toByte()), start, end, 33)
                return unit
            }
            // Draws a video area in a caller's ColumnScope. Non-null bytes show the player,
            // weighted to the leftover height. Null bytes with the second state true show a
            // playback error. Null bytes with false show "Loading…". The bytes are checked first,
            // so a stale error flag never hides a ready video.
            6 -> {
                val state = first as State<*>
                val state1 = second as State<*>
                val instance = p1 as ColumnScopeInstance
                val composer = p2 as GapComposer
                var intValue = p3 as Int
                if ((intValue and 6) == 0) {
                    intValue = intValue or (if (composer.changed(instance)) 4 else 2)
                }
                if (composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)) {
                    val value = state.value as ByteArray?
                    if (value != null) {
                        composer.startReplaceGroup(1510653839)
                        GalleryVideoPlayer(value, with(instance) { companion.weight(1f) })
                        composer.end(false)
                    } else if (state1.value as Boolean) {
                        composer.startReplaceGroup(1510657518)
                        SpiritEmptyState("Couldn't play it", "Check your connection and try again.", icon = SpiritIconPaths.Play)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1510663320)
                        BasicText("Loading\u2026", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws header icon buttons. The QR scan button appears only when the first captured
            // function is non-null, while "Find a contact" is always drawn and calls the second
            // function.
            7 -> {
                val function = first as Function0<*>?
                val function1 = second as Function0<*>
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    if (function != null) {
                        composer.startReplaceGroup(-694759975)
                        SpiritIconButton(SpiritIconPaths.QrCode, "Scan a QR code", (function as () -> Nothing), tint = SpiritColors.bluePrimary)
                    } else {
                        composer.startReplaceGroup(-76593042)
                    }
                    composer.end(false)
                    SpiritIconButton(SpiritIconPaths.Plus, "Find a contact", (function1 as () -> Nothing), tint = SpiritColors.bluePrimary)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws the PIN field of the biometric setting, masked and with ui.error shown below.
            // The change handler wraps the captured Request with byte 25 and is rebuilt only when
            // that Request changes.
            8 -> {
                val ui = first as BiometricSettingUi
                val request = second as Request
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val pin = ui.pin
                    val list = SpiritIconPaths.Lock
                    val transformation = PasswordVisualTransformation()
                    val options = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType(8))
                    val error = ui.error
                    val changed = composer.changed(request)
                    var onPin = composer.rememberedValue()
                    if (changed || onPin === empty) {
                        onPin = `Navigator$$ExternalSyntheticLambda1`(request, 25.toByte())
                        composer.updateRememberedValue(onPin)
                    }
                    SpiritTextField(pin, (onPin as Function1<*, *> as (Any?) -> Nothing), "Your PIN", list, keyboard = options, visualTransformation = transformation, error = error)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws the chat PIN field with ui.pin, ui.error and the captured change function. It
            // then opens and closes an empty group.
            9 -> {
                val ui = first as ChatPinUi
                val function = second as Function1<*, *>
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    PinField("Your chat PIN", ui.pin, (function as (Any?) -> Nothing), ui.error)
                    composer.startReplaceGroup(916606209)
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws a request to reopen five more sent messages. An icon and title row sits above
            // a line naming the requester from the captured string, followed by Allow and Decline
            // buttons. The row closes with its own end(true) before the rest is added to the
            // column.
            10 -> {
                val s = first as String?
                val function = second as Function1<*, *>
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val modifier = companion.fillMaxWidth().padding(16.dp)
                    val policy1 = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy1, setMeasurePolicy)
                    Updater.set_impl(composer, map, setLocals)
                    Updater.set_impl(composer, hashCode, setKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier1, setModifier)
                    val vertical = Alignment.Companion.CenterVertically
                    val policy2 = rowMeasurePolicy(Arrangement.Start, vertical, composer, 48)
                    val hashCode1 = composer.compositeKeyHashCode.hashCode()
                    val map1 = composer.currentCompositionLocalScope()
                    val modifier2 = AbsoluteAlignment.materializeModifier(composer, companion)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy2, setMeasurePolicy)
                    Updater.set_impl(composer, map1, setLocals)
                    Updater.set_impl(composer, hashCode1, setKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier2, setModifier)
                    SpiritIcon(SpiritIconPaths.EyeOff, size = 20.dp, tint = SpiritColors.iconMuted)
                    Spacer(companion.width(8.dp))
                    val bodyMedium = SpiritTypeScale.bodyMedium
                    val family = FigtreeFamily
                    BasicText("Permission to reopen messages", style = style(bodyMedium, SpiritColors.textPrimary))
                    composer.end(true)
                    Spacer(companion.height(8.dp))
                    BasicText("@$s would like permission to reopen 5 additional messages you sent.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                    Spacer(companion.height(16.dp))
                    // Allow and Decline both wrap the same captured function in
                    // SpiritAppComponentsLambda15, told apart by the bytes 5 and 6. Each is cached
                    // in its own slot and rebuilt when the function changes.
                    val changed = composer.changed(function)
                    var onAllow = composer.rememberedValue()
                    if (changed || onAllow === empty) {
                        onAllow = { (function as (Boolean) -> Unit)(true) }
                        composer.updateRememberedValue(onAllow)
                    }
                    SpiritPrimaryButton("Allow 5", (onAllow as Function0<*> as () -> Nothing), destructive = false)
                    Spacer(companion.height(8.dp))
                    val changed1 = composer.changed(function)
                    var onDecline = composer.rememberedValue()
                    if (changed1 || onDecline === empty) {
                        onDecline = { (function as (Boolean) -> Unit)(false) }
                        composer.updateRememberedValue(onDecline)
                    }
                    SpiritSecondaryButton("Decline", (onDecline as Function0<*> as () -> Nothing), companion.fillMaxWidth())
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws the account deletion confirmation. The username field appears only while
            // nothing is deleting and no error is set. Otherwise a centered box shows either the
            // deleting notice or the error in caution tone.
            11 -> {
                val state = first as ProfileUiState
                val function = second as Function1<*, *>
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val deleting = state.deleting
                    val deleteError = state.deleteError
                    if (!deleting && deleteError == null) {
                        composer.startReplaceGroup(-2064941967)
                        SpiritTextField(state.deleteConfirmation, (function as (Any?) -> Nothing), "Type your username to confirm", SpiritIconPaths.User, keyboard = KeyboardOptions(KeyboardCapitalization(0), false, KeyboardType(2)), visualTransformation = AtPrefixTransformation.INSTANCE)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-2065307209)
                        val modifier = companion.fillMaxWidth()
                        var statusSemantics = composer.rememberedValue()
                        if (statusSemantics === empty) {
                            statusSemantics = { r: SemanticsPropertyReceiver -> r.liveRegion = LiveRegionMode.Polite }
                            composer.updateRememberedValue(statusSemantics)
                        }
                        val modifier1 = modifier.semantics(false, statusSemantics as Function1<*, *> as SemanticsPropertyReceiver.() -> Unit)
                        val policy1 = maybeCachedBoxMeasurePolicy(Alignment.Companion.Center, false)
                        val hashCode = composer.compositeKeyHashCode.hashCode()
                        val map = composer.currentCompositionLocalScope()
                        val modifier2 = AbsoluteAlignment.materializeModifier(composer, modifier1)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, policy1, setMeasurePolicy)
                        Updater.set_impl(composer, map, setLocals)
                        Updater.set_impl(composer, hashCode, setKeyHash)
                        Updater.reconcile_impl(composer)
                        Updater.set_impl(composer, modifier2, setModifier)
                        // Inside the box, deleting takes precedence. An error is shown only when
                        // deleting is false, and the branch condition above guarantees it is
                        // non-null then.
                        if (state.deleting) {
                            composer.startReplaceGroup(-568399525)
                            SpiritNotice("Deleting your account\u2026")
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(-568397445)
                            SpiritNotice(deleteError ?: "", tone = SpiritNoticeTone.Caution)
                            composer.end(false)
                        }
                        composer.end(true)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws the key fingerprint as digit groups, with a caption about comparing it in
            // person. A full-width "My QR code" button is added only when the captured Function0
            // is non-null.
            12 -> {
                val state = first as ProfileUiState
                val function = second as Function0<*>?
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val modifier = companion.fillMaxWidth().padding(16.dp)
                    val policy1 = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy1, setMeasurePolicy)
                    Updater.set_impl(composer, map, setLocals)
                    Updater.set_impl(composer, hashCode, setKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier1, setModifier)
                    DigitGroups(state.fingerprint, null)
                    Spacer(companion.height(12.dp))
                    BasicText("Contacts compare this with you in person to check that no one is in between.", style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
                    if (function != null) {
                        composer.startReplaceGroup(2038080505)
                        Spacer(companion.height(16.dp))
                        SpiritSecondaryButton("My QR code", (function as () -> Nothing), companion.fillMaxWidth())
                    } else {
                        composer.startReplaceGroup(1988682067)
                    }
                    composer.end(false)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            13 -> return protectedSendContent(p1, p2, p3)
            // Draws the discoverability row: a label naming the user's @username, weighted to fill
            // the width, then a toggle reporting through the captured function. The explanation
            // below changes with state.discoverable and is drawn after the row's end(true), so it
            // sits outside the row.
            14 -> {
                val state = first as DiscoverabilityUiState
                val function = second as Function1<*, *>
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val modifier = companion.fillMaxWidth().padding(16.dp)
                    val vertical = Alignment.Companion.CenterVertically
                    val policy1 = rowMeasurePolicy(Arrangement.Start, vertical, composer, 48)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy1, setMeasurePolicy)
                    Updater.set_impl(composer, map, setLocals)
                    Updater.set_impl(composer, hashCode, setKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier1, setModifier)
                    val s = "Let people find me by @" + state.username
                    val element = with(RowScopeInstance) { Modifier.weight(1f, true) }
                    val bodyMedium = SpiritTypeScale.bodyMedium
                    val family = FigtreeFamily
                    BasicText(s, modifier = element, style = style(bodyMedium, SpiritColors.textPrimary))
                    Spacer(companion.width(12.dp))
                    SpiritToggle(state.discoverable, (function as (Any?) -> Nothing), "Let people find me by username", enabled = true)
                    composer.end(true)
                    BasicText(if (state.discoverable)
                        "When on, anyone who knows your exact username can send you a contact request."
                    else
                        "When off, people can only add you with an invite you share.", modifier = companion.padding(start = 16.dp, end = 16.dp, bottom = 16.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws the option to erase the app after 10 wrong PINs as a label and toggle row,
            // with an explanation below. The toggle receives !state.submitting in its fifth
            // argument, where the discoverability toggle receives true.
            15 -> {
                val state = first as PinSetupUiState
                val function = second as Function1<*, *>
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val modifier = companion.fillMaxWidth().padding(16.dp)
                    val vertical = Alignment.Companion.CenterVertically
                    val policy1 = rowMeasurePolicy(Arrangement.Start, vertical, composer, 48)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy1, setMeasurePolicy)
                    Updater.set_impl(composer, map, setLocals)
                    Updater.set_impl(composer, hashCode, setKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, modifier1, setModifier)
                    val element = with(RowScopeInstance) { Modifier.weight(1f, true) }
                    val bodyMedium = SpiritTypeScale.bodyMedium
                    val family = FigtreeFamily
                    BasicText("Erase Spirit after 10 wrong PINs", modifier = element, style = style(bodyMedium, SpiritColors.textPrimary))
                    Spacer(companion.width(12.dp))
                    SpiritToggle(state.wipeAfterTen, (function as (Any?) -> Nothing), "Erase Spirit after 10 wrong PINs", enabled = !state.submitting)
                    composer.end(true)
                    BasicText("After 10 wrong PINs this phone's Spirit keys are destroyed, so its messages and contacts can't be opened. With a backup you can restore your account. The count is kept by the app. You can change this in Profile.", modifier = companion.padding(start = 16.dp, end = 16.dp, bottom = 16.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            // Draws the settings rows of a gallery item. The view time row and its divider appear
            // only when viewSeconds is non-null. The download row is always shown. The edit row
            // and its divider appear only for the user's own items and call actions.onEdit.
            16 -> {
                val ui = first as GalleryViewerUi
                val actions = second as MyListingsActions
                val composer = p2 as GapComposer
                val intValue = p3 as Int
                if (composer.shouldExecute(intValue and 1, (intValue and 0x11) != 16)) {
                    val viewSeconds = ui.viewSeconds
                    // viewSeconds is turned into an Int before it reaches GalleryScreensLambda27.
                    // For example, 15 seconds is passed as 15 with byte 0, inside a composable
                    // lambda remembered under a fixed key.
                    if (viewSeconds == null) {
                        composer.startReplaceGroup(-1377897177)
                    } else {
                        composer.startReplaceGroup(-1377897176)
                        val seconds = viewSeconds.toInt()
                        SpiritListRow("View time", leading = { SpiritIcon(SpiritIconPaths.Clock) }, trailing = { BasicText("$seconds s", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary)) })
                        SpiritDivider()
                    }
                    composer.end(false)
                    SpiritListRow("Allow download", leading = { SpiritIcon(SpiritIconPaths.File) }, trailing = { BasicText(if (ui.allowDownload) "On" else "Off", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary)) })
                    if (ui.mine) {
                        composer.startReplaceGroup(-1377244130)
                        SpiritDivider()
                        SpiritListRow("Edit caption and settings", onClick = (actions.onEdit as Function0<*> as (() -> Nothing)?), trailing = { SpiritIcon(SpiritIconPaths.ChevronRight) })
                    } else {
                        composer.startReplaceGroup(-1398250257)
                    }
                    composer.end(false)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            17 -> return editProfileContent(p1, p2, p3)
            18 -> return trimContent(p1, p2, p3)
            19 -> return licencesContent(p1, p2, p3)
            20 -> return profileShopContent(p1, p2, p3)
            21 -> return profileMenuAction(p1, p2, p3)
            22 -> return askContent(p1, p2, p3)
            23 -> return ordersHubContent(p1, p2, p3)
            24 -> return orderDetailContent(p1, p2, p3)
            25 -> return problemReportContent(p1, p2, p3)
            26 -> return servicesMenuAction(p1, p2, p3)
            27 -> return providerContent(p1, p2, p3)
            28 -> return categoryRequestContent(p1, p2, p3)
            else -> {
                // Draws the listing editor in a caller's ColumnScope for any fileClass not handled
                // above. After submission it shows a confirmation. Otherwise it shows the step
                // header, a scrolling column with the current step's fields and notices, and
                // Continue or Submit for review.
                val ui = first as ListingEditorUi
                val actions = second as ListingEditorActions
                val instance = p1 as ColumnScopeInstance
                val composer = p2 as GapComposer
                var intValue = p3 as Int
                if ((intValue and 6) == 0) {
                    intValue = intValue or (if (composer.changed(instance)) 4 else 2)
                }
                if (composer.shouldExecute(intValue and 1, (intValue and 0x13) != 18)) {
                    val submitted = ui.submitted
                    val step = ui.step
                    if (submitted) {
                        composer.startReplaceGroup(-883689587)
                        SpiritEmptyState("Submitted for review", "Spirit reviews every listing before it is published. You can follow it in My listings.", companion.padding(top = 40.dp), SpiritIconPaths.Check, "Done", (actions.onDone as (() -> Nothing)?))
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-924492314)
                        composer.end(false)
                        // The step header is drawn before the scrolling column, so it stays in
                        // place while the step's fields scroll beneath it.
                        Steps(step)
                        val modifier = with(instance) { companion.fillMaxWidth().weight(1f) }.verticalScroll(rememberScrollState()).imePadding().padding(horizontal = 8.dp, vertical = 8.dp)
                        val policy1 = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, composer, 0)
                        val hashCode = composer.compositeKeyHashCode.hashCode()
                        val map = composer.currentCompositionLocalScope()
                        val modifier1 = AbsoluteAlignment.materializeModifier(composer, modifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, policy1, setMeasurePolicy)
                        Updater.set_impl(composer, map, setLocals)
                        Updater.set_impl(composer, hashCode, setKeyHash)
                        Updater.reconcile_impl(composer)
                        Updater.set_impl(composer, modifier1, setModifier)
                        // The step is chosen by EditorStep ordinal: 0 shows details, 1 pricing and
                        // 2 publish. Any other ordinal closes its group and then throws
                        // NoWhenBranchMatchedException, so a new EditorStep value needs its own
                        // branch here.
                        when (step.ordinal) {
                            0 -> {
                                composer.startReplaceGroup(732003405)
                                DetailsStep(ui, actions)
                                composer.end(false)
                            }
                            1 -> {
                                composer.startReplaceGroup(732005645)
                                PricingStep(ui, actions)
                                composer.end(false)
                            }
                            2 -> {
                                composer.startReplaceGroup(732007885)
                                PublishStep(ui, actions)
                                composer.end(false)
                            }
                            else -> {
                                composer.startReplaceGroup(732001641)
                                composer.end(false)
                                throw NoWhenBranchMatchedException()
                            }
                        }
                        // A field error and a general error can both show, field error first. Each
                        // is spaced 12 dp from what comes before it.
                        val fieldError = ui.fieldError
                        val tone = SpiritNoticeTone.Caution
                        if (fieldError == null) {
                            composer.startReplaceGroup(1217489548)
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(1217489549)
                            SpiritNotice(fieldError, companion.padding(top = 12.dp), tone)
                            composer.end(false)
                        }
                        val error = ui.error
                        if (error == null) {
                            composer.startReplaceGroup(1217617516)
                        } else {
                            composer.startReplaceGroup(1217617517)
                            SpiritNotice(error, companion.padding(top = 12.dp), tone)
                        }
                        composer.end(false)
                        Spacer(companion.height(20.dp))
                        // On the Publish step the button submits and receives ui.acknowledged in
                        // the argument position the other buttons use for enabled. Every other
                        // step shows Continue, which calls actions.onNext. Both receive ui.busy.
                        if (step == EditorStep.Publish) {
                            composer.startReplaceGroup(1217829402)
                            MarketPrimaryButton("Submit for review", (actions.onSubmit as () -> Nothing), enabled = ui.acknowledged, busy = ui.busy)
                            composer.end(false)
                        } else {
                            composer.startReplaceGroup(1217982883)
                            MarketPrimaryButton("Continue", (actions.onNext as () -> Nothing), busy = ui.busy)
                            composer.end(false)
                        }
                        Spacer(companion.height(24.dp))
                        composer.end(true)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }

    /**
     * Stores the captures in the order given: first becomes firstCapture and second becomes
     * secondCapture. This is the reverse of the MutableState constructor above, and fileClass is
     * set the same way in both.
     */
    constructor(first: Any?, second: Any?, fileClass: Byte) {
        this.fileClass = fileClass
        firstCapture = first
        secondCapture = second
    }
}
