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
            OutlinedButton(onClick = onViewRecoveryKey, enabled = !state.submitting, modifier = Modifier.fillMaxWidth()) { Text("View recovery key") }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(onClick = onViewRecoveryPhrase, enabled = !state.submitting, modifier = Modifier.fillMaxWidth()) { Text("View fallback phrase") }
        }
        // Each keystroke goes to `onTyped`. The caller keeps `state.typed` and decides from it
        // whether `canConfirm` is true.
        SpiritField(label = "Confirm what you saved", value = state.typed, onValueChange = onTyped, enabled = !state.submitting, placeholder = "e.g. Libra, 30")
        Text("Confirm what you saved")
        SpiritErrorSlot(state.error)
        SpiritCard {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
                Switch(checked = confirmed, onCheckedChange = { confirmed = it })
                val cs = MaterialTheme.colorScheme
                Text("I confirm I stored my recovery key and fallback phrase somewhere I can find again, and that I know the account password.", color = cs.onSurface, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(start = 8.dp))
            }
            // Continue needs both the local switch and the caller's `canConfirm`. For example, a
            // correct typed answer with the switch still off leaves the button disabled.
            SpiritButton("Continue", onClick = onConfirm, loading = state.submitting, enabled = confirmed && state.canConfirm)
        }
    }
}

/**
 * Collects a backup password twice, plus an optional hint and a saved-it switch. Over the form it
 * can show an app-PIN prompt (when `state.pin` is non-null) and a skip confirmation (when
 * `confirmingSkip` is true).
 */
