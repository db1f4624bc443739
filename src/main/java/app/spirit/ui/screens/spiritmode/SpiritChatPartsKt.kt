/*
 * Compose building blocks for the Spirit Mode chat and protected-media flows. Most screen
 * functions wrap SpiritScreen with a header and a content composable, and pass their ui state and
 * action holder straight through to both. None of them hold state of their own beyond a remembered
 * scroll state and an interaction source. Changes flow one way: the options page builds a modified
 * copy of the ui value and hands it to actions.onChange, so the caller must recompose with that
 * copy for a choice to show. The protected viewer picks its whole layout from the phase. Smaller
 * pieces such as Choices, StrikeDots and ScopeRow draw selection and progress from plain values.
 */
package app.spirit.ui.screens.spiritmode

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import app.spirit.ui.screens.onboarding.OnboardingScreensLambda9
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalTextToolbar
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritCloudedBubble
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritIconButton
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritSectionLabel
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritGradients
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * The top bar and the content both get the same ui and actions, so whatever the actions change
 * reaches both on the next composition.
 */
@Composable
fun ChatPrivacyScreen(ui: ChatPrivacyUi, actions: ChatPrivacyActions, modifier: Modifier = Modifier) = SpiritScreen(
    modifier = modifier,
    topBar = {
        ChatPrivacyTopBar(actions, ui)
    }) { ChatPrivacyContent(ui, actions) }

@Composable
fun CheckLine(text: String) = Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
    SpiritIcon(SpiritIconPaths.Check, size = 20.dp, tint = SpiritColors.cyanAccent)
    Spacer(Modifier.width(12.dp))
    // The style is built with the secondary text colour and then copied with the primary colour,
    // so the line shows in the primary colour.
    BasicText(text, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary).copy(color = SpiritColors.textPrimary))
}

@Composable
fun Chevron() = SpiritIcon(SpiritIconPaths.ChevronRight, size = 20.dp, tint = SpiritColors.textTertiary)

@Composable
fun Choices(choices: List<Pair<Int, String>>, selectedValue: Int, onSelect: (Int) -> Unit) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) { for (pair in choices) {
    val value = pair.component1()
    val label = pair.component2()
    val selected = value == selectedValue
    val shape = RoundedCornerShape(12.dp)
    // weight(1.0f) gives every chip the same width whatever its label length. heightIn keeps each
    // chip at least 48dp tall as a touch target.
    val chipModifier = Modifier.Companion
        .weight(1.0f)
        .heightIn(min = 48.dp)
        .clip(shape)
        .background(if (selected) SpiritColors.blueTint else SpiritColors.surfaceWhite)
        .border(1.dp, if (selected) SpiritColors.bluePrimary else SpiritColors.borderSoft, shape)
        .clickable(
            role = Role.RadioButton,
            onClick = {
                onSelect(value)
            }
        ).semantics(mergeDescendants = false) {
            // Exposes the radio state to accessibility services, since the colours alone would not
            // tell a screen reader which chip is chosen.
            this.selected = selected
        }
    Box(modifier = chipModifier, contentAlignment = Alignment.Center) {
        val style = style(SpiritTypeScale.label, SpiritColors.blueLink)
        // A selected chip gets a blue label on a blue tint; an unselected chip gets primary text
        // on white.
        val color = if (selected) SpiritColors.bluePrimary else SpiritColors.textPrimary
        BasicText(label, style = style.copy(color = color))
    }
} }

