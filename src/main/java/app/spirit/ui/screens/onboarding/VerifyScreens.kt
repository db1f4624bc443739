/*
 * Stateless Compose screens for onboarding, backup, PIN and unlock draw everything from an
 * immutable UI state object and report every user action through callbacks, so the caller owns all
 * state changes. Most screens follow one pattern: fields and secondary buttons are disabled while
 * `submitting` or `busy` is true, the primary button shows loading from the same flag, and general
 * errors go to `SpiritErrorSlot`. Screens that can show a modal PIN prompt or a confirm prompt
 * wrap the screen in a `Box`, so the prompt draws on top whenever its state field is non-null or
 * true. Local `remember` state is used only for view toggles: password visibility, the backup
 * confirmation switch and the slow-start hint. The helpers at the end (progress line, strength
 * meter, saved tick, test banner) hold no state and are shared by the screens above.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritAppPinOverlay
import app.spirit.ui.components.SpiritBreathingMark
import app.spirit.ui.components.SpiritButton
import app.spirit.ui.components.SpiritButtonVariant
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritErrorSlot
import app.spirit.ui.components.SpiritField
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.components.SpiritToggle
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.style

/**
 * Asks the user to retype their saved details and tick a switch before `onConfirm` can run, and
 * offers buttons to view the recovery key and fallback phrase again.
 */
@Composable
fun BackupCheckScreen(state: BackupCheckUiState, onTyped: (String) -> Unit, onConfirm: () -> Unit, onViewRecoveryKey: () -> Unit, onViewRecoveryPhrase: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // This switch value lives only in composition and never reaches the caller. It starts off each
    // time the screen enters composition, and its only effect is on whether Continue is enabled.
    var confirmed by remember { mutableStateOf(false) }
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Confirm backup", onBack = onBack) }) {
        Text("Type your zodiac and age to confirm you saved your backup details and know the account password.")
        SpiritNotice("If you forget the password or lose this phone, we can't recover your account.", tone = SpiritNoticeTone.Caution)
        SpiritCard {
            // Both view buttons are disabled while a confirmation is submitting, so the user
            // cannot leave for another screen while the request is in flight.
            OutlinedButton(onClick = onViewRecoveryKey, enabled = !state.checking, modifier = Modifier.fillMaxWidth()) { Text("View recovery key") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onViewRecoveryPhrase, enabled = !state.checking, modifier = Modifier.fillMaxWidth()) { Text("View fallback phrase") }
        }
        // Each keystroke goes to `onTyped`. The caller keeps it as `state.password`.
        SpiritField(label = "Confirm what you saved", value = state.password, onValueChange = onTyped, enabled = !state.checking, placeholder = "e.g. Libra, 30")
        Text("Confirm what you saved")
        SpiritErrorSlot(state.wait ?: if (state.result == false) "That isn't your backup password." else null)
        if (state.result == true) SpiritNotice("That's your backup password. We'll ask again in a while.", tone = SpiritNoticeTone.Positive)
        SpiritCard {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                Switch(checked = confirmed, onCheckedChange = { confirmed = it })
                val cs = MaterialTheme.colorScheme
                Text("I confirm I stored my recovery key and fallback phrase somewhere I can find again, and that I know the account password.", color = cs.onSurface, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 8.dp))
            }
            // Continue needs both the local switch and a typed answer. For example, a typed answer
            // with the switch still off leaves the button disabled.
            SpiritButton("Continue", onClick = onConfirm, loading = state.checking, enabled = confirmed && state.password.isNotEmpty() && !state.checking)
        }
    }
}

/**
 * Collects a backup password twice (after the current one when `askCurrent` is set) and a
 * saved-it switch. Over the form it can show an app-PIN prompt (when `state.pin` is non-null) and
 * a skip confirmation (when `confirmingSkip` is true).
 */
