/*
 * Reusable Compose pieces for a chat-style app: screen scaffolding, headers, bottom navigation,
 * list and chat rows, message bubbles, a composer, overlays, notices and a username filter. Every
 * piece is stateless and draws from foundation primitives, styled by the theme objects. Callers
 * own every value and receive changes through callbacks. Larger pieces reuse smaller ones: chat
 * rows and headers reuse the avatar, and navigation and chat rows reuse the badge. Navigation
 * reads its tab list from LocalSpiritTabs. In the modifier chains, clip comes before background so
 * the fill follows the shape, and clickable comes before padding so the padded area stays
 * touchable.
 */
package app.spirit.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritGradients
import app.spirit.ui.theme.SpiritShadow
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.spiritShadow
import app.spirit.ui.theme.style

// Tabs shown in the bottom navigation, in display order.
val LocalSpiritTabs = staticCompositionLocalOf<List<SpiritTab>> { SpiritTab.entries }

/**
 * Uppercases the label, so "Recent chats" shows as "RECENT CHATS". The fixed padding is appended
 * after the caller's modifier, so the caller's modifiers sit outside it. The style starts from
 * caption with textTertiary, but the copy replaces that color with textSecondary and sets
 * SemiBold.
 */
@Composable
fun SpiritSectionLabel(text: String, modifier: Modifier = Modifier) {
    BasicText(
        text.uppercase(),
        modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 8.dp),
        style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(color = SpiritColors.textSecondary, fontWeight = FontWeight.SemiBold),
    )
}

/**
 * A 46x28dp pill switch that keeps no state of its own. A tap passes the inverted value to
 * onCheckedChange, and the thumb only moves once the caller passes the new checked back in. The
 * 3dp inner padding leaves 28 - 6 = 22dp of height, which exactly fits the 22dp thumb. The thumb
 * travels 40 - 22 = 18dp between the start and end alignment.
 */
@Composable
fun SpiritToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A 999dp corner radius is far larger than half the 28dp height, so the ends are fully round.
    val shape = RoundedCornerShape(999.dp)
    // The off state uses a two-stop gradient of one color, so both branches yield a Brush of the
    // same kind.
    val background = if (checked) Brush.horizontalGradient(SpiritGradients.primaryButton) else Brush.horizontalGradient(listOf(SpiritColors.backgroundCool, SpiritColors.backgroundCool))
    Box(
        modifier.size(46.dp, 28.dp).clip(shape).background(background).clickable(enabled = enabled, onClickLabel = label, role = Role.Switch) {
            onCheckedChange(!checked)
        }.semantics {
            // The description is set only for a non-null label. ToggleableState(checked) maps true
            // to On and false to Off.
            if (label != null) contentDescription = label
            toggleableState = ToggleableState(checked)
        }.padding(3.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(22.dp).spiritShadow(SpiritShadow.field, CircleShape, SpiritColors.surfaceWhite).clip(CircleShape).background(SpiritColors.surfaceWhite))
    }
}

/**
 * Shows the bitmap cropped into a circle when one is given, otherwise a gradient circle with
 * initials taken from the username.
 */