@Composable
fun DarkButton(onClick: () -> Unit) {
    // A 999dp corner radius is larger than any half-height the button can have, so the ends are
    // always fully rounded.
    val shape = RoundedCornerShape(999.dp)
    Box(
        modifier = Modifier.Companion
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(SpiritColors.viewerSurface)
            .border(1.dp, SpiritColors.viewerTextMuted, shape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        BasicText("Close", style = style(SpiritTypeScale.action, SpiritColors.blueLink).copy(color = SpiritColors.viewerText))
    }
}

@Composable
fun FixedOnRow(title: String) = SpiritListRow(title) { BasicText("On") }

@Composable
fun HelpBlock(title: String, body: String) = SpiritSectionLabel(title).also { BasicText(body, modifier = Modifier.Companion.padding(horizontal = 24.dp).padding(bottom = 8.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary)) }

@Composable
fun Hero(icon: List<String>, title: String, subtitle: String) = Column(modifier = Modifier.Companion.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp), horizontalAlignment = Alignment.Companion.CenterHorizontally) {
    Box(
        modifier = Modifier.Companion
            .size(88.dp)
            .clip(CircleShape)
            .background(Brush.radialGradient(listOf(SpiritColors.ringHalo, SpiritColors.blueTint))),
        contentAlignment = Alignment.Center
    ) { SpiritIcon(icon, size = 44.dp, tint = SpiritColors.bluePrimary) }
    Spacer(Modifier.height(16.dp))
    BasicText(title, modifier = Modifier.Companion.semantics { heading() }, style = style(SpiritTypeScale.display, SpiritColors.textPrimary).copy(textAlign = TextAlign.Center))
    Spacer(Modifier.height(8.dp))
    BasicText(subtitle, style = style(SpiritTypeScale.body, SpiritColors.textPrimary).copy(color = SpiritColors.textSecondary, textAlign = TextAlign.Center))
}

@Composable
fun LayerRow(icon: List<String>, title: String, subtitle: String?, value: String, onClick: () -> Unit, highlighted: Boolean = false) = SpiritListRow(title, Modifier, subtitle, onClick, {
    SpiritIcon(icon, size = 22.dp, tint = if (highlighted) SpiritColors.bluePrimary else SpiritColors.iconMuted)
}) { BasicText(value) }

@Composable
fun ProtectedMediaSettingsScreen(ui: ProtectedMediaSettingsUi, onBack: () -> Unit, onChange: (Any) -> Unit, modifier: Modifier = Modifier) = SpiritScreen(
    modifier = modifier,
    topBar = {
        ProtectedMediaSettingsTopBar(onBack)
    }) { ProtectedMediaSettingsContent(ui, onChange) }

