/*
 * The one-off slots the Spirit Mode screens in SpiritChatPartsKt call: each top bar names its page
 * and goes back through the actions, each content shows what its ui state holds and hands every
 * tap to the actions it is given.
 */
package app.spirit.ui.screens.spiritmode

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.components.SpiritSectionLabel
import app.spirit.ui.components.SpiritTextButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

@Composable
private fun Body(text: String) = BasicText(text, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))

@Composable
private fun Buttons(content: @Composable ColumnScope.() -> Unit) = Column(Modifier.fillMaxWidth().padding(16.dp), content = content)

@Composable
private fun ErrorNotice(error: String?) { if (error != null) SpiritNotice(error, Modifier.padding(horizontal = 16.dp), SpiritNoticeTone.Danger) }

@Composable
private fun PinStep(title: String, pin: String, error: String?, onPinChange: (String) -> Unit, onConfirm: () -> Unit) {
    Hero(SpiritIconPaths.Lock, title, "Use the Spirit PIN of at least 6 digits.")
    SpiritTextField(pin, onPinChange, "Spirit PIN", modifier = Modifier.padding(horizontal = 16.dp), visualTransformation = PasswordVisualTransformation(), error = error)
    Buttons { SpiritPrimaryButton("Confirm", onConfirm, enabled = pin.length >= 6) }
}

@Composable
private fun PasswordStep(title: String, password: String, error: String?, busy: Boolean, onPasswordChange: (String) -> Unit, onConfirm: () -> Unit) {
    Hero(SpiritIconPaths.Lock, title, "Your backup password keeps your Spirit Mode keys recoverable.")
    SpiritTextField(password, onPasswordChange, "Backup password", modifier = Modifier.padding(horizontal = 16.dp), visualTransformation = PasswordVisualTransformation(), error = error)
    Buttons { SpiritPrimaryButton("Continue", onConfirm, enabled = password.isNotEmpty(), loading = busy) }
}

@Composable
fun ChatPrivacyTopBar(actions: ChatPrivacyActions, ui: ChatPrivacyUi) = SpiritTopBar("Chat privacy", onBack = actions.onBack)

@Composable
fun ChatPrivacyContent(ui: ChatPrivacyUi, actions: ChatPrivacyActions) {
    Body("Privacy for ${ui.username}")
    if (ui.chatLockAvailable) LayerRow(SpiritIconPaths.Lock, "Chat lock", null, ui.chatLockStatus, actions.onChatLock)
    LayerRow(SpiritIconPaths.ShieldCheck, "Spirit Mode", "Verified, protected reading", ui.spiritStatus, actions.onSpiritMode, ui.spiritStatus != "Off")
    LayerRow(SpiritIconPaths.EyeOff, "Privacy mode", null, ui.privacyModeStatus, actions.onPrivacyMode)
    LayerRow(SpiritIconPaths.Image, "Protected media", null, ui.protectedStatus, actions.onProtectedMedia)
}

@Composable
fun ProtectedMediaSettingsTopBar(onBack: () -> Unit) = SpiritTopBar("Protected media", onBack = onBack)

@Composable
fun ProtectedMediaSettingsContent(ui: ProtectedMediaSettingsUi, onChange: (Any) -> Unit) {
    SpiritToggle(ui.protectByDefault, { onChange(it) }, "Protect media by default", Modifier.padding(16.dp))
    HelpBlock("Defaults", listOf("1 viewer", "10 sec", "View once").joinToString(" · "))
}

@Composable
fun ProtectedDownloadCard(ui: ProtectedSendV2Ui, actions: ProtectedSendActions) {
    // Turning download on asks first (the sheet's overlay); turning it off needs no question.
    SpiritToggle(ui.download, { on -> actions.onChange(if (on) ui.copy(confirmingDownload = true) else ui.copy(download = false)) }, "Allow download")
    BasicText("Downloaded media leaves Spirit's protection.", style = style(SpiritTypeScale.caption, SpiritColors.textTertiary))
}

@Composable
fun ProtectedSendV2Content(ui: ProtectedSendV2Ui, actions: ProtectedSendActions) {
    SpiritToggle(ui.protected, { actions.onChange(ui.copy(protected = it)) }, if (ui.video) "Protect this video" else "Protect this photo")
    if (ui.recipientWarning != null) SpiritNotice(ui.recipientWarning, tone = SpiritNoticeTone.Caution)
    if (ui.protected) {
        val viewers = ProtectedSendV2Ui.VIEWER_CHOICES.firstOrNull { it.first == ui.viewers }?.second ?: "${ui.viewers}"
        val views = ProtectedSendV2Ui.VIEW_CHOICES.firstOrNull { it.first == ui.views }?.second ?: "${ui.views}"
        val line = if (ui.video) "$viewers · $views" else "$viewers · ${ui.seconds} sec · $views"
        SummaryRow(SpiritIconPaths.Settings, line) { actions.onChange(ui.copy(optionsOpen = true)) }
    }
    if (ui.cutTo30) Body("The video will be cut to 30 seconds.")
    Spacer(Modifier.height(12.dp))
    SpiritPrimaryButton("Send", actions.onSend, loading = ui.sending)
}

