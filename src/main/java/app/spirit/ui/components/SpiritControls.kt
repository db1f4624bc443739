/*
 * The kit's controls: buttons, links, icon buttons, text fields and areas, the labelled field, the
 * error slot, panels, the top bar, the tab bar and the PIN overlay. Like the rest of the kit they
 * keep no state: values come in, changes go out through callbacks. Buttons are pill-shaped and at
 * least 48dp high; a loading button shows "…" after its text and ignores taps.
 */
package app.spirit.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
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

/** The bottom navigation tabs, in display order, with their routes. */
enum class SpiritTab(val label: String, val route: String) {
    Chats("Chats", "chats"),
    Contacts("Contacts", "contacts"),
    Store("Store", "services"),
    Wallet("Wallet", "wallet"),
    Profile("Profile", "profile"),
}

enum class SpiritButtonVariant { Primary, Secondary, Tertiary }

private val Pill = RoundedCornerShape(999.dp)

/** The gradient call-to-action button; destructive turns it solid danger. */
@Composable
fun SpiritPrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true, loading: Boolean = false, destructive: Boolean = false) {
    val active = enabled && !loading
    val fill = when {
        !active -> Brush.horizontalGradient(listOf(SpiritColors.borderStrong, SpiritColors.borderStrong))
        destructive -> Brush.horizontalGradient(listOf(SpiritColors.danger, SpiritColors.danger))
        else -> Brush.horizontalGradient(SpiritGradients.primaryButton)
    }
    Box(
        modifier.heightIn(min = 48.dp).spiritShadow(SpiritShadow.button, Pill, if (active) SpiritColors.bluePrimary else Color.Transparent).clip(Pill).background(fill)
            .clickable(enabled = active, role = Role.Button, onClick = onClick).padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(if (loading) "$text…" else text, style = style(SpiritTypeScale.button, Color.White))
    }
}

/** The outlined white button for the second choice on a screen. */
@Composable
fun SpiritSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    Box(
        modifier.heightIn(min = 48.dp).clip(Pill).background(SpiritColors.surfaceWhite).border(1.dp, SpiritColors.borderStrong, Pill)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(text, style = style(SpiritTypeScale.button, if (enabled) SpiritColors.blueDeep else SpiritColors.textTertiary))
    }
}

/** One button in the [variant] look: primary, secondary, or a tertiary text link. */
@Composable
fun SpiritButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier.fillMaxWidth(), enabled: Boolean = true, loading: Boolean = false, variant: SpiritButtonVariant = SpiritButtonVariant.Primary) {
    when (variant) {
        SpiritButtonVariant.Primary -> SpiritPrimaryButton(text, onClick, modifier, enabled, loading)
        SpiritButtonVariant.Secondary -> SpiritSecondaryButton(if (loading) "$text…" else text, onClick, modifier, enabled && !loading)
        SpiritButtonVariant.Tertiary -> SpiritTextLink(text, { if (enabled && !loading) onClick() }, modifier)
    }
}

/** A compact text action for bars. */
@Composable
fun SpiritTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.heightIn(min = 48.dp).clip(Pill).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
        BasicText(text, style = style(SpiritTypeScale.action, SpiritColors.blueLink))
    }
}

/** A link-styled text action. */
@Composable
fun SpiritTextLink(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onClick).padding(horizontal = 8.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
        BasicText(text, style = style(SpiritTypeScale.action, SpiritColors.blueLink).copy(textAlign = TextAlign.Center))
    }
}