@Composable
fun BackupPasswordScreen(
    state: BackupPasswordUiState,
    onPasswordChange: (String) -> Unit,
    onConfirmPasswordChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onSkip: () -> Unit,
    onSkipConfirm: () -> Unit,
    onSkipCancel: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onPasswordSavedChange: (Boolean) -> Unit = {},
    onPinChange: (String) -> Unit = {},
    onPinConfirm: () -> Unit = {},
    onPinDismiss: () -> Unit = {},
    onHintChange: (String) -> Unit,
    onGeneratePassword: (() -> Unit)? = null,
) {
    // One flag controls both password fields, so showing or hiding always applies to the pair
    // together.
    var showPassword by remember { mutableStateOf(false) }
    // The `Box` lets the PIN and skip overlays declared after the screen draw on top of it.
    Box(modifier = modifier) {
        SpiritScreen(topBar = { SpiritTopBar(title = "Choose a backup password", onBack = onBack) }) {
            // While the password is hidden, a new `PasswordVisualTransformation` is built on each
            // recomposition. It masks each character and leaves the stored text unchanged.
            val transformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation()
            SpiritField(label = "Backup password", value = state.password, onValueChange = onPasswordChange, enabled = !state.submitting, visualTransformation = transformation)
            // The meter only displays `state.strength`. Scoring the password is the caller's job.
            StrengthMeter(state.strength)
            SpiritField(label = "Type it again", value = state.confirmPassword, onValueChange = onConfirmPasswordChange, enabled = !state.submitting, visualTransformation = transformation)
            SpiritButton(if (showPassword) "Hide password" else "Show password", onClick = { showPassword = !showPassword }, variant = SpiritButtonVariant.Tertiary)
            SpiritField(label = "Password hint (optional)", value = state.hint, onValueChange = onHintChange, enabled = !state.submitting)
            // The third argument is `!state.submitting`, so the tick is tinted `bluePrimary` while
            // idle and `successText` while a save is running. The switch inside `SavedTick` has no
            // enabled parameter.
            SavedTick(state.passwordSaved, onPasswordSavedChange, !state.submitting)
            // The suggest button appears only when a generator callback is passed. With the
            // default null it is left out entirely rather than shown disabled.
            onGeneratePassword?.let { SpiritButton("Suggest a strong password", onClick = it, variant = SpiritButtonVariant.Tertiary) }
            SpiritErrorSlot(state.error)
            // Enabling depends only on the caller's `canSubmit`. The match between the two
            // passwords and the saved switch are not checked here.
            SpiritButton("Save backup password", onClick = onSubmit, loading = state.submitting, enabled = state.canSubmit)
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
                onPinChange = onPinChange,
                onConfirm = onPinConfirm,
                onDismiss = onPinDismiss,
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
                onSkipConfirm,
                onSkipCancel,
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
        SpiritNotice(state.sentNotice)
        // The keyboard's Done key calls the same `onContinue` as the button, but without the
        // button's `!state.resending` check.
        SpiritField(label = "Verification code", value = state.code, onValueChange = onCodeChange, enabled = !state.submitting, error = state.codeError, keyboardType = androidx.compose.ui.text.input.KeyboardType.Number, imeAction = androidx.compose.ui.text.input.ImeAction.Done, onImeAction = onContinue)
        Spacer(Modifier.height(12.dp))
        SpiritErrorSlot(state.error)
        SpiritActionBar {
            // Continue stays enabled even when the code field is empty. Only an in-flight resend
            // disables it, so checking the code is left to the caller.
            SpiritButton(text = "Continue", onClick = onContinue, loading = state.submitting, enabled = !state.resending)
            // When `resendCooldown` holds a number of seconds, the label shows it (30 gives
            // "Resend code (30s)") and the button is disabled. Null means no cooldown and restores
            // the plain label. The button is also locked while Continue is submitting.
            SpiritButton(text = state.resendCooldown?.let { "Resend code (${it}s)" } ?: "Resend code", onClick = onResend, loading = state.resending, enabled = !state.submitting && state.resendCooldown == null, variant = SpiritButtonVariant.Secondary)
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
 * Username step: the availability check result is shown both as visible helper text and as a
 * spoken state description.
 */
@Composable
fun CreateUsernameScreen(state: CreateUsernameUiState, onUsernameChange: (String) -> Unit, onCreate: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Choose a username", onBack = onBack) }) {
        Text("Required. Without a username you can't be found for chat.")
        SpiritField(
            label = "Username",
            value = state.username,
            onValueChange = onUsernameChange,
            modifier = Modifier.semantics { stateDescription = when (state.usernameCheck) {
                UsernameCheckState.Checking -> "Checking availability"
                UsernameCheckState.Available -> "Available"
                UsernameCheckState.Taken -> "Already taken"
                UsernameCheckState.Invalid -> "Not a valid username"
                UsernameCheckState.Idle, null -> ""
            } },
            enabled = !state.submitting,
            error = state.usernameError,
            supportingText = when (state.usernameCheck) {
                UsernameCheckState.Checking -> "Checking availability…"
                UsernameCheckState.Available -> "Available"
                else -> null
            },
            imeAction = androidx.compose.ui.text.input.ImeAction.Done,
            onImeAction = onCreate,
        )
        SpiritErrorSlot(state.error)
        // `canCreate` comes from the caller. Done on the keyboard calls the same `onCreate`
        // without this check.
        SpiritButton("Create account", onClick = onCreate, loading = state.submitting, enabled = state.canCreate)
    }
}

/**
 * Nearby opt-in step. The switch, Continue and skip all lock while a change is in progress
 * (`busy`).
 */
@Composable
fun DiscoverabilityScreen(state: DiscoverabilityUiState, onSetNearby: (Boolean) -> Unit, onContinue: () -> Unit, onSkip: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Find people nearby", onBack = onBack) }) {
        Text("Let compatible people near you find your profile during live sessions.")
        SpiritCard {
            // The state description sits on the whole row, so screen readers announce on or off
            // together with the label and the blocked reason.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().semantics { stateDescription = if (state.nearbyEnabled) "Nearby is ON" else "Nearby is OFF" }.padding(8.dp)) {
                // The switch only reports the value the user wants through `onSetNearby`. Its
                // position changes only when the caller updates `nearbyEnabled`.
                Switch(checked = state.nearbyEnabled, onCheckedChange = onSetNearby, enabled = !state.busy)
                Column(modifier = Modifier.padding(start = 8.dp)) {
                    val cs = MaterialTheme.colorScheme
                    Text("Nearby is ${if (state.nearbyEnabled) "on" else "off"}", color = cs.onSurface)
                    // The reason line appears only when `blockedReason` is non-null.
                    state.blockedReason?.let { Text(it, color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                }
            }
            SpiritButton("Continue", onClick = onContinue, loading = state.busy, enabled = !state.busy)
            // The skip label comes from state, so the caller picks its wording.
            SpiritButton(state.skipLabel, onClick = onSkip, variant = SpiritButtonVariant.Secondary, enabled = !state.busy)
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
        SpiritField(label = "Invite ticket", value = state.invite, onValueChange = onInviteChange, enabled = !state.submitting, error = state.inviteError, imeAction = androidx.compose.ui.text.input.ImeAction.Done, onImeAction = onAccept)
        SpiritErrorSlot(state.error)
        SpiritButton("Continue", onClick = onAccept, loading = state.submitting, enabled = state.canSubmit)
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
            // Start is not tied to `busy`. It stays enabled while the PIN prompt is open or
            // working.
            SpiritButton("Start backup", onClick = onStart)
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
        SpiritProgressLine("Opening Spirit…", attention = showSlow)
    }
}

/**
 * Phone number step. Both the Done key and the button call `onSendCode`; only the button checks
 * `canSend`.
 */
@Composable
fun PhoneNumberScreen(state: PhoneNumberUiState, onPhoneChange: (String) -> Unit, onSendCode: () -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier, topBar = { SpiritTopBar(title = "Add your phone number", onBack = onBack) }) {
        SpiritField(label = "Phone number", value = state.phone, onValueChange = onPhoneChange, enabled = !state.submitting, error = state.phoneError, keyboardType = androidx.compose.ui.text.input.KeyboardType.Phone, imeAction = androidx.compose.ui.text.input.ImeAction.Done, onImeAction = onSendCode)
        SpiritErrorSlot(state.error)
        SpiritButton("Send verification code", onClick = onSendCode, loading = state.submitting, enabled = state.canSend)
    }
}

/**
 * One screen serves three PIN stages, using `stage` and `purpose` from state to choose its texts
 * and extra button.
 */
@Composable
fun PinSetupScreen(state: PinSetupUiState, onPinChange: (String) -> Unit, onContinue: () -> Unit, onOpenExisting: (String) -> Unit, onBack: () -> Unit, modifier: Modifier = Modifier) {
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
            onContinue = onContinue,
            saveSelected = state.saveSelected,
            onSaveChange = null,
            error = state.error,
            busy = state.busy,
            customContent = {
                if (stage == 1) {
                    // This button appears only at stage 1. It passes `onOpenExisting` a wording
                    // that depends on `purpose`, and the caller decides what to do with it.
                    SpiritButton(
                        text = "I already have a PIN",
                        onClick = { onOpenExisting(if (purpose == PinPurpose.Migration) "I already have an app PIN" else "I already have a PIN") },
                        variant = SpiritButtonVariant.Tertiary,
                    )
                }
            },
        )
    }
}

/**
 * Lock screen. When `sessionExpired` is true, the field is disabled and the unlock button is
 * replaced by a sign-in button.
 */
@Composable
fun PinUnlockScreen(state: PinUnlockUiState, onPinChange: (String) -> Unit, onUnlock: () -> Unit, modifier: Modifier = Modifier, onExpiredSignIn: () -> Unit) {
    SpiritScreen(modifier = modifier) {
        Text("Unlock Spirit")
        // This text only states the five-attempt limit. Counting wrong PINs and clearing the
        // session happen outside this screen.
        Text("Enter your app PIN. After 5 wrong PINs, this app clears its local session and asks you to sign in again.")
        SpiritCard {
            // The field masks input with `PasswordVisualTransformation` and uses a
            // `NumberPassword` keyboard. It is disabled while checking a PIN or once the session
            // has expired.
            SpiritField(
                label = "App PIN",
                value = state.pin,
                onValueChange = onPinChange,
                enabled = !state.submitting && !state.sessionExpired,
                error = state.error,
                visualTransformation = PasswordVisualTransformation(),
                keyboardType = androidx.compose.ui.text.input.KeyboardType.NumberPassword,
                imeAction = androidx.compose.ui.text.input.ImeAction.Done,
                onImeAction = onUnlock,
            )
            // Only one of the two buttons is shown. After expiry the user can only start sign-in
            // again.
            if (state.sessionExpired) SpiritButton("Sign in again", onClick = onExpiredSignIn)
            else SpiritButton("Unlock", onClick = onUnlock, loading = state.submitting, enabled = state.canUnlock)
        }
    }
}

/**
 * Restore wait screen. Unlike `OpeningScreen`, the slow hint is driven by `state.slow` from the
 * caller rather than by a local timer.
 */
@Composable
fun RestoreProgressScreen(state: RestoreProgressUiState, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier) {
        SpiritProgressLine("We're decrypting your backup on this phone.", attention = state.slow)
    }
}