@Composable
fun ProtectedOptionsPage(ui: ProtectedSendV2Ui, actions: ProtectedSendActions) = Box(
    modifier = Modifier.Companion.fillMaxSize().background(SpiritColors.backgroundMain).windowInsetsPadding(WindowInsets.safeDrawing),
    contentAlignment = Alignment.Companion.TopStart
) {
    Column(modifier = Modifier.Companion.fillMaxSize(), horizontalAlignment = Alignment.Companion.Start) {
        Row(
            modifier = Modifier.Companion.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.Companion.CenterVertically
        ) {
            // Back only clears optionsOpen, so the caller shows the sheet again with every other
            // choice kept. Cancel on the other side calls actions.onUse, the same handler as a tap
            // on the sheet's scrim.
            SpiritIconButton(SpiritIconPaths.ChevronLeft, "Back", { actions.onChange(ui.copy(optionsOpen = false)) })
            BasicText(
                "Media Protection Options",
                modifier = Modifier.Companion.weight(1.0f).semantics { heading() },
                style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary).copy(textAlign = TextAlign.Center)
            )
            SpiritIconButton(SpiritIconPaths.Close, "Cancel", actions.onUse)
        }
        Column(
            modifier = Modifier.Companion.weight(1.0f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.Companion.Start
        ) {
            SpiritSectionLabel("Who can watch?")
            Choices(
                ProtectedSendV2Ui.VIEWER_CHOICES,
                ui.viewers,
                { actions.onChange(ui.copy(viewers = it)) })
            // The viewing-time choice only applies to photos, so it is left out when ui.video is
            // true.
            if (!ui.video) {
                SpiritSectionLabel("Photo viewing time")
                // Each entry becomes a value and a label through the same toInt call, so they
                // always agree; an entry of 10 gives the pair (10, "10 sec").
                val secondChoices = ProtectedSendV2Ui.SECOND_CHOICES.map { number ->
                    Pair(number.toInt(), "${number.toInt()} sec")
                }
                Choices(secondChoices, ui.seconds) { actions.onChange(ui.copy(seconds = it)) }
            }
            SpiritSectionLabel("Views")
            Choices(
                ProtectedSendV2Ui.VIEW_CHOICES,
                ui.views,
                { actions.onChange(ui.copy(views = it)) })
            Spacer(Modifier.height(16.dp))
            SpiritCard {
                ProtectedDownloadCard(ui, actions)
            }
            Spacer(Modifier.height(12.dp))
            BasicText("Spirit can react to people and devices visible to the phone's front camera. It cannot guarantee detection of hidden cameras or devices outside that view.",
                style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
        }
        Column(modifier = Modifier.Companion.padding(16.dp), horizontalAlignment = Alignment.Companion.Start) {
            // Done does the same thing as Back: it only closes the options page. Every choice has
            // already been saved through onChange as it was made.
            SpiritPrimaryButton("Done", { actions.onChange(ui.copy(optionsOpen = false)) })
        }
    }
    // Drawn after the page's column, so the overlay sits on top of it in the Box.
    if (ui.confirmingDownload) {
        SpiritConfirmOverlay(
            title = "Allow download?",
            message = "Downloaded media is no longer protected by Spirit's viewing controls. Once downloaded, Spirit cannot control copies saved outside the app.",
            confirmLabel = "Allow download",
            onConfirm = { actions.onChange(ui.copy(confirmingDownload = false, download = true)) },
            onDismiss = { actions.onChange(ui.copy(confirmingDownload = false)) })
    }
}

@Composable
fun ProtectedSendV2Sheet(ui: ProtectedSendV2Ui, actions: ProtectedSendActions) {
    if (ui.optionsOpen) ProtectedOptionsPage(ui, actions)
    else
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SpiritColors.scrim)
                .clickable(
                    onClickLabel = "Close",
                    role = Role.Button,
                    onClick = actions.onUse
                ),
            contentAlignment = Alignment.Companion.BottomCenter
        ) {
            // A remembered interaction source with no indication lets the card take taps without
            // showing a ripple.
            val interactionSource = remember { MutableInteractionSource() }
            SpiritCard(
                Modifier
                    .padding(16.dp)
                    .windowInsetsPadding(WindowInsets.safeDrawing)
                    .fillMaxWidth()
                    // Swallows taps so they don't reach the dismissing scrim.
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { }
                    )
            ) {
                ProtectedSendV2Content(ui, actions)
            }
        }
}