@Composable
fun SpiritCameraIntroContent(busy: Boolean, onContinue: () -> Unit, onCancel: () -> Unit) {
    Hero(SpiritIconPaths.ScanFace, "Keep your face visible", "Spirit uses the front camera while you read, to react to people and devices it can see.")
    Buttons {
        SpiritPrimaryButton("Continue", onContinue, loading = busy)
        SpiritTextButton("Cancel", onCancel, Modifier.align(Alignment.CenterHorizontally))
    }
}

@Composable
fun SpiritLockedChatCard(ui: SpiritChatUi, onDismiss: () -> Unit, onUnlock: () -> Unit) {
    ShieldBadge(if (ui.relocked) SpiritIconPaths.Lock else SpiritIconPaths.ShieldCheck)
    BasicText("Spirit Mode chat", style = style(SpiritTypeScale.title, SpiritColors.textPrimary))
    BasicText(ui.message ?: if (ui.recoveryNeeded) "Recover Spirit Mode to read this chat." else "Verify it's you to read this chat.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
    Spacer(Modifier.height(12.dp))
    SpiritPrimaryButton(if (ui.recoveryNeeded) "Recover" else "Unlock", onUnlock, loading = ui.verifying)
    SpiritTextButton("Not now", onDismiss)
}

@Composable
fun SpiritModeSettingsTopBar(actions: SpiritModeSettingsActions) = SpiritTopBar("Spirit Mode", onBack = actions.onBack)

@Composable
fun SpiritModeSettingsContent(ui: SpiritModeSettingsUi, actions: SpiritModeSettingsActions) {
    if (ui.note != null) SpiritNotice(ui.note, Modifier.padding(horizontal = 16.dp))
    if (!ui.setUp) {
        Hero(SpiritIconPaths.ShieldCheck, "Set up Spirit Mode", "Verified, protected chats with the contacts you choose.")
        Buttons { SpiritPrimaryButton("Set up Spirit Mode", actions.onSetUp) }
        return
    }
    if (ui.recoveryNeeded) Buttons { SpiritNotice("Spirit Mode needs recovering on this phone.", tone = SpiritNoticeTone.Caution); SpiritPrimaryButton("Recover Spirit Mode", actions.onRecover) }
    SpiritSectionLabel("Use Spirit Mode with")
    ScopeRow("Nobody", "Spirit Mode stays off.", ui.scope == SpiritScope.Off) { actions.onScope(SpiritScope.Off) }
    ScopeRow("Selected contacts", "Only the chats you pick.", ui.scope == SpiritScope.Selected) { actions.onScope(SpiritScope.Selected) }
    if (ui.allAvailable) ScopeRow("All contacts", "Every chat that agrees.", ui.scope == SpiritScope.All) { actions.onScope(SpiritScope.All) }
    if (ui.scope == SpiritScope.Selected) LayerRow(SpiritIconPaths.Contacts, "Choose contacts", null, "", actions.onChooseContacts)
}

@Composable
fun ChatPrivacyCardContent(onChatSettings: () -> Unit, ui: SpiritPrivacyCardsUi, onChatMore: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShieldBadge()
        Spacer(Modifier.width(12.dp))
        BasicText("Chat privacy", style = style(SpiritTypeScale.bodyMedium, SpiritColors.textPrimary))
    }
    SummaryRow(SpiritIconPaths.ShieldCheck, "Spirit Mode: ${ui.spiritStatus}", onChatSettings)
    if (ui.recoveryNeeded) Body("Spirit Mode needs recovering on this phone.")
    SummaryRow(SpiritIconPaths.Lock, "More chat privacy", onChatMore)
}

@Composable
fun MediaPrivacyCardContent(onMediaSettings: () -> Unit, ui: SpiritPrivacyCardsUi, onMediaChange: (Any) -> Unit) {
    SpiritToggle(ui.protectByDefault, { onMediaChange(ui.copy(protectByDefault = it)) }, "Protect media by default")
    SummaryRow(SpiritIconPaths.Image, ui.defaultsLine, onMediaSettings)
}