/**
 * A card holding a switch bound to `announce` and a check icon. `showAccentCheck` chooses
 * `bluePrimary` over `successText` as the icon tint.
 */
@Composable
fun SavedTick(announce: Boolean, onToggle: (Boolean) -> Unit, showAccentCheck: Boolean) {
    SpiritCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = announce, onCheckedChange = onToggle)
            Icon(Icons.Rounded.CheckCircle, contentDescription = "Saved", tint = if (showAccentCheck) SpiritColors.bluePrimary else SpiritColors.successText)
        }
    }
}

/**
 * Shown when the phone has no screen lock. Continue only calls `onRetry`; this screen does not
 * check the lock itself.
 */
@Composable
fun ScreenLockRequiredScreen(onRetry: () -> Unit, modifier: Modifier = Modifier) {
    SpiritScreen(modifier = modifier) {
        Text("Spirit needs a phone screen lock before it can keep your local app PIN session on this device.")
        SpiritNotice("Add a phone lock in Settings, then return here and continue.")
        SpiritButton("Continue", onClick = onRetry)
    }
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
fun SpiritProgressLine(label: String, attention: Boolean, modifier: Modifier = Modifier) {
    // The polite live region lets screen readers announce label changes and the hint appearing
    // without interrupting current speech.
    Column(modifier = modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SpiritBreathingMark()
            Spacer(Modifier.width(12.dp))
            SpiritNotice(label)
        }
        // The hint is added only when `attention` is true, so the caller decides when a wait
        // counts as slow.
        if (attention) {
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
        SpiritNotice(tone = SpiritNoticeTone.Caution, text = "Test build · not for real users")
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
            SpiritSelectableRow("Phone number", state.method == VerifyMethod.Phone, { onMethodChange(VerifyMethod.Phone) })
            SpiritSelectableRow("Invite ticket", state.method == VerifyMethod.Invite, { onMethodChange(VerifyMethod.Invite) })
        }
    }
}