@Composable
fun ProtectedV2ViewerScreen(ui: ProtectedV2ViewerUi, actions: ProtectedViewerActions, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val strikeLimit = ui.strikeLimit
    val strikes = ui.strikes
    val canSave = ui.canSave
    val phase = ui.phase
    // Read once so the several close buttons below all share one handler.
    val onTurnOnConfirmed = actions.onClose
    Box(
        modifier = modifier.fillMaxSize().background(SpiritColors.viewerBackground).windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.Companion.TopStart
    ) {
        // The media from content is composed only in the Visible phase, so in every other phase it
        // is not on screen at all.
        if (phase == ProtectedV2Phase.Visible) {
            Box(modifier = Modifier.Companion.fillMaxSize(), contentAlignment = Alignment.Companion.Center) {
                content()
            }
            Row(
                modifier = Modifier.Companion.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.Companion.CenterVertically
            ) {
                // The countdown pill merges its children into one accessibility node that reads
                // ui.remaining, so the red dot adds nothing to what a screen reader says.
                Row(
                    modifier = Modifier.Companion
                        .clip(RoundedCornerShape(999.dp))
                        .background(SpiritColors.viewerScrim)
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .semantics(mergeDescendants = true) { contentDescription = ui.remaining },
                    verticalAlignment = Alignment.Companion.CenterVertically
                ) {
                    Box(
                        modifier = Modifier.Companion
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(SpiritColors.viewerAlert)
                    )
                    Spacer(Modifier.width(8.dp))
                    BasicText(ui.remaining, style = style(SpiritTypeScale.label, SpiritColors.blueLink).copy(color = SpiritColors.viewerText))
                }
                Spacer(Modifier.weight(1.0f))
                // The save button is shown only when ui.canSave is true. Its tap only reaches
                // actions.onSave, and the confirmation below needs ui.confirmingSave as well.
                if (canSave) {
                    SpiritIconButton(SpiritIconPaths.Share, "Save to phone", actions.onSave,
                        Modifier.Companion.background(SpiritColors.viewerScrim, CircleShape), SpiritColors.viewerText)
                    Spacer(Modifier.width(8.dp))
                }
                SpiritIconButton(SpiritIconPaths.Close, "Close", actions.onClose,
                    Modifier.Companion.background(SpiritColors.viewerScrim, CircleShape), SpiritColors.viewerText)
            }
            // Progress track pinned to the bottom edge. The inner bar shows the part of the view
            // still left.
            Box(
                modifier = Modifier.Companion
                    .align(Alignment.Companion.BottomCenter)
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(4.dp)
                    .background(SpiritColors.viewerSurface),
                contentAlignment = Alignment.Companion.TopStart
            ) {
                Box(
                    modifier = Modifier.Companion
                        .fillMaxWidth((1.0f - ui.progress).coerceIn(0.0f, 1.0f))
                        .height(4.dp)
                        .background(SpiritColors.viewerTextMuted)
                )
            }
            // canSave is checked again, so a confirmingSave left on after saving was turned off
            // never shows the prompt.
            if (ui.confirmingSave && canSave) {
                SpiritConfirmOverlay(
                    title = "Save to this phone?",
                    message = "The saved copy is NOT protected by Spirit: it isn't encrypted, isn't deleted after 24 hours, and other apps or anyone with this phone may see it.",
                    confirmLabel = "Save anyway",
                    onConfirm = actions.onSaveConfirmed,
                    onDismiss = actions.onSaveDismissed)
            }
        } else {
            Column(
                modifier = Modifier.Companion
                    .fillMaxSize()
                    .padding(horizontal = 24.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Companion.CenterHorizontally
            ) {
                val body = ui.body
                val title = ui.title
                // Branches follow the ProtectedV2Phase declaration order.
                val words = when (phase.ordinal) {
                    0 -> Words(
                        if (ui.video) "Protected video" else "Protected photo",
                        "Verify to view it privately. Spirit can react to people and devices visible to the phone's front camera. It cannot guarantee detection of hidden cameras or devices outside that view.",
                        SpiritIconPaths.ShieldCheck)
                    1 -> Words("Keep your face visible", "Hold your phone in front of you.", SpiritIconPaths.ScanFace)
                    // Empty title and body: the body block below is then skipped, while the
                    // heading is still composed, with no text.
                    2 -> Words("", "", SpiritIconPaths.ShieldCheck)
                    3 -> Words("Keep your face visible", "Return to protected view.", SpiritIconPaths.EyeOff)
                    4 -> Words(
                        "Protected view paused",
                        if (strikes >= strikeLimit - 1) "One more interruption will end this view." else "Keep your face in view.",
                        SpiritIconPaths.EyeOff)
                    5 -> {
                        // A missing reason is treated as Interrupted, so this branch always has a
                        // message.
                        val removed = ui.removed ?: RemovedReason.Interrupted
                        val icon = when (removed.ordinal) {
                            1 -> SpiritIconPaths.Contacts
                            2 -> SpiritIconPaths.CameraOff
                            else -> SpiritIconPaths.EyeOff
                        }
                        // Only the Interrupted reason gets the "removed" heading. Every other
                        // reason is presented as privacy protection having been triggered.
                        val heading = if (removed == RemovedReason.Interrupted) "Protected media removed" else "Privacy protection activated"
                        // The message follows the reason's ordinal: 0 for repeated interruptions,
                        // 1 for too many viewers, 2 for a possible recording device. Any other
                        // ordinal throws.
                        val text = when (removed.ordinal) {
                            0 -> "Viewing was interrupted repeatedly."
                            1 -> "More viewers were detected than the sender allowed. This protected media has been removed."
                            2 -> "A possible recording device was detected. This protected media has been removed."
                            else -> throw NoWhenBranchMatchedException()
                        }
                        Words(heading, text, icon)
                    }
                    // An empty ui.title falls back to a fixed heading, while the body always comes
                    // from ui.body.
                    6 -> Words(if (title.length == 0) "Protected viewing is temporarily unavailable." else title, body, SpiritIconPaths.ShieldCheck)
                    7 -> Words(if (title.length == 0) "View complete" else title, body, SpiritIconPaths.ShieldCheck)
                    else -> throw NoWhenBranchMatchedException()
                }
                Box(
                    modifier = Modifier.Companion
                        .size(88.dp)
                        .clip(CircleShape)
                        .background(SpiritColors.viewerSurface)
                        .border(1.dp, if (phase == ProtectedV2Phase.Removed) SpiritColors.viewerAlert else SpiritColors.viewerTextMuted, CircleShape),
                    contentAlignment = Alignment.Companion.Center
                ) {
                    SpiritIcon(words.icon, size = 44.dp, tint = if (phase == ProtectedV2Phase.Removed) SpiritColors.viewerAlert else SpiritColors.viewerText)
                }
                Spacer(Modifier.height(20.dp))
                BasicText(
                    words.title,
                    modifier = Modifier.Companion.semantics { heading() },
                    style = style(SpiritTypeScale.title, SpiritColors.textPrimary).copy(color = SpiritColors.viewerText, textAlign = TextAlign.Center)
                )
                // An empty body is skipped along with its spacer, so the layout does not keep a
                // gap for it.
                if (words.body.length > 0) {
                    Spacer(Modifier.height(8.dp))
                    BasicText(
                        words.body,
                        style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary).copy(color = SpiritColors.viewerTextMuted, textAlign = TextAlign.Center)
                    )
                }
                // The strike dots appear only in the Paused phase, next to the warning picked
                // above.
                if (phase == ProtectedV2Phase.Paused) {
                    Spacer(Modifier.height(20.dp))
                    StrikeDots(strikes, strikeLimit)
                }
                Spacer(Modifier.height(24.dp))
                // Buttons follow the same ordinals as the texts. Ordinals 0 and 4 get a verify
                // button that shows loading while ui.verifying is true. Ordinals 5 and 7 only get
                // Close. Ordinal 6 adds a recovery button before Close when ui.recovery is true.
                // Every other ordinal gets no button.
                when (phase.ordinal) {
                    0, 4 -> SpiritPrimaryButton("Verify to continue", actions.onVerify, loading = ui.verifying)
                    5, 7 -> DarkButton(onTurnOnConfirmed)
                    6 -> if (ui.recovery) {
                        SpiritPrimaryButton("Recover Spirit Mode", actions.onRecover)
                        Spacer(Modifier.height(12.dp))
                        DarkButton(onTurnOnConfirmed)
                    } else {
                        DarkButton(onTurnOnConfirmed)
                    }
                    else -> {}
                }
            }
            // These phases keep a corner close button, since they may show no button of their own.
            // It sits over the status column at the top start of the Box.
            if (phase == ProtectedV2Phase.Verify || phase == ProtectedV2Phase.Checking
                || phase == ProtectedV2Phase.Concealed || phase == ProtectedV2Phase.Paused) {
                SpiritIconButton(SpiritIconPaths.Close, "Close", actions.onClose,
                    Modifier.Companion.padding(12.dp), SpiritColors.viewerText)
            }
        }
    }
}