@Composable
fun BackupPasswordScreen(
    state: BackupPasswordUiState,
    onCurrentChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onForgotClick: () -> Unit,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    onConfirmChange: (String) -> Unit,
    onSavedChange: (Boolean) -> Unit,
    onDoneClick: () -> Unit,
    onRetry: () -> Unit,
    onWaitChange: (String) -> Unit,
    onClose: () -> Unit,
) {
    // One flag controls both password fields, so showing or hiding always applies to the pair
    // together.
    var showPassword by remember { mutableStateOf(false) }
    // The `Box` lets the PIN and skip overlays declared after the screen draw on top of it.
    Box(modifier = modifier) {
        SpiritScreen(topBar = { SpiritTopBar(title = state.title ?: "Choose a backup password", onBack = onBack) }) {
            // While the password is hidden, a new `PasswordVisualTransformation` is built on each
            // recomposition. It masks each character and leaves the stored text unchanged.
            val transformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
            if (state.askCurrent) {
                SpiritField(label = "Current backup password", value = state.current, onValueChange = onCurrentChange, enabled = !state.submitting, visualTransformation = transformation)
                SpiritButton("Forgot password?", onClick = onForgotClick, variant = SpiritButtonVariant.Tertiary, enabled = !state.submitting)
            }
            SpiritField(label = "Backup password", value = state.password, onValueChange = onPasswordChange, enabled = !state.submitting, visualTransformation = transformation)
            // The meter only displays `state.strength`. Scoring the password is the caller's job.
            StrengthMeter(state.strength)
            SpiritField(label = "Type it again", value = state.confirm, onValueChange = onConfirmChange, enabled = !state.submitting, visualTransformation = transformation)
            SpiritButton(if (showPassword) "Hide password" else "Show password", onClick = { showPassword = !showPassword }, variant = SpiritButtonVariant.Tertiary)
            // The third argument is `!state.submitting`, so the switch is locked and the tick tinted
            // `successInk` while a save is running.
            SavedTick(state.saved, onSavedChange, !state.submitting)
            SpiritErrorSlot(state.error)
            // Enabled once the saved switch is on and no save is running. The match between the
            // two passwords is not checked here.
            SpiritButton("Save backup password", onClick = onContinue, loading = state.submitting, enabled = state.saved && !state.submitting)
            SpiritButton("Skip backup", onClick = onSkip, variant = SpiritButtonVariant.Secondary, enabled = !state.submitting)
        }
        // Copying the value into a local `val` lets the null check smart-cast it to `String` for
        // the overlay call.
        val pin = state.pin
        if (pin != null) {
            // The PIN prompt covers the form whenever `state.pin` is non-null, including while it
            // is still an empty string. The caller opens the prompt by setting `pin` and closes it
            // by clearing it back to null.
            SpiritAppPinOverlay(
                title = "Enter your app PIN",
                body = "Spirit Mode's recovery copy on this phone is moved to the new backup password.",
                pin = pin,
                onPinChange = onWaitChange,
                onConfirm = onRetry,
                onDismiss = onClose,
                error = state.pinError,
                busy = state.submitting,
            )
        }
        // Both buttons of the skip prompt only call back. The caller must set `confirmingSkip`
        // back to false, or the prompt stays on screen.
        if (state.confirmingSkip) {
            SpiritConfirmOverlay(
                "Skip backup?",
                "Without a backup you can't sign in on a new phone. If this phone is lost, reset or erased, your account and contacts are gone for good. You can turn backup on later in Profile.",
                "Skip backup",
                onDoneClick,
                onCancel,
                destructive = true,
            )
        }
    }
}

/**
 * Code-entry step: shows where the code was sent, takes the code, and offers a resend button with
 * a countdown.
 */
@Composable
fun CodeScreen(state: CodeUiState, onCodeChange: (String) -> Unit, onContinue: () -> Unit, onResend: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Enter the 6-digit code", onBack = onBack) }) {
        val sender = state.whatsappSender
        SpiritNotice(if (state.method != VerifyMethod.WhatsApp) "We sent a 6-digit code by text message." else if (sender != null) "We sent a 6-digit code on WhatsApp from \"$sender\"." else "We sent a 6-digit code on WhatsApp.")
        // The keyboard's Done key calls the same `onContinue` as the button, but without the
        // button's `!state.needsNewCode` check.
        SpiritField(label = "Verification code", value = state.code, onValueChange = onCodeChange, enabled = !state.checking, keyboardType = androidx.compose.ui.text.input.KeyboardType.Number, imeAction = androidx.compose.ui.text.input.ImeAction.Done, onImeAction = onContinue)
        Spacer(Modifier.height(12.dp))
        SpiritErrorSlot(state.error)
        SpiritActionBar {
            // Continue stays enabled even when the code field is empty. Only a spent code
            // disables it, so checking the code is left to the caller.
            SpiritButton(text = "Continue", onClick = onContinue, loading = state.checking, enabled = !state.needsNewCode)
            // The resend button is locked while Continue is checking.
            SpiritButton(text = "Resend code", onClick = onResend, enabled = !state.checking, variant = SpiritButtonVariant.Secondary)
        }
    }
}