@Composable
fun SpiritAvatar(username: String, modifier: Modifier = Modifier, size: Dp = 48.dp, bitmap: ImageBitmap? = null) {
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = modifier.size(size).spiritShadow(SpiritShadow.field, CircleShape, SpiritColors.blueTint).clip(CircleShape).border(1.dp, SpiritColors.borderSoft, CircleShape).clearAndSetSemantics { },
            contentScale = ContentScale.Crop,
        )
        // Returning here keeps the initials fallback from also being drawn under the image.
        return
    }
    // Strips every leading '@', keeps only letters and digits, takes two and uppercases them. For
    // example, "@jo_hn" becomes "jo_hn", then "john", then "JO". A name with no letters or digits,
    // such as "@__", falls back to "?".
    val initials = username.trimStart('@').filter { it.isLetterOrDigit() }.take(2).uppercase().ifEmpty { "?" }
    // Clearing semantics hides the avatar from accessibility services, since nearby text already
    // names the user.
    Box(
        modifier.size(size).spiritShadow(SpiritShadow.field, CircleShape, SpiritColors.blueTint).clip(CircleShape).background(Brush.linearGradient(listOf(SpiritColors.blueTint, SpiritColors.surfaceWhite))).border(1.dp, SpiritColors.borderSoft, CircleShape).clearAndSetSemantics { },
        contentAlignment = Alignment.Center,
    ) {
        BasicText(initials, style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary).copy(color = SpiritColors.blueDeep, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * The 20dp minimum height and width make a single digit a circle, while longer text widens it into
 * a pill through the 8dp side padding. Screen readers always hear the real count: 150 is drawn as
 * "99+" but read as "150 unread". The badge draws zero or negative counts as given, so callers
 * check for a positive count first.
 */
@Composable
fun SpiritBadge(count: Int, modifier: Modifier = Modifier) {
    Box(
        modifier.heightIn(min = 20.dp).widthIn(min = 20.dp).clip(CircleShape).background(Brush.horizontalGradient(SpiritGradients.primaryButton)).padding(horizontal = 8.dp).semantics { contentDescription = "$count unread" },
        contentAlignment = Alignment.Center,
    ) {
        BasicText(if (count > 99) "99+" else count.toString(), style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(color = Color.White, fontWeight = FontWeight.SemiBold))
    }
}

/**
 * Lays out one equally weighted column per entry of LocalSpiritTabs, in list order. The selected
 * tab is passed in, and taps are only reported through onTabSelected. Only the Contacts and Chats
 * tabs can carry a count badge.
 */
@Composable
fun SpiritBottomNavigation(
    selectedTab: SpiritTab,
    onTabSelected: (SpiritTab) -> Unit,
    modifier: Modifier = Modifier,
    contactRequestCount: Int,
    unreadChatCount: Int,
) {
    // Only the top corners are rounded, so the bar sits flush against the bottom edge.
    val shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 0.dp, bottomStart = 0.dp)
    Row(
        modifier.fillMaxWidth().spiritShadow(SpiritShadow.panel, shape, SpiritColors.surfaceSoft).clip(shape)
            .background(Brush.verticalGradient(listOf(SpiritColors.panelTop, SpiritColors.panelBottom)))
            .border(1.dp, SpiritColors.panelEdge, shape)
            .heightIn(min = 64.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Providing a different list for LocalSpiritTabs changes which tabs appear and their
        // order. The default is every SpiritTab entry.
        for (tab in LocalSpiritTabs.current) {
            val isSelected = tab == selectedTab
            val color = if (isSelected) SpiritColors.bluePrimary else SpiritColors.iconMuted
            // weight(1f) splits the row width evenly. Each column reports Role.Tab and its
            // selected state to accessibility.
            Column(
                Modifier.weight(1f).heightIn(min = 64.dp).clickable(role = Role.Tab) { onTabSelected(tab) }.semantics { selected = isSelected },
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    // Any entry not listed here gets the User icon.
                    val icon = when (tab) {
                        SpiritTab.Chats -> SpiritIconPaths.Chats
                        SpiritTab.Store -> SpiritIconPaths.Store
                        SpiritTab.Wallet -> SpiritIconPaths.Wallet
                        SpiritTab.Contacts -> SpiritIconPaths.Contacts
                        else -> SpiritIconPaths.User
                    }
                    SpiritIcon(icon, Modifier, 24.dp, color)
                    // The badge is pinned to the icon's top-end corner and shifted 8dp right and
                    // 4dp up, so it overhangs the icon.
                    if (tab == SpiritTab.Contacts && contactRequestCount > 0) {
                        Box(Modifier.align(Alignment.TopEnd).offset(8.dp, (-4).dp)) { SpiritBadge(contactRequestCount) }
                    }
                    if (tab == SpiritTab.Chats && unreadChatCount > 0) {
                        Box(Modifier.align(Alignment.TopEnd).offset(8.dp, (-4).dp)) { SpiritBadge(unreadChatCount) }
                    }
                }
                Spacer(Modifier.height(4.dp))
                BasicText(
                    tab.label,
                    style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(color = color, fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * A full-width column card that uses the same vertical panel gradient and edge border as the
 * bottom navigation, on a 24dp rounded shape.
 */
@Composable
fun SpiritCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(24.dp)
    Column(
        modifier.fillMaxWidth().spiritShadow(SpiritShadow.field, shape, SpiritColors.surfaceSoft).clip(shape)
            .background(Brush.verticalGradient(listOf(SpiritColors.panelTop, SpiritColors.panelBottom)))
            .border(1.dp, SpiritColors.panelEdge, shape),
        content = content,
    )
}

/**
 * Stretches to full width and pins its content to the top center. The modifier has no default, so
 * callers must pass one.
 */
@Composable
fun SpiritCentered(modifier: Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter, content = content)
}

/**
 * Stacks form content in a full-width column with 24dp padding on each side. A 380dp maximum-width
 * constraint follows the padding in the chain.
 */
@Composable
fun SpiritFormColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth().padding(horizontal = 24.dp).widthIn(max = 380.dp), content = content)
}

/**
 * A tappable conversation row: the avatar on the left, then a name-and-time line above a preview
 * line with optional lock, shield and unread badge.
 */
@Composable
fun SpiritChatRow(username: String, preview: String, time: String, unreadCount: Int, onClick: () -> Unit, modifier: Modifier = Modifier, encrypted: Boolean, avatarBitmap: ImageBitmap?, verified: Boolean = false) {
    // The click label names the user, so a screen reader announces, for example, "Open
    // conversation with @ana".
    Row(
        modifier.fillMaxWidth().clickable(onClickLabel = "Open conversation with @$username", role = Role.Button, onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SpiritAvatar(username, bitmap = avatarBitmap)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weighting the name lets a long username end in an ellipsis instead of pushing
                // the time off the row.
                BasicText("@$username", Modifier.weight(1f), style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary), overflow = TextOverflow.Ellipsis, maxLines = 1)
                BasicText(time, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Each status icon carries its own 4dp spacer, so the preview text stays evenly
                // spaced whether zero, one or both icons show.
                if (encrypted) { SpiritIcon(SpiritIconPaths.Lock, Modifier, 12.dp, SpiritColors.textTertiary); Spacer(Modifier.width(4.dp)) }
                if (verified) { SpiritIcon(SpiritIconPaths.ShieldCheck, Modifier, 12.dp, SpiritColors.bluePrimary); Spacer(Modifier.width(4.dp)) }
                // Any positive unread count switches the preview to textPrimary and adds a badge.
                // For example, 3 gives dark text and a "3" badge, while 0 or less keeps the
                // secondary color and no badge.
                BasicText(
                    preview,
                    Modifier.weight(1f),
                    style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(color = if (unreadCount <= 0) SpiritColors.textSecondary else SpiritColors.textPrimary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The badge is only composed for positive counts, matching the color rule above.
                if (unreadCount > 0) { Spacer(Modifier.width(8.dp)); SpiritBadge(unreadCount) }
            }
        }
    }
}

// Soft radial patch fading out from its center (the clouded bubbles' mist).
internal fun DrawScope.patch(color: Color, x: Float, y: Float, radius: Float) {
    val center = Offset(x, y)
    drawCircle(brush = Brush.radialGradient(listOf(color, color.copy(alpha = 0f)), center = center, radius = radius), radius = radius, center = center)
}

/**
 * A placeholder bubble standing in for hidden content. It is aligned to the sender's side, has a
 * misty gradient, and shows an eye-off icon with hiddenText and the time. A tap goes to onReveal
 * and a long press to onLongClick. The bubble is clickable when either callback exists.
 */
@Composable
fun SpiritCloudedBubble(isOwn: Boolean, time: String, hiddenText: String, modifier: Modifier = Modifier, onReveal: (() -> Unit)? = null, onLongClick: (() -> Unit)? = null, optionsLabel: String = "Message options") {
    // The 6dp corner forms the tail: bottom-end for your own messages, bottom-start for others.
    val shape = if (isOwn) RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 6.dp, bottomStart = 24.dp) else RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 6.dp)
    Box(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        // Width stays between 200dp and 280dp, so even a short hint gives the mist a visible area.
        Column(
            Modifier.align(if (isOwn) Alignment.CenterEnd else Alignment.CenterStart).widthIn(min = 200.dp, max = 280.dp).spiritShadow(SpiritShadow.field, shape, SpiritColors.mistSurface).clip(shape).background(Brush.linearGradient(SpiritGradients.mistCloud)).drawBehind {
                // One patch centered in the bubble, with a radius of half the smaller side. A
                // 240x80 bubble gets center (120, 40) and radius 40, fading to transparent at the
                // edge. It is drawn after the background gradient, so it tints it.
                patch(SpiritColors.mistInk, size.width / 2, size.height / 2, size.minDimension / 2)
            }.border(1.dp, SpiritColors.mistEdge, shape)
                .combinedClickable(
                    enabled = onReveal != null || onLongClick != null,
                    onClickLabel = if (onReveal != null) "Reveal" else null,
                    onLongClickLabel = optionsLabel,
                    onLongClick = onLongClick,
                    onClick = { onReveal?.invoke() },
                )
                .clearAndSetSemantics { contentDescription = "$hiddenText, $time" }
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // When only onLongClick is given, the bubble is still enabled, but a tap runs the
            // empty onReveal branch and does nothing.
            Row(verticalAlignment = Alignment.CenterVertically) {
                SpiritIcon(SpiritIconPaths.EyeOff, Modifier, 16.dp, SpiritColors.mistInk)
                Spacer(Modifier.width(8.dp))
                BasicText(hiddenText, style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(color = SpiritColors.mistInk))
            }
            Spacer(Modifier.height(4.dp))
            BasicText(time, Modifier.align(Alignment.End), style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(color = SpiritColors.mistInk))
        }
    }
}

/**
 * A message bubble whose content is stacked in a fixed order: the quote slot, the attachment slot,
 * the text, then a right-aligned footer with the time and, for outgoing messages, a delivery
 * status.
 */
@Composable
fun SpiritMessageBubble(text: String, outgoing: Boolean, time: String, modifier: Modifier = Modifier, status: String?, quote: (@Composable () -> Unit)? = null, attachment: (@Composable () -> Unit)? = null, edited: Boolean = false, onLongClick: (() -> Unit)? = null, optionsLabel: String = "Message options") {
    // Same tail rule as the clouded bubble: the small corner is on the sender's side.
    val shape = if (outgoing) RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 6.dp, bottomStart = 24.dp) else RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp, bottomEnd = 24.dp, bottomStart = 6.dp)
    Box(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Column(
            Modifier.align(if (outgoing) Alignment.CenterEnd else Alignment.CenterStart).widthIn(max = 280.dp).spiritShadow(SpiritShadow.field, shape, SpiritColors.surfaceWhite).clip(shape)
                .background(if (outgoing) Brush.linearGradient(SpiritGradients.outgoingBubble) else Brush.verticalGradient(SpiritGradients.incomingBubble))
                .then(if (outgoing) Modifier else Modifier.drawBehind { drawLine(Color.White.copy(alpha = 0.6f), Offset(0f, 0f), Offset(size.width, 0f), strokeWidth = 1.dp.toPx()) })
                .border(1.dp, SpiritColors.borderSoft, shape)
                .then(if (onLongClick != null) Modifier.combinedClickable(onLongClickLabel = optionsLabel, onLongClick = onLongClick, onClick = {}) else Modifier)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            if (quote != null) { quote(); Spacer(Modifier.height(8.dp)) }
            // The gap after an attachment is only added when text follows, so an attachment-only
            // bubble has no trailing space.
            if (attachment != null) { attachment(); if (text.isNotEmpty()) Spacer(Modifier.height(8.dp)) }
            // Edited messages render their text in the smaller tertiary style, even when it is
            // empty. Unedited empty text is skipped entirely.
            if (edited) BasicText(text, style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(color = SpiritColors.textTertiary)) else if (text.isNotEmpty()) BasicText(text, style = SpiritTypeScale.body.style(SpiritColors.textPrimary))
            Spacer(Modifier.height(4.dp))
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                BasicText(time, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
                // Status is shown only for outgoing bubbles with a non-null status.
                if (outgoing && status != null) {
                    Spacer(Modifier.width(4.dp))
                    // The match is on exact, case-sensitive strings: "Read" and "Delivered" get a
                    // double check, "Sent" a single check, and anything else, such as "Pending", a
                    // clock.
                    val icon = when (status) {
                        "Read", "Delivered" -> SpiritIconPaths.CheckDouble
                        "Sent" -> SpiritIconPaths.Check
                        else -> SpiritIconPaths.Clock
                    }
                    // Only "Read" colors the icon blue.
                    SpiritIcon(icon, Modifier, 12.dp, if (status == "Read") SpiritColors.bluePrimary else SpiritColors.textTertiary)
                    Spacer(Modifier.width(4.dp))
                    BasicText(status, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary))
                }
            }
        }
    }
}