@Composable
fun ScopeRow(title: String, body: String, selected: Boolean, onClick: () -> Unit) {
    val shape = CircleShape
    Row(
        modifier = Modifier.Companion
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = true, role = Role.RadioButton, onClick = onClick)
            .semantics(mergeDescendants = false) { this.selected = selected }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Companion.CenterVertically
    ) {
        Box(
            modifier = Modifier.Companion.size(20.dp).clip(shape).border(2.dp, if (selected) SpiritColors.bluePrimary else SpiritColors.borderStrong, shape),
            contentAlignment = Alignment.Companion.Center
        ) {
            if (selected) Box(
                modifier = Modifier.Companion
                    .size(12.dp)
                    .clip(shape)
                    .background(SpiritColors.bluePrimary)
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.Companion.weight(1.0f), horizontalAlignment = Alignment.Companion.Start) {
            BasicText(title, style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary).copy(color = SpiritColors.textPrimary))
            Spacer(Modifier.height(4.dp))
            BasicText(body, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
        }
    }
}

@Composable
fun ShieldBadge(icon: List<String> = SpiritIconPaths.ShieldCheck) = Box(
    modifier = Modifier.Companion
        .size(40.dp)
        .clip(CircleShape)
        .background(Brush.linearGradient(SpiritGradients.mistCloud)),
    contentAlignment = Alignment.Companion.Center
) { SpiritIcon(icon, size = 20.dp, tint = SpiritColors.bluePrimary) }