/**
 * Terminal screen with no actions, shown when the app's configuration is missing.
 */
@Composable
fun ConfigErrorScreen(modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier) {
        Text("Spirit can't start because its configuration is missing. Install an official build and try again.")
    }
}

/**
 * Username step: a format error is shown both as the field's error and as a spoken state
 * description.
 */
@Composable
fun CreateUsernameScreen(state: CreateUsernameUiState, onInput: (String) -> Unit, onNext: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Choose a username", onBack = onBack) }) {
        Text("Required. Without a username you can't be found for chat.")
        SpiritField(
            label = "Username",
            value = state.input,
            onValueChange = onInput,
            modifier = Modifier.semantics { stateDescription = if (state.formatError != null) "Not a valid username" else "" },
            error = state.formatError,
            imeAction = androidx.compose.ui.text.input.ImeAction.Done,
            onImeAction = onNext,
        )
        SpiritErrorSlot(state.submitError)
        // Needs a typed name with no format error. Done on the keyboard calls the same `onNext`
        // without this check.
        SpiritButton("Create account", onClick = onNext, enabled = state.input.isNotEmpty() && state.formatError == null)
    }
}

/**
 * Nearby opt-in step. Continue locks while the chosen username is taken.
 */
@Composable
fun DiscoverabilityScreen(state: DiscoverabilityUiState, onSetNearby: (Boolean) -> Unit, onNext: () -> Unit, onBack: () -> Unit, onClose: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Find people nearby", onBack = onBack) }) {
        Text("Let compatible people near you find your profile during live sessions.")
        SpiritCard {
            // The state description sits on the whole row, so screen readers announce on or off
            // together with the label and the blocked reason.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().semantics { stateDescription = if (state.discoverable) "Nearby is ON" else "Nearby is OFF" }.padding(8.dp)) {
                // The switch only reports the value the user wants through `onSetNearby`. Its
                // position changes only when the caller updates `discoverable`.
                Switch(checked = state.discoverable, onCheckedChange = onSetNearby)
                Column(modifier = Modifier.padding(start = 8.dp)) {
                    val cs = MaterialTheme.colorScheme
                    Text("Nearby is ${if (state.discoverable) "on" else "off"}", color = cs.onSurface)
                    // The reason line appears only when the chosen username is taken.
                    if (state.usernameTaken) Text("That username is already taken.", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            SpiritButton(if (state.continueOnly) "Continue" else "Create account", onClick = onNext, enabled = !state.usernameTaken)
            SpiritButton("Close", onClick = onClose, variant = SpiritButtonVariant.Secondary)
        }
        Text("Your account stays findable at distance 100 m by default. You can change this anytime in Profile.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        SpiritErrorSlot(state.error)
    }
}

/**
 * Invite step: one field, with both the Done key and Continue calling `onAccept`.
 */
@Composable
fun InviteTicketScreen(state: InviteUiState, onInviteChange: (String) -> Unit, onAccept: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Enter your invite ticket", onBack = onBack) }) {
        SpiritField(label = "Invite ticket", value = state.text, onValueChange = onInviteChange, imeAction = androidx.compose.ui.text.input.ImeAction.Done, onImeAction = onAccept)
        SpiritErrorSlot(state.error)
        SpiritButton("Continue", onClick = onAccept, enabled = state.text.isNotBlank())
    }
}

/**
 * Single Start button, with an app-PIN prompt drawn over it while `state.pin` is non-null. The top
 * bar's back arrow calls `onComplete`.
 */
@Composable
fun NewBackupScreen(state: NewBackupUiState, onStart: () -> Unit, onPinChange: (String) -> Unit, onPinConfirm: () -> Unit, onPinDismiss: () -> Unit, onDone: () -> Unit, onComplete: () -> Unit, modifier: Modifier = Modifier, onBack: () -> Unit) {
    Box(modifier = modifier) {
        SpiritScreen(topBar = { SpiritTopBar(title = "Start a new backup", onBack = onComplete) }) {
            // The flow's explanation, or its done texts once the new backup is on (Done leaves).
            with(SecurityScreensLambda9(state, onDone, onDone, onStart, onBack)) { Content() }
        }
        val pin = state.pin
        if (pin != null) {
            // Same overlay pattern as the backup password screen, except that `busy` comes from
            // `state.busy`.
            SpiritAppPinOverlay(
                title = "Enter your app PIN",
                body = "Enter your app PIN to start a new backup.",
                pin = pin,
                onPinChange = onPinChange,
                onConfirm = onPinConfirm,
                onDismiss = onPinDismiss,
                error = state.pinError,
                busy = state.busy,
            )
        }
    }
}

/**
 * Startup placeholder that adds a slow-phone hint if it stays on screen for a while.
 */
@Composable
fun OpeningScreen(modifier: Modifier = Modifier) {
    var showSlow by remember { mutableStateOf(false) }
    // Keyed on `Unit`, so the timer starts once when the screen enters composition and is
    // cancelled if the screen leaves first. After 4,000 ms `showSlow` becomes true and the
    // progress line shows its extra hint.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(4_000L)
        showSlow = true
    }
    SpiritScreen(modifier = modifier) {
        SpiritProgressLine("Opening Spirit…", slow = showSlow)
    }
}