/** A 48dp round touch target around a glyph, read out as [contentDescription]. */
@Composable
fun SpiritIconButton(glyph: List<String>, contentDescription: String, onClick: () -> Unit, modifier: Modifier = Modifier, tint: Color = SpiritColors.iconMuted, size: Dp = 22.dp) {
    Box(
        modifier.size(48.dp).clip(CircleShape).clickable(onClickLabel = contentDescription, role = Role.Button, onClick = onClick).semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { SpiritIcon(glyph, Modifier, size, tint) }
}

/** The gradient-filled round icon button for a screen's main action. */
@Composable
fun SpiritFilledIconButton(glyph: List<String>, contentDescription: String, onClick: () -> Unit, modifier: Modifier? = null) {
    Box(
        (modifier ?: Modifier).size(48.dp).spiritShadow(SpiritShadow.button, CircleShape, SpiritColors.bluePrimary).clip(CircleShape).background(Brush.horizontalGradient(SpiritGradients.primaryButton))
            .clickable(onClickLabel = contentDescription, role = Role.Button, onClick = onClick).semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { SpiritIcon(glyph, Modifier, 22.dp, Color.White) }
}

/**
 * The single-line field: an optional leading glyph, the value or its placeholder, and an optional
 * trailing slot, with the error under it. The placeholder also names the field for accessibility.
 */
@Composable
fun SpiritTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadingIcon: List<String>? = null,
    modifier: Modifier = Modifier,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions? = null,
    visualTransformation: VisualTransformation? = null,
    error: String? = null,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(16.dp)
    Column(modifier) {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = placeholder },
            enabled = enabled,
            textStyle = style(SpiritTypeScale.field, SpiritColors.textPrimary),
            keyboardOptions = keyboard,
            keyboardActions = keyboardActions ?: KeyboardActions.Default,
            singleLine = true,
            visualTransformation = visualTransformation ?: VisualTransformation.None,
            cursorBrush = SolidColor(SpiritColors.bluePrimary),
            decorationBox = { inner ->
                Row(
                    Modifier.fillMaxWidth().heightIn(min = 52.dp).spiritShadow(SpiritShadow.field, shape, SpiritColors.surfaceField).clip(shape).background(SpiritColors.surfaceField)
                        .border(1.dp, if (error != null) SpiritColors.danger else SpiritColors.borderSoft, shape).padding(horizontal = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (leadingIcon != null) { SpiritIcon(leadingIcon, Modifier, 20.dp, SpiritColors.iconMuted); Spacer(Modifier.width(10.dp)) }
                    Box(Modifier.weight(1f)) {
                        if (value.isEmpty()) BasicText(placeholder, style = style(SpiritTypeScale.field, SpiritColors.textTertiary))
                        inner()
                    }
                    if (trailing != null) trailing()
                }
            },
        )
        SpiritErrorSlot(error)
    }
}

/** The multi-line field, with a label above and a supporting line (such as a count) below. */
@Composable
fun SpiritTextArea(value: String, onValueChange: (String) -> Unit, label: String? = null, placeholder: String? = null, error: String? = null, supporting: String? = null, enabled: Boolean = true) {
    val shape = RoundedCornerShape(16.dp)
    Column(Modifier.fillMaxWidth()) {
        if (label != null) { BasicText(label, style = style(SpiritTypeScale.label, SpiritColors.textSecondary)); Spacer(Modifier.height(6.dp)) }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().semantics { contentDescription = label ?: placeholder ?: "" },
            enabled = enabled,
            textStyle = style(SpiritTypeScale.field, SpiritColors.textPrimary),
            minLines = 4,
            cursorBrush = SolidColor(SpiritColors.bluePrimary),
            decorationBox = { inner ->
                Box(
                    Modifier.fillMaxWidth().heightIn(min = 112.dp).clip(shape).background(SpiritColors.surfaceField)
                        .border(1.dp, if (error != null) SpiritColors.danger else SpiritColors.borderSoft, shape).padding(14.dp),
                ) {
                    if (value.isEmpty() && placeholder != null) BasicText(placeholder, style = style(SpiritTypeScale.field, SpiritColors.textTertiary))
                    inner()
                }
            },
        )
        if (supporting != null) { Spacer(Modifier.height(4.dp)); BasicText(supporting, style = style(SpiritTypeScale.caption, SpiritColors.textTertiary)) }
        SpiritErrorSlot(error)
    }
}

