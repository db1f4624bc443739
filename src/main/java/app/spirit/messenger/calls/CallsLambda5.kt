/*
 * Turns one function object into any of many three-argument callbacks, with the constructor's kind
 * byte choosing which one runs. The callbacks include starting call-offer handling, text selection
 * and magnifier behaviour, sealing byte arrays through the keyring, many small composable screen
 * sections, and coroutine channel, mutex and semaphore callbacks. invoke casts the captured target
 * and the three parameters to the types that kind expects. Composable kinds pass their body to
 * runComposable, which calls it with p1 as the argument, p2 as the Composer and p3 as the change
 * flags. If a target or parameter does not match its kind, the call fails with a
 * ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.spirit.messenger.calls

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.magnifier
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.`LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.foundation.text.selection.SelectionAdjustment
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.selection.animatedSelectionMagnifier
import androidx.compose.foundation.text.selection.calculateSelectionMagnifierCenterAndroid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import app.spirit.identity.ContactMessage
import app.spirit.messenger.data.KeyringSpiritModeAccess
import app.spirit.messenger.ui.GalleryVideoPlayer
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.components.SpiritTextLink
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.contacts.MyQrUiState
import app.spirit.ui.screens.contacts.SpiritQrCode
import app.spirit.ui.screens.conversation.BiometricSettingUi
import app.spirit.ui.screens.conversation.ContactProfileUiState
import app.spirit.ui.screens.conversation.ConversationUiState
import app.spirit.ui.screens.conversation.DiagnosticsSectionUi
import app.spirit.ui.screens.conversation.DigitGroups
import app.spirit.ui.screens.conversation.PrivacySecurityActions
import app.spirit.ui.screens.profile.AvatarStudioUi
import app.spirit.ui.screens.profile.GalleryUi
import app.spirit.ui.screens.profile.LicenceTextUi
import app.spirit.ui.screens.profile.RowIcon
import app.spirit.ui.screens.services.ListingEditorUi
import app.spirit.ui.screens.services.ListingReviewsUi
import app.spirit.ui.screens.services.MarketTextLink
import app.spirit.ui.screens.services.MyListingsActions
import app.spirit.ui.screens.services.RatingStars
import app.spirit.ui.screens.services.ServicesHomeState
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style
import kotlinx.coroutines.channels.BufferedChannel
import kotlinx.coroutines.channels.CHANNEL_CLOSED
import kotlinx.coroutines.internal.callUndeliveredElement
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.SelectImplementation
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl
import kotlin.coroutines.CoroutineContext

// Runs a composable lambda on the ambient composer; the caller's composer and change flags aren't needed.
@Suppress("UNCHECKED_CAST")
private fun <R> runComposable(content: @Composable (Any?) -> R, argument: Any?, composer: Any?, changed: Any?): R =
    content(argument)

// A list row's trailing text, as the row's trailing content.
private fun trailingText(text: String?): (@Composable () -> Unit)? =
    text?.let { { BasicText(it, style = style(SpiritTypeScale.bodyMedium, SpiritColors.textSecondary)) } }

// Shared body of several three-argument lambdas; [kind] selects which one runs.
class CallsLambda5(
    private val target: Any?,
    private val kind: Byte,
) : (Any?, Any?, Any?) -> Any? {
    // For composable kinds, p1 is the receiver or Modifier, p2 the Composer and p3 the Int change
    // flags, and the result of runComposable becomes the return value. For the other kinds the
    // parameters are plain arguments, and any a kind does not read are ignored. Kinds that only
    // cause side effects return Unit.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? =
        when (kind.toInt()) {
            // Kind 0 reads a username from p1 and a call offer from p2, and ignores p3.
            0 -> {
                val coordinator = target as CallCoordinator
                val username = p1 as String
                val offer = p2 as ContactMessage.Call
                // handleOffer runs in a new coroutine in the coordinator's scope, so invoke
                // returns Unit at once and does not wait for the offer to be handled.
                coordinator.scope.launch {
                    coordinator.handleOffer(username, offer)
                }
                Unit
            }
            // Kind 1 reads only the pointer change in p2 and starts the drag at that change's
            // position with SelectionAdjustment.None, so the start point is not snapped to a word
            // or paragraph.
            1 -> {
                val dragStart = target as `LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
                val change = p2 as PointerInputChange
                dragStart.`f$0`.onStart(change.position, SelectionAdjustment.None)
                Unit
            }
            // Kind 2 applies a selection request and returns whether it was accepted. When
            // isFromSemantics is false, start and end are offsets in the transformed text and are
            // mapped back through offsetMapping. For example, with a mapping that adds a
            // two-character prefix, transformed offset 5 becomes original offset 3. Offsets that
            // come from semantics are already original offsets and are used unchanged.
            2 -> {
                val it = target as CoreTextFieldSemanticsModifierNode
                val start = p1 as Int
                val end = p2 as Int
                val isFromSemantics = p3 as Boolean
                val newSelection = TextRange(
                    if (isFromSemantics) {
                        start
                    } else {
                        it.offsetMapping.transformedToOriginal(start)
                    },
                    if (isFromSemantics) {
                        end
                    } else {
                        it.offsetMapping.transformedToOriginal(end)
                    }
                )

                // A disabled field rejects every request and leaves its state and the manager
                // untouched.
                if (it.enabled) {
                    val state = it.state
                    val currentSelection = it.value.selection
                    // A request equal to the current selection returns false and sends no value
                    // change.
                    if (newSelection == currentSelection) {
                        false
                    } else {
                        // A TextRange may be reversed, so both ends are checked through min and
                        // max. For example, TextRange(7, 2) gives min 2 and max 7. With a
                        // 5-character text, max 7 is past the end, so the request is rejected
                        // after the toolbar is hidden and the handles are cleared.
                        val min = minOf(newSelection.start, newSelection.end)
                        val max = maxOf(newSelection.start, newSelection.end)
                        if (min < 0 || max > it.value.annotatedString.length) {
                            it.manager.run {
                                updateFloatingToolbar(false)
                                setHandleState(HandleState.None)
                            }
                            false
                        } else {
                            it.manager.run {
                                // Only a non-collapsed range that does not come from semantics
                                // enters selection mode. A collapsed cursor or a semantics request
                                // instead hides the toolbar and the handles.
                                if (!isFromSemantics && !newSelection.collapsed) {
                                    enterSelectionMode(true)
                                } else {
                                    updateFloatingToolbar(false)
                                    setHandleState(HandleState.None)
                                }
                            }

                            // The new value keeps the same annotated string and changes only the
                            // selection. It is sent through state.onValueChange instead of being
                            // written into the field directly.
                            state.onValueChange.invoke(
                                TextFieldValue(
                                    annotatedString = it.value.annotatedString,
                                    selection = newSelection
                                )
                            )
                            // Returning true tells the caller the selection was applied.
                            true
                        }
                    }
                } else {
                    false
                }
            }
            // Kind 3 composes a magnifier Modifier on top of the Modifier in p1 and returns that
            // Modifier as the invoke result.
            3 -> {
                val manager = target as TextFieldSelectionManager
                runComposable({ receiver ->
                    val modifier = receiver as Modifier
                    val density = LocalDensity.current
                    // The remembered size starts at IntSize.Zero and holds until the magnifier
                    // reports its real size through onSizeChanged. Because it is state, a new size
                    // recomputes the center the next time it is read.
                    val magnifierSize = remember { mutableStateOf(IntSize.Zero) }
                    // The center lambda is remembered per manager and recalculated on every read,
                    // so it follows the current selection without recomposing.
                    val magnifierCenter = remember(manager) {
                        { calculateSelectionMagnifierCenterAndroid(manager, magnifierSize.value) }
                    }
                    // The factory is keyed on density, so the dp-to-pixel conversion in
                    // onSizeChanged always uses the current density. For example, a 100dp by 48dp
                    // magnifier at density 2.0 is stored as 200 by 96 pixels.
                    val platformMagnifier = remember(density) {
                        { center: () -> Offset ->
                            Modifier.magnifier(
                                sourceCenter = { center() },
                                onSizeChanged = { size ->
                                    magnifierSize.value = with(density) {
                                        IntSize(size.width.roundToPx(), size.height.roundToPx())
                                    }
                                },
                            )
                        }
                    }
                    // Both lambdas are passed down, and animatedSelectionMagnifier decides when to
                    // apply the platform magnifier at the computed center.
                    modifier.animatedSelectionMagnifier(magnifierCenter, platformMagnifier)
                }, p1, p2, p3)
            }
            // Kind 4 passes the three byte arrays to sealToVault in parameter order and returns
            // whatever it returns.
            4 -> {
                val seed = target as KeyringSpiritModeAccess
                val salt = p1 as ByteArray
                val nonce = p2 as ByteArray
                val ciphertext = p3 as ByteArray
                seed.sealToVault(salt, nonce, ciphertext)
            }
            // Kind 5 gives the captured byte array and the Modifier from p1 to GalleryVideoPlayer.
            5 -> {
                val it = target as ByteArray
                runComposable({ modifier ->
                    GalleryVideoPlayer(it, modifier as Modifier)
                }, p1, p2, p3)
                Unit
            }
            // Kind 6 shows an empty state whose single action button runs the captured callback.
            6 -> {
                val go = target as () -> Unit
                runComposable({ _ ->
                    SpiritEmptyState(
                        title = "Spirit Mode is needed",
                        body = "Set up Spirit Mode on this phone to open this protected item.",
                        icon = SpiritIconPaths.ShieldCheck,
                        actionLabel = "Set up Spirit Mode",
                        onAction = go
                    )
                }, p1, p2, p3)
                Unit
            }
            // Kind 7 draws the user's QR code with the @username heading below it.
            7 -> {
                val state = target as MyQrUiState
                runComposable({ _ ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        val modules = state.modules
                        val username = state.username
                        // While there are no modules, a fixed 240dp box holds the place, so the
                        // username below does not move when the code appears. The preparing notice
                        // shows only when there is no error, and with an error the box stays
                        // empty.
                        if (modules != null) {
                            SpiritQrCode(modules, "QR code for @$username")
                        } else {
                            Box(Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                                if (state.error == null) {
                                    SpiritNotice("Preparing your code…")
                                }
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        // The username is marked as a semantics heading, so accessibility services
                        // can navigate to it.
                        BasicText(
                            "@$username",
                            Modifier.semantics { heading() },
                            style(SpiritTypeScale.title, SpiritColors.textPrimary)
                        )
                    }
                }, p1, p2, p3)
                Unit
            }
            // Kind 8 draws nothing at all when there is no error, so it takes no space in the
            // layout.
            8 -> {
                val ui = target as BiometricSettingUi
                runComposable({ _ ->
                    val shownError = ui.error
                    if (shownError != null) {
                        Column {
                            Spacer(Modifier.height(8.dp))
                            BasicText(
                                shownError,
                                style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary)
                            )
                        }
                    }
                }, p1, p2, p3)
                Unit
            }
            // Kind 9 shows the contact's safety number in digit groups, with instructions naming
            // the contact.
            9 -> {
                val model = target as ContactProfileUiState
                runComposable({ _ ->
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    ) {
                        BasicText(
                            "Safety number",
                            style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary)
                        )
                        Spacer(Modifier.height(12.dp))
                        DigitGroups(model.safetyNumber)
                        Spacer(Modifier.height(12.dp))
                        BasicText(
                            "Compare this number with @${model.username} in person. If every digit matches, no one has swapped your keys.",
                            style = style(SpiritTypeScale.caption, SpiritColors.textTertiary),
                        )
                    }
                }, p1, p2, p3)
                Unit
            }
            // Kind 10 shows a pending-request notice naming the contact.
            10 -> {
                val model = target as ConversationUiState
                runComposable({ _ ->
                    SpiritNotice(
                        "Request sent. You can message @${model.username} once they accept.",
                        Modifier.padding(16.dp),
                        icon = SpiritIconPaths.Clock
                    )
                }, p1, p2, p3)
                Unit
            }
            // Kind 11 casts p1 to ColumnScope and runs the captured content with that scope as its
            // receiver.
            11 -> {
                val content = target as @Composable ColumnScope.() -> Unit
                runComposable({ scope ->
                    (scope as ColumnScope).content()
                }, p1, p2, p3)
                Unit
            }
            // Kind 12 draws one row per diagnostic pair. A divider goes before every row except
            // the first, so 3 rows get 2 dividers, and an empty list draws nothing.
            12 -> {
                val diagnostics = target as DiagnosticsSectionUi
                runComposable({ _ ->
                    (diagnostics.rows as List<Pair<String, String>>).forEachIndexed { index, (label, value) ->
                        if (index > 0) SpiritDivider()
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The label's weight of 1f takes all the width left over, which pushes
                            // the value to the row's end.
                            BasicText(
                                text = label,
                                modifier = Modifier.weight(1f),
                                style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                            )
                            // The value's style has its font feature settings cleared, so any
                            // features set in the body style do not apply.
                            BasicText(
                                value,
                                style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary)
                                    .copy(fontFeatureSettings = null)
                            )
                        }
                    }
                }, p1, p2, p3)
                Unit
            }
            // Kind 13 centres a confirm link inside the column scope given in p1.
            13 -> {
                val actions = target as PrivacySecurityActions
                // The confirm callback is cast before composition, so a callback of the wrong type
                // fails when invoke is called, not while composing.
                val onConfirm = actions.onTurnOffBackupConfirmed as () -> Unit
                runComposable({ scope ->
                    with(scope as ColumnScope) {
                        SpiritTextLink(
                            "Turn off backup anyway",
                            onConfirm,
                            Modifier.align(Alignment.CenterHorizontally)
                        )
                    }
                }, p1, p2, p3)
                Unit
            }
            // Kind 14 summarises the avatar studio: the photo or a placeholder, the style, the
            // likeness and the description.
            14 -> {
                val ui = target as AvatarStudioUi
                runComposable({ _ ->
                    val styleName = ui.styles.firstOrNull { it.id == ui.styleId }?.name ?: ""
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(16.dp)) {
                        val bitmap = ui.photo
                        val firstAvatarId = ui.description
                        // Without a photo, a blue-tinted box of the same 72dp rounded shape holds
                        // a user icon, so the text column stays in the same place.
                        if (bitmap != null) {
                            Image(
                                bitmap = bitmap,
                                contentDescription = "Your photo",
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp))
                            )
                        } else {
                            Box(
                                Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)).background(SpiritColors.blueTint),
                                contentAlignment = Alignment.Center
                            ) { RowIcon(SpiritIconPaths.User) }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column {
                            BasicText(
                                if (ui.photo != null) "Your photo" else "Without a photo",
                                style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary)
                            )
                            BasicText(
                                "Style: $styleName",
                                style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary)
                            )
                            // The likeness is shown as a percentage followed by its label, for
                            // example "Likeness: 80% · " followed by the label text.
                            BasicText(
                                "Likeness: ${ui.likeness}% · ${ui.likenessLabel}",
                                style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                            )
                            // The description line is left out when the description is blank.
                            if (firstAvatarId.isNotBlank()) {
                                BasicText(
                                    "Description: $firstAvatarId",
                                    style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary)
                                )
                            }
                        }
                    }
                }, p1, p2, p3)
                Unit
            }
            // Kind 15 shows a trash icon button whose click runs actions.onPause, cast to a
            // no-argument function.
            15 -> {
                val actions = target as MyListingsActions
                runComposable({ _ ->
                    SpiritIconButton(
                        SpiritIconPaths.Trash,
                        "Remove from gallery",
                        actions.onPause as () -> Unit
                    )
                }, p1, p2, p3)
                Unit
            }
            // Kind 16 builds a caption counting photos and videos.
            16 -> {
                val ui = target as GalleryUi
                runComposable({ _ ->
                    val p = ui.photos
                    val v = ui.videos
                    val cap = buildString {
                            // The "s" is added for every count except 1. For example, 1 photo and
                            // 0 videos give "1 photo · 0 videos". For the owner, " · up to 20
                            // photos and 6 videos" is appended.
                            append("$p photo").apply { if (p != 1) append("s") }
                            append(" · ")
                            append("$v video").apply { if (v != 1) append("s") }
                            if (ui.owner) append(" · up to 20 photos and 6 videos")
                        }
                    BasicText(
                        cap,
                        Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                        style(SpiritTypeScale.caption, SpiritColors.textTertiary),
                    )
                }, p1, p2, p3)
                Unit
            }
            // Kind 17 shows the licence title as a semibold heading.
            17 -> {
                val model = target as LicenceTextUi
                runComposable({ _ ->
                    BasicText(
                        model.title,
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 8.dp)
                            .semantics { heading() },
                        style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary)
                            .copy(fontWeight = FontWeight.SemiBold)
                    )
                }, p1, p2, p3)
                Unit
            }
            // Kind 18 lists reviews with a divider between neighbours, so n reviews get n−1
            // dividers.
            18 -> {
                val state = target as ListingReviewsUi
                runComposable({ _ ->
                    state.items.forEachIndexed { index, review ->
                        if (index > 0) SpiritDivider()
                        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Each review shows its star rating, the verified-buyer line with
                                // its day, and its text.
                                RatingStars(review.stars)
                                BasicText(
                                    "  Verified buyer · ${review.day}",
                                    style = style(SpiritTypeScale.caption, SpiritColors.textTertiary)
                                )
                            }
                            // A review with blank text shows only the stars and the day.
                            if (review.text.isNotBlank()) {
                                BasicText(
                                    review.text,
                                    modifier = Modifier.padding(top = 4.dp),
                                    style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary)
                                )
                            }
                        }
                    }
                }, p1, p2, p3)
                Unit
            }
            // Kind 19 previews the listing as rows. A blank title reads "Untitled", and when no
            // category's id matches categoryId the trailing text is null.
            19 -> {
                val state = target as ListingEditorUi
                runComposable({ _ ->
                    SpiritListRow(
                        title = state.title.ifBlank { "Untitled" },
                        trailing = trailingText(state.categories.firstOrNull { it.id == state.categoryId }?.name),
                    )
                    SpiritDivider()
                    // A blank price becomes "—" with no currency, and any other price gets the GH₵
                    // prefix. For example, "50" becomes "GH₵50".
                    SpiritListRow("Price", trailing = trailingText(state.price.ifBlank { "—" }.let { if (it != "—") "GH₵$it" else it }))
                    SpiritDivider()
                    // Blank days also show as "—". For example, a remote listing with blank days
                    // reads "— day(s), remote".
                    SpiritListRow(
                        "Delivery",
                        trailing = trailingText("${state.days.ifBlank { "—" }} day(s), ${if (state.inPerson) "in person" else "remote"}"),
                    )
                    SpiritDivider()
                    SpiritListRow("Photos", trailing = trailingText(state.photos.size.toString()))
                }, p1, p2, p3)
                Unit
            }
            // Kind 20 uses a blank query to tell an empty catalogue apart from a search with no
            // match, and picks the title and message from that.
            20 -> {
                val state = target as ServicesHomeState
                runComposable({ _ ->
                    SpiritEmptyState(
                        title = if (state.query.isBlank()) "No services here yet" else "No services found",
                        body = if (state.query.isBlank()) {
                            "Listings appear here once Spirit has reviewed them."
                        } else "Try other words, or another category.",
                        icon = SpiritIconPaths.Search
                    )
                }, p1, p2, p3)
                Unit
            }
            // Kind 21 shows the review notice and the seller links.
            21 -> {
                val actions = target as MyListingsActions
                runComposable({ _ ->
                    Column(Modifier.fillMaxWidth().padding(top = 8.dp)) {
                        BasicText(
                            "Spirit reviews every listing before it is published. An edit of a published listing is reviewed too; the published version stays visible meanwhile.",
                            Modifier.padding(horizontal = 12.dp),
                            style(SpiritTypeScale.caption, SpiritColors.textTertiary)
                        )
                        val onDashboard = actions.onDashboard
                        // The seller dashboard link appears only when its callback is not null.
                        // The category-request link and the rules link always appear.
                        if (onDashboard != null) {
                            MarketTextLink("Seller dashboard", onDashboard, Modifier.padding(horizontal = 12.dp))
                        }
                        MarketTextLink(
                            "Other / Request a category",
                            actions.onRequestCategory,
                            Modifier.padding(horizontal = 12.dp)
                        )
                        MarketTextLink(
                            "Read the Spirit Services rules",
                            actions.onRules,
                            Modifier.padding(horizontal = 12.dp)
                        )
                    }
                }, p1, p2, p3)
                Unit
            }
            // Kind 22 passes the Throwable in p1 to the captured handler and ignores p2 and p3.
            22 -> {
                val handler = target as (Throwable) -> Unit
                handler.invoke(p1 as Throwable)
                Unit
            }
            // Kind 23 does not deliver anything itself. It returns a cancellation callback that
            // captures the element from p3 and the select in p1, and p2 is not read.
            23 -> {
                val channel = target as BufferedChannel<Any?>
                val select = p1 as SelectImplementation<*>
                val element = p3
                // The callback ignores its own three arguments and reports the captured element,
                // unless it is the closed marker, with the select's context. When the channel has
                // no onUndeliveredElement, the safe call makes it do nothing.
                val onCancellation: (Throwable, Any?, CoroutineContext) -> Unit = { _, _, _ ->
                    if (element !== CHANNEL_CLOSED) {
                        channel.onUndeliveredElement?.callUndeliveredElement(element, select.context)
                    }
                }
                onCancellation
            }
            24 -> {
                // Kind 24 unlocks with a null owner, which releases the lock whoever recorded it
                // (the owner slot itself is the coroutines library's private atomic).
                val lock = target as MutexImpl
                lock.unlock(null)
                Unit
            }
            else -> {
                // The else branch handles every kind not matched above, including out-of-range and
                // negative byte values, and releases one permit on the captured semaphore.
                val s = target as SemaphoreAndMutexImpl
                s.release()
                Unit
            }
        }
}