/**
 * The message input row: an optional attach button, a text field of up to five lines, and a round
 * button that is either the voice recorder or Send. The text value is hoisted, so every keystroke
 * goes through onValueChange.
 */
@Composable
fun SpiritComposer(value: String, onValueChange: (String) -> Unit, onSend: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean, placeholder: String?, onAttach: (() -> Unit)? = null, onVoice: (() -> Unit)? = null) {
    // Whitespace-only input cannot be sent: "   " is not blank-free, so canSend is false.
    val canSend = enabled && value.isNotBlank()
    val shape = RoundedCornerShape(23.dp)
    // imePadding lifts the row above the keyboard. Bottom alignment keeps the buttons level with
    // the last line as the field grows.
    Row(modifier.fillMaxWidth().imePadding().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.Bottom) {
        if (onAttach != null) {
            // The attach button always accepts taps, but the callback runs only while enabled is
            // true.
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) { SpiritIconButton(SpiritIconPaths.Paperclip, "Attach a photo or file", { if (enabled) onAttach() }) }
            Spacer(Modifier.width(4.dp))
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f).semantics { if (placeholder != null) contentDescription = placeholder },
            enabled = enabled,
            textStyle = SpiritTypeScale.body.style(SpiritColors.textPrimary),
            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
            maxLines = 5,
            cursorBrush = SolidColor(SpiritColors.bluePrimary),
            decorationBox = { innerTextField ->
                Box(
                    Modifier.heightIn(min = 48.dp).clip(shape).background(SpiritColors.surfaceSoft).border(1.dp, SpiritColors.borderSoft, shape).padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder shows only while value is empty, not just blank, so typing
                    // spaces hides it. It is composed before innerTextField, so the cursor draws
                    // over it.
                    if (value.isEmpty() && placeholder != null) BasicText(placeholder, style = SpiritTypeScale.body.style(SpiritColors.textTertiary))
                    innerTextField()
                }
            },
        )
        Spacer(Modifier.width(8.dp))
        // The voice button replaces Send only while recording is offered, the composer is enabled
        // and the input is blank. Otherwise the Send button shows, muted and unclickable until
        // canSend is true.
        if (onVoice != null && enabled && value.isBlank()) {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(SpiritColors.surfaceSoft).border(1.dp, SpiritColors.borderSoft, CircleShape).clickable(onClickLabel = "Record a voice message", role = Role.Button, onClick = onVoice).semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) { SpiritIcon(SpiritIconPaths.Mic, Modifier, 20.dp, SpiritColors.iconMuted) }
        } else {
            Box(
                Modifier.size(48.dp).clip(CircleShape).background(if (canSend) Brush.horizontalGradient(SpiritGradients.primaryButton) else Brush.horizontalGradient(listOf(SpiritColors.surfaceSoft, SpiritColors.surfaceSoft))).border(1.dp, if (canSend) Color.Transparent else SpiritColors.borderSoft, CircleShape).clickable(enabled = canSend, onClickLabel = "Send", role = Role.Button, onClick = onSend).semantics { role = Role.Button },
                contentAlignment = Alignment.Center,
            ) { SpiritIcon(SpiritIconPaths.Send, Modifier, 20.dp, if (canSend) Color.White else SpiritColors.textTertiary) }
        }
    }
}