/** A labelled single-line field with keyboard type, IME action and a supporting line. */
@Composable
fun SpiritField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    placeholder: String? = null,
    error: String? = null,
    supportingText: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    Column(modifier.fillMaxWidth()) {
        BasicText(label, style = style(SpiritTypeScale.label, SpiritColors.textSecondary))
        Spacer(Modifier.height(6.dp))
        SpiritTextField(
            value, onValueChange, placeholder ?: label, null, Modifier,
            KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            KeyboardActions(onDone = { onImeAction?.invoke() }, onGo = { onImeAction?.invoke() }, onNext = { onImeAction?.invoke() }, onSearch = { onImeAction?.invoke() }, onSend = { onImeAction?.invoke() }),
            visualTransformation, error, enabled,
        )
        if (supportingText != null && supportingText.isNotEmpty()) { Spacer(Modifier.height(4.dp)); BasicText(supportingText, style = style(SpiritTypeScale.caption, SpiritColors.textTertiary)) }
    }
}

/** The error under a field or form: a danger notice, or nothing when there is no error. */
@Composable
fun SpiritErrorSlot(error: String?) {
    if (error != null) { Spacer(Modifier.height(8.dp)); SpiritNotice(error, Modifier.fillMaxWidth(), SpiritNoticeTone.Danger, SpiritIconPaths.TriangleAlert) }
}

/** A centred line of small caps between two rules. */
@Composable
fun SpiritOrDivider(modifier: Modifier = Modifier, text: String) {
    Row(modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(SpiritColors.borderSoft))
        BasicText(text, Modifier.padding(horizontal = 12.dp), style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
        Box(Modifier.weight(1f).height(1.dp).background(SpiritColors.borderSoft))
    }
}

/** The frosted panel that holds a form or a dialog, [padding] inside. */
@Composable
fun SpiritPanel(modifier: Modifier = Modifier, padding: Dp = 24.dp, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(28.dp)
    Column(
        modifier.spiritShadow(SpiritShadow.panel, shape, SpiritColors.surfaceSoft).clip(shape)
            .background(Brush.verticalGradient(listOf(SpiritColors.panelTop, SpiritColors.panelBottom))).border(1.dp, SpiritColors.panelEdge, shape).padding(padding),
        content = content,
    )
}

/** The screen's top bar: SpiritHeader with a back button when [onBack] is given. */
@Composable
fun SpiritTopBar(title: String, modifier: Modifier = Modifier, onBack: (() -> Unit)? = null, actions: (@Composable RowScope.() -> Unit)? = null) {
    SpiritHeader(title, modifier, onBack, actions = actions)
}

/** The bottom navigation selected by route; [badgeCount] goes on the Contacts tab. */
@Composable
fun SpiritTabBar(selected: String, onSelect: (String) -> Unit, modifier: Modifier = Modifier, badgeCount: Int = 0) {
    val tabs = LocalSpiritTabs.current
    SpiritBottomNavigation(tabs.firstOrNull { it.route == selected } ?: tabs.first(), { onSelect(it.route) }, modifier, badgeCount, 0)
}

/**
 * Asks for the app PIN over the screen. Confirm reads "Checking…" while [busy]; it acts only for a
 * PIN of at least six characters and not while a check runs.
 */
@Composable
fun SpiritAppPinOverlay(title: String, body: String, pin: String, onPinChange: (String) -> Unit, onDismiss: () -> Unit, onConfirm: () -> Unit, error: String? = null, busy: Boolean = false) {
    val ready = pin.length >= 6 && !busy
    SpiritConfirmOverlay(title, body, if (busy) "Checking…" else "Confirm", SpiritPinOverlayLambda0(ready, onConfirm, 1), onDismiss) {
        Spacer(Modifier.height(16.dp))
        SpiritTextField(
            pin, onPinChange, "App PIN", SpiritIconPaths.Lock, Modifier.fillMaxWidth(),
            KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
            KeyboardActions(onDone = { if (ready) onConfirm() }),
            androidx.compose.ui.text.input.PasswordVisualTransformation(), error, !busy,
        )
    }
}