@Composable
fun SpiritActiveScreen(onContinue: () -> Unit, modifier: Modifier = Modifier) = SpiritScreen(modifier = modifier) {
    OnboardingScreensLambda9(onContinue, 5)(this, currentComposer, 0)
}

@Composable
fun SpiritCameraIntroScreen(onContinue: () -> Unit, onCancel: () -> Unit, modifier: Modifier = Modifier, busy: Boolean) = SpiritScreen(modifier = modifier) { SpiritCameraIntroContent(busy, onContinue, onCancel) }

@Composable
fun SpiritHeaderShield(modifier: Modifier = Modifier) = Box(
    modifier = modifier
        .size(44.dp)
        .semantics {
        contentDescription = "Spirit Mode active"; heading()
    },
    contentAlignment = Alignment.Companion.Center
) {
    Box(
        modifier = Modifier.Companion
            .size(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.linearGradient(SpiritGradients.mistCloud)),
        contentAlignment = Alignment.Companion.Center
    ) { SpiritIcon(SpiritIconPaths.ShieldCheck, size = 20.dp, tint = SpiritColors.bluePrimary) }
}

@Composable
fun SpiritLockedChat(ui: SpiritChatUi, onUnlock: () -> Unit, modifier: Modifier = Modifier, onDismiss: () -> Unit) = Box(
    modifier = modifier.fillMaxSize(),
    contentAlignment = Alignment.Companion.TopStart
) {
    Column(
        modifier = Modifier.Companion.fillMaxSize().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Companion.Start
    ) {
        // The bubbles alternate false and true and carry empty strings, so they only suggest a
        // conversation without showing any message.
        SpiritCloudedBubble(false, "", "")
        SpiritCloudedBubble(true, "", "")
        SpiritCloudedBubble(false, "", "")
        SpiritCloudedBubble(true, "", "")
    }
    // Composed after the bubbles, so the card is drawn on top of them in the Box.
    SpiritCard(Modifier.Companion.align(Alignment.Companion.Center).padding(horizontal = 24.dp)) {
        SpiritLockedChatCard(ui, onDismiss, onUnlock)
    }
}

@Composable
fun SpiritModeSettingsScreen(ui: SpiritModeSettingsUi, actions: SpiritModeSettingsActions, modifier: Modifier = Modifier) = SpiritScreen(
    modifier = modifier,
    topBar = {
        SpiritModeSettingsTopBar(actions)
    }) { SpiritModeSettingsContent(ui, actions) }

@Composable
fun SpiritPrivacyCards(ui: SpiritPrivacyCardsUi, onChatSettings: () -> Unit, onMediaSettings: () -> Unit, onMediaChange: (Any) -> Unit, onChatMore: () -> Unit) {
SpiritCard(
    modifier = Modifier.Companion.padding(horizontal = 16.dp),
    content = {
        ChatPrivacyCardContent(onChatSettings, ui, onChatMore)
    }
)
Spacer(Modifier.Companion.height(12.dp))
SpiritCard(
    modifier = Modifier.Companion.padding(horizontal = 16.dp),
    content = {
        MediaPrivacyCardContent(onMediaSettings, ui, onMediaChange)
    }
)
}