/**
 * Covers the whole screen with a scrim that calls onDismiss on any tap outside the centered panel.
 * The panel shows the title, message, optional extra content, an optional confirm button and an
 * optional Cancel button that also calls onDismiss.
 */
@Composable
fun SpiritConfirmOverlay(title: String, message: String, confirmLabel: String?, onConfirm: () -> Unit, onDismiss: () -> Unit, modifier: Modifier = Modifier, destructive: Boolean = false, showDismiss: Boolean = true, confirmEnabled: Boolean = true, scrimCloses: Boolean = true, extraContent: (@Composable ColumnScope.() -> Unit)? = null) {
    Box(modifier.fillMaxSize().background(SpiritColors.scrim).clickable(enabled = scrimCloses, onClickLabel = "Dismiss", role = Role.Button, onClick = onDismiss), contentAlignment = Alignment.Center) {
        // Remembered so the same source survives recomposition. With no indication, the panel
        // shows no ripple when it absorbs a tap.
        val interactionSource = remember { MutableInteractionSource() }
        // Swallows taps on the panel so they do not reach the dismissing scrim.
        SpiritPanel(Modifier.padding(horizontal = 24.dp).widthIn(max = 348.dp).fillMaxWidth().clickable(interactionSource = interactionSource, indication = null) {}, 0.dp) {
            BasicText(title, style = SpiritTypeScale.title.style(SpiritColors.textPrimary))
            Spacer(Modifier.height(8.dp))
            BasicText(message, style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary))
            if (extraContent != null) extraContent()
            Spacer(Modifier.height(20.dp))
            // destructive is passed as filled, so a destructive confirm gets the solid danger
            // button.
            if (confirmLabel != null) SpiritDangerButton(confirmLabel, onConfirm, Modifier.fillMaxWidth(), destructive, confirmEnabled)
            if (showDismiss) { Spacer(Modifier.height(8.dp)); SpiritSecondaryButton("Cancel", onDismiss, Modifier.fillMaxWidth()) }
        }
    }
}