@Composable
fun SpiritRecoveryTopBar(actions: SpiritRecoveryActions, startingOver: Boolean) =
    SpiritTopBar(if (startingOver) "Set up Spirit Mode again" else "Recover Spirit Mode", onBack = actions.onBack)

@Composable
fun SpiritRecoveryContent(ui: SpiritRecoveryUi, actions: SpiritRecoveryActions) {
    when (ui.step) {
        SpiritRecoveryStep.Explain -> { Hero(SpiritIconPaths.ShieldCheck, "Recover Spirit Mode", "Use your Spirit PIN and backup password to bring Spirit Mode back to this phone."); Buttons { SpiritPrimaryButton("Recover", actions.onStart) } }
        SpiritRecoveryStep.NeedsBiometric -> { Hero(SpiritIconPaths.ScanFace, "Turn on screen lock", "Spirit Mode needs fingerprint or face unlock on this phone."); Buttons { SpiritPrimaryButton("Try again", actions.onStart) } }
        SpiritRecoveryStep.Pin, SpiritRecoveryStep.AgainPin -> PinStep("Enter your Spirit PIN", ui.pin, ui.error, actions.onPinChange, actions.onPinConfirm)
        SpiritRecoveryStep.BackupPassword, SpiritRecoveryStep.AgainPassword -> PasswordStep("Enter your backup password", ui.password, ui.error, ui.busy, actions.onPasswordChange, actions.onPasswordConfirm)
        SpiritRecoveryStep.Working -> { Hero(SpiritIconPaths.ShieldCheck, "Recovering…", "This takes a moment."); Buttons { SpiritPrimaryButton("Recovering", {}, loading = true) } }
        SpiritRecoveryStep.Done, SpiritRecoveryStep.AgainDone, SpiritRecoveryStep.NotNeeded -> {
            Hero(SpiritIconPaths.Check, if (ui.step == SpiritRecoveryStep.NotNeeded) "Nothing to recover" else "Spirit Mode is back", "Your Spirit Mode chats are ready on this phone.")
            Buttons { SpiritPrimaryButton("Done", actions.onDone) }
        }
        SpiritRecoveryStep.Lost -> {
            Hero(SpiritIconPaths.EyeOff, "Spirit Mode can't be recovered", "The keys for it are not on this phone or in your backup.")
            ErrorNotice(ui.error)
            Buttons { SpiritPrimaryButton("Set up again", actions.onSetUpAgain, destructive = true) }
        }
    }
}

@Composable
fun SpiritRequestCardContent(busy: Boolean, name: String, onClick: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShieldBadge()
        Spacer(Modifier.width(12.dp))
        BasicText("$name asked to use Spirit Mode in this chat.", Modifier.weight(1f), style = style(SpiritTypeScale.bodySmall, SpiritColors.textPrimary))
    }
    Spacer(Modifier.height(12.dp))
    SpiritPrimaryButton("Review", onClick, loading = busy)
}

@Composable
fun SpiritRequestReceivedTopBar(actions: SpiritReceivedActions) = SpiritTopBar("Spirit Mode request", onBack = actions.onBack)

@Composable
fun SpiritRequestReceivedContent(ui: SpiritReceivedUi, actions: SpiritReceivedActions) {
    if (ui.photo != null) Image(ui.photo, ui.username, Modifier.padding(16.dp).height(96.dp))
    Hero(SpiritIconPaths.ShieldCheck, if (ui.on) "${ui.username} asked to use Spirit Mode" else "${ui.username} asked to turn Spirit Mode off", "Both of you verify before reading, and either of you can ask to turn it off.")
    ErrorNotice(ui.error)
    Buttons {
        SpiritPrimaryButton("Accept", actions.onAccept, loading = ui.busy)
        Spacer(Modifier.height(8.dp))
        SpiritSecondaryButton("Decline", actions.onDecline, Modifier.fillMaxWidth(), enabled = !ui.busy)
    }
}

@Composable
fun SpiritRequestTopBar(actions: SpiritRequestActions) = SpiritTopBar("Spirit Mode", onBack = actions.onBack)