@Composable
fun SpiritPrivateInput(enabled: Boolean, content: @Composable () -> Unit) {
    if (!enabled) content()
    // Hides the copy/paste toolbar while private input is on.
    else CompositionLocalProvider(LocalTextToolbar provides NoTextToolbar.INSTANCE) { content() }
}

@Composable
fun SpiritRecoveryScreen(ui: SpiritRecoveryUi, actions: SpiritRecoveryActions, modifier: Modifier = Modifier) {
    val step = ui.step
    // True for the lost step and the three Again steps, so every step of setting Spirit Mode up
    // anew gives the same top bar.
    val startingOver = step == SpiritRecoveryStep.Lost || step == SpiritRecoveryStep.AgainPassword || step == SpiritRecoveryStep.AgainPin || step == SpiritRecoveryStep.AgainDone
    SpiritScreen(modifier = modifier, topBar = {
        SpiritRecoveryTopBar(actions, startingOver)
    }) { SpiritRecoveryContent(ui, actions) }
    // Composed after SpiritScreen, so the overlay covers the whole screen.
    if (ui.confirmingAgain) {
        SpiritConfirmOverlay(
            title = "Set up Spirit Mode again?",
            message = "Earlier Spirit Mode messages and unopened protected media on this phone will be lost for good. Your Spirit contacts must agree to Spirit Mode again.",
            confirmLabel = "Set up again",
            onConfirm = actions.onConfirmAgain,
            onDismiss = actions.onDismissAgain,
            destructive = true
        )
    }
}

@Composable
fun SpiritRequestCard(modifier: Modifier = Modifier, name: String, onClick: () -> Unit, busy: Boolean) =
    SpiritCard(modifier = modifier.padding(horizontal = 16.dp, vertical = 8.dp)) { SpiritRequestCardContent(busy, name, onClick) }

@Composable
fun SpiritRequestReceivedScreen(ui: SpiritReceivedUi, actions: SpiritReceivedActions, modifier: Modifier = Modifier) = SpiritScreen(
    modifier = modifier,
    topBar = {
        SpiritRequestReceivedTopBar(actions)
    }) {
    SpiritRequestReceivedContent(ui, actions)
}

@Composable
fun SpiritRequestScreen(ui: SpiritRequestUi, actions: SpiritRequestActions, modifier: Modifier = Modifier) = SpiritScreen(
    modifier = modifier,
    topBar = {
        SpiritRequestTopBar(actions)
    }) {
    SpiritRequestContent(ui, actions)
}

@Composable
fun SpiritSetUpScreen(ui: SpiritSetUpUi, actions: SpiritSetUpActions, modifier: Modifier = Modifier) = SpiritScreen(
    modifier = modifier,
    topBar = {
        SpiritSetUpTopBar(actions)
    }) {
    SpiritSetUpContent(ui, actions)
}

@Composable
fun StrikeDots(strikes: Int, strikeLimit: Int) = Row(
    modifier = Modifier.Companion.clearAndSetSemantics {
        contentDescription = "Attempts: $strikes of $strikeLimit"
    },
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Companion.Top
) {
    for (index in 0 until strikeLimit) {
        Box(
            modifier = Modifier.Companion
                .size(10.dp)
                .clip(CircleShape)
                .background(if (index < strikes) SpiritColors.viewerAlert else SpiritColors.viewerSurface)
                .border(1.dp, SpiritColors.viewerTextMuted, CircleShape),
        )
    }
}

@Composable
fun SummaryRow(icon: List<String>, text: String, onClick: () -> Unit) = Row(
    modifier = Modifier.Companion
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 16.dp),
    verticalAlignment = Alignment.Companion.CenterVertically
) {
    SpiritIcon(icon, size = 20.dp, tint = SpiritColors.iconMuted)
    Spacer(Modifier.width(12.dp))
    BasicText(text,
        modifier = Modifier.Companion.weight(1.0f),
        style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary).copy(color = SpiritColors.textPrimary)
    )
    SpiritIcon(SpiritIconPaths.ChevronRight, size = 20.dp, tint = SpiritColors.textTertiary)
}