/**
 * Filled buttons use solid danger with white text, and others use the danger tint with
 * danger-colored text. The style starts from blueLink, but the copy always replaces that color.
 * The border is danger at 35% alpha.
 */
@Composable
fun SpiritDangerButton(text: String, onClick: () -> Unit, modifier: Modifier, filled: Boolean = false, enabled: Boolean = true) {
    val shape = RoundedCornerShape(999.dp)
    val danger = SpiritColors.danger
    Box(
        modifier.heightIn(min = 44.dp).clip(shape).background(if (filled) SpiritColors.danger else SpiritColors.dangerTint).border(1.dp, danger.copy(alpha = 0.35f), shape).clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text, style = SpiritTypeScale.action.style(SpiritColors.blueLink).copy(color = if (filled) Color.White else danger))
    }
}

@Composable
fun SpiritDivider(modifier: Modifier = Modifier) {
    // Padding comes before height and background, so the 1dp line is inset 16dp from each side.
    Box(modifier.fillMaxWidth().padding(horizontal = 16.dp).height(1.dp).background(SpiritColors.borderSoft))
}

/**
 * A top bar with an optional back button, then a title block and an optional actions slot. Without
 * a back button, a 12dp spacer keeps the title from touching the edge.
 */
@Composable
fun SpiritHeader(title: String, modifier: Modifier = Modifier, onBack: (() -> Unit)? = null, avatarName: String? = null, subtitle: String? = null, onTitleClick: (() -> Unit)? = null, avatarBitmap: ImageBitmap? = null, actions: (@Composable RowScope.() -> Unit)? = null) {
    Row(modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) SpiritIconButton(SpiritIconPaths.ChevronLeft, "Back", onBack, Modifier, SpiritColors.navyPrimary, 24.dp) else Spacer(Modifier.width(12.dp))
        // The title block takes the remaining width. It is clipped to 12dp corners before the
        // optional clickable, so the pressed highlight is rounded.
        Row(
            Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).then(if (onTitleClick != null) Modifier.clickable(role = Role.Button, onClick = onTitleClick) else Modifier).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (avatarName != null) { SpiritAvatar(avatarName, size = 40.dp, bitmap = avatarBitmap); Spacer(Modifier.width(12.dp)) }
            Column(Modifier.weight(1f)) {
                // Marked as a heading so screen readers can jump to it. Long titles end in an
                // ellipsis on one line.
                BasicText(title, Modifier.semantics { heading() }, style = SpiritTypeScale.title.style(SpiritColors.textPrimary), overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (subtitle != null) BasicText(subtitle, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary), maxLines = 1)
            }
        }
        if (actions != null) actions()
    }
}