/**
 * Phone number step. Both the Done key and the button call `onSendCode`; only the button checks
 * `canSend`.
 */
@Composable
fun PhoneNumberScreen(state: PhoneNumberUiState, onPhoneChange: (String) -> Unit, onSendCode: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Add your phone number", onBack = onBack) }) {
        SpiritField(label = "Phone number", value = state.phone, onValueChange = onPhoneChange, enabled = !state.sending, keyboardType = androidx.compose.ui.text.input.KeyboardType.Phone, imeAction = androidx.compose.ui.text.input.ImeAction.Done, onImeAction = onSendCode)
        SpiritErrorSlot(state.error)
        SpiritButton("Send verification code", onClick = onSendCode, loading = state.sending, enabled = state.canSend)
    }
}

/**
 * One screen serves three PIN stages, using `stage` and `purpose` from state to choose its texts
 * and extra button.
 */
@Composable
fun PinSetupScreen(state: PinSetupUiState, onPinChange: (String) -> Unit, onConfirm: () -> Unit, onConfirmChange: (Boolean) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val purpose = state.purpose
    // stage: 0 = current PIN, 1 = choose, 2 = confirm
    val stage = state.stage
    // Stages 0 and 2 ignore `purpose`. At stage 1, `Migration` gives "Add an app PIN" and every
    // other purpose gives "Choose an app PIN".
    val title = when {
        stage == 0 -> "Enter your current PIN"
        stage == 2 -> "Type your PIN again"
        purpose == PinPurpose.Migration -> "Add an app PIN"
        else -> "Choose an app PIN"
    }
    // Stages 0 and 1 always show "Continue". From stage 2 on, the label names the final action,
    // for example "Restore account" for `Restore` and "Save PIN" for `Migration`.
    val continueLabel = when {
        stage < 2 -> "Continue"
        purpose == PinPurpose.NewAccount -> "Create account"
        purpose == PinPurpose.Restore -> "Restore account"
        else -> "Save PIN"
    }
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = title, onBack = onBack) }) {
        // `onSaveChange` is null, so `PinFormLayout` receives no handler for `saveSelected` from
        // this screen.
        PinFormLayout(
            title = title,
            continueLabel = continueLabel,
            pin = state.pin,
            onPinChange = onPinChange,
            onContinue = onConfirm,
            saveSelected = state.wipeAfterTen,
            onSaveChange = null,
            error = state.error,
            busy = state.submitting,
            customContent = {
                if (stage == 1 && purpose != PinPurpose.Change) {
                    // At stage 1 (not for a PIN change) `onConfirmChange` takes the erase-after-10
                    // switch, as the compiled form draws it (PhotoCameraLambda5 form 3).
                    SpiritToggle(state.wipeAfterTen, onConfirmChange, "Erase after 10 wrong PINs", enabled = !state.submitting)
                }
            },
        )
    }
}

/**
 * Lock screen: the compiled unlock form (SecurityScreensLambda26). While `waitText` is set, the
 * field is disabled and the unlock button is replaced by the wait notice; the fingerprint or face
 * link shows while `biometricAction` is set.
 */