@Composable
fun SpiritRequestContent(ui: SpiritRequestUi, actions: SpiritRequestActions) {
    val (title, body) = when (ui.step) {
        SpiritRequestStep.Ask -> "Ask ${ui.username} to use Spirit Mode" to "You both verify before reading, and either of you can ask to turn it off."
        SpiritRequestStep.Waiting -> "Waiting for ${ui.username}" to "Spirit Mode turns on when they agree."
        SpiritRequestStep.On -> "Spirit Mode is on" to "Chats with ${ui.username} need verifying before they show."
        SpiritRequestStep.WaitingOff -> "Turning off" to "Waiting for ${ui.username} to agree."
        SpiritRequestStep.NeedsSetUp -> "Set up Spirit Mode first" to "It takes a PIN and your phone's screen lock."
        SpiritRequestStep.NeedsBackup -> "Back up first" to "Spirit Mode needs a backup so its keys can be recovered."
        SpiritRequestStep.ContactCannot -> "${ui.username} can't use Spirit Mode" to "Their app or phone doesn't support it yet."
        SpiritRequestStep.Paused -> "Spirit Mode is paused" to "It needs recovering on this phone."
    }
    Hero(SpiritIconPaths.ShieldCheck, title, body)
    ErrorNotice(ui.error)
    Buttons {
        when (ui.step) {
            SpiritRequestStep.Ask -> SpiritPrimaryButton("Ask", actions.onAsk, enabled = ui.canAsk, loading = ui.busy)
            SpiritRequestStep.Waiting -> SpiritSecondaryButton("Cancel request", actions.onCancel, Modifier.fillMaxWidth(), enabled = !ui.busy)
            SpiritRequestStep.On -> SpiritPrimaryButton("Turn off", actions.onTurnOff, loading = ui.busy, destructive = true)
            SpiritRequestStep.NeedsSetUp -> SpiritPrimaryButton("Set up Spirit Mode", actions.onSetUp)
            SpiritRequestStep.NeedsBackup -> SpiritPrimaryButton("Back up", actions.onBackUp)
            else -> {}
        }
    }
}

@Composable
fun SpiritSetUpTopBar(actions: SpiritSetUpActions) = SpiritTopBar("Set up Spirit Mode", onBack = actions.onBack)

@Composable
fun SpiritSetUpContent(ui: SpiritSetUpUi, actions: SpiritSetUpActions) {
    when (ui.step) {
        SpiritSetUpStep.Intro -> {
            Hero(SpiritIconPaths.ShieldCheck, "Spirit Mode", "Verified, protected chats with the contacts you choose.")
            CheckLine("You verify on your phone before reading")
            CheckLine("Both of you agree; either of you can ask to turn it off")
            Buttons { SpiritPrimaryButton("Set up", actions.onStart); SpiritTextButton("Not now", actions.onNotNow, Modifier.align(Alignment.CenterHorizontally)) }
        }
        SpiritSetUpStep.Checking -> { Hero(SpiritIconPaths.ScanFace, "Checking this phone…", "This takes a moment."); Buttons { SpiritPrimaryButton("Checking", {}, loading = true) } }
        SpiritSetUpStep.NeedsBackup -> { Hero(SpiritIconPaths.Lock, "Back up first", "Spirit Mode needs a backup so its keys can be recovered."); Buttons { SpiritPrimaryButton("Close", actions.onClose) } }
        SpiritSetUpStep.Unsupported -> { Hero(SpiritIconPaths.EyeOff, "This phone can't use Spirit Mode", "It needs a secure screen lock and a front camera."); Buttons { SpiritPrimaryButton("Close", actions.onClose) } }
        SpiritSetUpStep.NeedsBiometric -> { Hero(SpiritIconPaths.ScanFace, "Turn on screen lock", "Spirit Mode needs fingerprint or face unlock on this phone."); Buttons { SpiritPrimaryButton("Try again", actions.onStart) } }
        SpiritSetUpStep.NotNow -> { Hero(SpiritIconPaths.ShieldCheck, "Maybe later", "You can set up Spirit Mode from Settings at any time."); Buttons { SpiritPrimaryButton("Close", actions.onClose) } }
        SpiritSetUpStep.Pin -> PinStep("Choose a Spirit PIN", ui.pin, ui.error, actions.onPinChange) { actions.onPinConfirm(ui.pin) }
        SpiritSetUpStep.BackupPassword -> PasswordStep("Enter your backup password", ui.password, ui.error, ui.busy, actions.onPasswordChange) { actions.onPasswordConfirm(ui.password) }
        SpiritSetUpStep.Working -> { Hero(SpiritIconPaths.ShieldCheck, "Setting up…", "This takes a moment."); Buttons { SpiritPrimaryButton("Setting up", {}, loading = true) } }
        SpiritSetUpStep.Done -> { Hero(SpiritIconPaths.Check, "Spirit Mode is ready", "Ask a contact to use it in your chat."); Buttons { SpiritPrimaryButton("Done", actions.onDone) } }
    }
}