/**
 * A list row that becomes clickable only when onClick is given. Clickable is placed before the
 * height minimum and padding, so the whole 56dp-plus area responds to touch.
 */
@Composable
fun SpiritListRow(title: String, modifier: Modifier = Modifier, subtitle: String? = null, onClick: (() -> Unit)? = null, leading: (@Composable () -> Unit)? = null, trailing: (@Composable () -> Unit)? = null) {
    Row(
        modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier).heightIn(min = 56.dp).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leading != null) { leading(); Spacer(Modifier.width(12.dp)) }
        Column(Modifier.weight(1f)) {
            BasicText(title, style = SpiritTypeScale.bodyMedium.style(SpiritColors.textPrimary))
            if (subtitle != null) { Spacer(Modifier.height(4.dp)); BasicText(subtitle, style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary)) }
        }
        if (trailing != null) trailing()
    }
}

/**
 * The tone picks a background and content color pair, which is destructured and used for both the
 * icon and the text. Calm is the default.
 */
@Composable
fun SpiritNotice(message: String, modifier: Modifier = Modifier, tone: SpiritNoticeTone = SpiritNoticeTone.Calm, icon: List<String>? = null) {
    val (background, content) = when (tone) {
        SpiritNoticeTone.Neutral -> SpiritColors.blueTint to SpiritColors.navySecondary
        SpiritNoticeTone.Calm -> SpiritColors.blueTint to SpiritColors.blueDeep
        SpiritNoticeTone.Danger -> SpiritColors.dangerTint to SpiritColors.danger
        SpiritNoticeTone.Positive -> SpiritColors.successTint to SpiritColors.successInk
        SpiritNoticeTone.Caution -> SpiritColors.dangerTint to SpiritColors.danger
    }
    Row(modifier.clip(RoundedCornerShape(16.dp)).background(background).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) { SpiritIcon(icon, Modifier, 16.dp, content); Spacer(Modifier.width(8.dp)) }
        BasicText(message, style = SpiritTypeScale.caption.style(SpiritColors.textTertiary).copy(color = content))
    }
}