@Composable
fun PinUnlockScreen(state: PinUnlockUiState, onPinChange: (String) -> Unit, onUnlock: () -> Unit, modifier: Modifier = Modifier, onExpiredSignIn: () -> Unit, onBiometricAction: () -> Unit) {
    SpiritScreen(modifier = modifier) {
        with(SecurityScreensLambda26(state, onUnlock, onPinChange, onBiometricAction)) { Content() }
    }
}

/**
 * Restore wait screen. Unlike `OpeningScreen`, the slow hint is driven by `state.slow` from the
 * caller rather than by a local timer.
 */
@Composable
fun RestoreProgressScreen(state: RestoreProgressUiState, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier) {
        SpiritProgressLine(state.progress, slow = state.slow)
    }
}

/**
 * A card holding a switch bound to `announce` and a check icon. `enabled` unlocks the switch and
 * chooses `bluePrimary` over `successInk` as the icon tint.
 */
@Composable
fun SavedTick(announce: Boolean, onToggle: (Boolean) -> Unit, enabled: Boolean) {
    SpiritCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = announce, onCheckedChange = onToggle, enabled = enabled)
            Icon(Icons.Rounded.CheckCircle, contentDescription = "Saved", tint = if (enabled) SpiritColors.bluePrimary else SpiritColors.successInk)
        }
    }
}

/**
 * Shown when the phone has no screen lock: the compiled prompt (OnboardingScreensLambda9, id 0), whose
 * "Open security settings" only calls `onOpenSettings`; this screen does not check the lock itself.
 */
@Composable
fun ScreenLockRequiredScreen(onOpenSettings: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier) { OnboardingScreensLambda9(onOpenSettings, 0)(this, currentComposer, 0) }
}

/**
 * Terminal screen with no actions, shown for secure storage errors.
 */
@Composable
fun SecureStorageErrorScreen(modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier) {
        Text("Your data stays safe on this phone. Start Spirit again; if it does not open, restart the phone and start Spirit again.")
    }
}

/**
 * Breathing mark plus a label, with an optional "can take a minute" line below.
 */
@Composable
fun SpiritProgressLine(active: String, slow: Boolean, modifier: Modifier = Modifier) {
    // The polite live region lets screen readers announce label changes and the hint appearing
    // without interrupting current speech.
    Column(modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SpiritBreathingMark()
            Spacer(Modifier.width(12.dp))
            SpiritNotice(active)
        }
        // The hint is added only when `slow` is true, so the caller decides when a wait counts as
        // slow.
        if (slow) {
            Spacer(Modifier.height(8.dp))
            BasicText("This can take a minute or more on some phones.", style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
        }
    }
}

/**
 * Three-segment strength bar with a text label. It draws `strength.bars` and `strength.label`
 * without scoring anything itself.
 */
@Composable
fun StrengthMeter(strength: PasswordStrength) {
    val color = SpiritColors.bluePrimary
    val muted = SpiritColors.borderStrong
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).semantics { stateDescription = "Password strength: ${strength.label}" },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The first `strength.bars` segments are filled. For example, 2 fills two segments and
            // leaves the third muted; values of 3 or more fill all three, and 0 or less fill none.
            repeat(3) { index ->
                Box(modifier = Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(999.dp)).background(if (index < strength.bars) color else muted))
            }
        }
        Spacer(Modifier.width(12.dp))
        BasicText(strength.label, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))
    }
}

/**
 * Centered caution notice shown in test builds.
 */
@Composable
fun TestBuildBanner(modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth().padding(top = 4.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
        SpiritNotice(tone = SpiritNoticeTone.Caution, message = "Test build · not for real users")
    }
}

/**
 * Method choice with no continue button of its own. Each row reports its choice through
 * `onMethodChange`, and the caller moves on.
 */
@Composable
fun VerifyChoiceScreen(state: VerifyChoiceUiState, onMethodChange: (VerifyMethod) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Verify you're you", onBack = onBack) }) {
        SpiritNotice("Allow identity lookup checks for scanning, contacts, and lost-phone recovery.")
        SpiritCard {
            // Only the methods this build offers are listed; none is picked until the user taps.
            if (state.whatsapp) SpiritSelectableRow("WhatsApp", false, { onMethodChange(VerifyMethod.WhatsApp) })
            if (state.sms) SpiritSelectableRow("Phone number", false, { onMethodChange(VerifyMethod.Sms) })
            if (state.invite) SpiritSelectableRow("Invite ticket", false, { onMethodChange(VerifyMethod.Invite) })
        }
    }
}