/**
 * A centered icon disc, heading title and body text. The action button is added only when both
 * actionLabel and onAction are non-null.
 */
@Composable
fun SpiritEmptyState(title: String, body: String, modifier: Modifier = Modifier, icon: List<String> = SpiritIconPaths.Chats, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(72.dp).spiritShadow(SpiritShadow.panel, CircleShape, SpiritColors.surfaceWhite).clip(CircleShape).background(Brush.linearGradient(listOf(SpiritColors.surfaceWhite, SpiritColors.blueTint))), contentAlignment = Alignment.Center) { SpiritIcon(icon, Modifier, 32.dp, SpiritColors.bluePrimary) }
        Spacer(Modifier.height(20.dp))
        BasicText(title, Modifier.semantics { heading() }, style = SpiritTypeScale.title.style(SpiritColors.textPrimary).copy(textAlign = TextAlign.Center))
        Spacer(Modifier.height(8.dp))
        BasicText(body, style = SpiritTypeScale.bodySmall.style(SpiritColors.textSecondary).copy(textAlign = TextAlign.Center))
        if (actionLabel != null && onAction != null) { Spacer(Modifier.height(24.dp)); SpiritSecondaryButton(actionLabel, onAction) }
    }
}

/**
 * Draws SpiritEnvironment first in the Box so it sits beneath everything. Then it draws a column
 * inset from the safe-drawing window insets, in which the top bar and bottom bar take their
 * natural height and the content column is weighted to fill the rest.
 */
@Composable
fun SpiritScreen(modifier: Modifier = Modifier, topBar: (@Composable () -> Unit)? = null, bottomBar: (@Composable () -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    Box(modifier.fillMaxSize()) {
        SpiritEnvironment(null)
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            if (topBar != null) topBar()
            Column(Modifier.weight(1f).fillMaxWidth(), content = content)
            if (bottomBar != null) bottomBar()
        }
    }
}

/**
 * Wraps SpiritTextField with keyboard settings for usernames: no capitalization, no autocorrect,
 * an ASCII keyboard and a Search action key. The clear button appears only for non-empty input and
 * clears it by reporting "" through onValueChange.
 */
@Composable
fun SpiritSearchBar(value: String, onValueChange: (String) -> Unit, modifier: Modifier, placeholder: String = "Search by username") {
    SpiritTextField(
        value,
        onValueChange,
        placeholder,
        SpiritIconPaths.Search,
        modifier,
        KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Search),
        trailing = if (value.isEmpty()) null else {
            { SpiritIconButton(SpiritIconPaths.Close, "Clear", { onValueChange("") }) }
        },
    )
}

fun matchesUsernameQuery(username: String, query: String): Boolean {
    val normalized = query.trim().removePrefix("@").lowercase()
    return normalized.isEmpty() || username.lowercase().contains(normalized)
}
