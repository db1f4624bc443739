/*
 * Turns parameterless UI actions into calls on screen view models, with one branch per action.
 * Each instance is a bound function reference: the inherited receiver is the view model, and
 * classId picks which branch invoke runs. Most branches read the model's current state and check
 * guards such as length, busy and still-required. They then mark the state busy or submitting
 * before launching a coroutine on the model's scope, so a second tap while work runs does nothing.
 */
package app.spirit.messenger.variant

import app.relay.crypto.Tickets
import app.spirit.messenger.data.CodeResult
import app.spirit.messenger.data.RegisterResult
import app.spirit.messenger.data.RegisterStep
import app.spirit.messenger.data.RestorePreparation
import app.spirit.messenger.data.UnlockResult
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.VerifyChannel
import app.spirit.messenger.data.requestCode
import app.spirit.messenger.data.SignupInvites
import app.spirit.messenger.data.registerProgressText
import app.spirit.messenger.ui.ChatLockSubmit
import app.spirit.messenger.ui.EnableBackupViewModel
import app.spirit.messenger.ui.ListingViewModelSuspendLambda
import app.spirit.messenger.ui.RestoreRoutes
import app.spirit.messenger.ui.MyQrLoad
import app.spirit.messenger.ui.PinChangeViewModel
import app.spirit.messenger.ui.ProfilePageViewModel
import app.spirit.messenger.ui.RedeemAgainPin
import app.spirit.messenger.ui.RestoreViewModel
import app.spirit.messenger.ui.ServicesHomeViewModel
import app.spirit.messenger.ui.ServicesHomeViewModelSync
import app.spirit.messenger.ui.SignUpViewModel
import app.spirit.messenger.ui.SpiritRecoveryPasswordConfirm
import app.spirit.messenger.ui.SpiritRecoveryViewModel
import app.spirit.messenger.ui.SpiritRequestCancel
import app.spirit.messenger.ui.SpiritRequestViewModel
import app.spirit.messenger.ui.SpiritSetUpPinConfirm
import app.spirit.messenger.ui.SpiritSetUpViewModel
import app.spirit.messenger.ui.UnlockViewModel
import app.spirit.messenger.ui.VerifyViewModel
import app.spirit.ui.screens.onboarding.BackupPasswordUiState
import app.spirit.ui.screens.onboarding.CodeUiState
import app.spirit.ui.screens.onboarding.VerifyMethod
import app.spirit.ui.screens.onboarding.InviteUiState
import app.spirit.ui.screens.onboarding.RestoreProgressUiState
import app.spirit.ui.screens.spiritmode.SpiritRecoveryStep
import app.spirit.ui.screens.spiritmode.SpiritRecoveryUi

import java.util.Base64

import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Bound zero-argument callable references used by the routes; classId selects the action.
class VariantRoutesAction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val classId: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags),
    Function0<Any?> {
    /**
     * Always returns Unit once the chosen branch finishes. The branch result is thrown away, so
     * callers can treat this as a plain callback.
     */
    override fun invoke(): Any? {
        // Any classId not listed from 0 to 28 falls to the else branch. Each branch casts the
        // receiver, so a receiver of the wrong type throws ClassCastException.
        when (classId.toInt()) {
            0 -> {
                val model = receiver as ServicesHomeViewModel
                model.scope.launch(block = ServicesHomeViewModelSync(model, null, 1))
            }
            // Closes the lost dialog without a still-required check, so it also works after
            // recovery is no longer needed.
            1 -> {
                (receiver as SpiritRecoveryViewModel).state.update { it.copy(confirmingAgain = false) }
            }
            // Order sets the priority. A non-null biometric status wins, then againConfirmed, then
            // the plain Pin step. For example, with no biometric status and againConfirmed true,
            // the result is AgainPassword.
            2 -> {
                val model = receiver as SpiritRecoveryViewModel
                if (model.stillRequired()) {
                    model.state.value = when {
                        model.biometricStatus() != null -> SpiritRecoveryUi(SpiritRecoveryStep.NeedsBiometric)
                        model.againConfirmed -> SpiritRecoveryUi(SpiritRecoveryStep.AgainPassword)
                        else -> SpiritRecoveryUi(SpiritRecoveryStep.Pin)
                    }
                }
            }
            // Submits the recovery PIN. It acts only on the Pin or AgainPin step, with at least 4
            // characters, not busy and still required. A three-digit "123" does nothing.
            3 -> {
                val model = receiver as SpiritRecoveryViewModel
                val state = model.state
                val value = state.value
                val step = value.step
                if ((step == SpiritRecoveryStep.Pin || step == SpiritRecoveryStep.AgainPin) &&
                    value.pin.length >= 4 && !value.busy && model.stillRequired()
                ) {
                    // On AgainPin the PIN goes with the stored againPassword. If that password was
                    // never confirmed or is null, the flow drops to the Lost step instead of
                    // submitting.
                    if (value.step == SpiritRecoveryStep.AgainPin) {
                        val current = state.value
                        val againPassword = model.againPassword
                        if (model.againConfirmed && againPassword != null) {
                            state.update { it.copy(error = null, busy = true) }
                            model.scope.launch(block = ChatLockSubmit(current, model, againPassword, null, 4))
                        } else {
                            // This replaces the whole state, so the typed PIN and any error are
                            // discarded.
                            state.value = SpiritRecoveryUi(SpiritRecoveryStep.Lost)
                        }
                    } else {
                        state.update { it.copy(error = null, busy = true) }
                        model.scope.launch(block = RedeemAgainPin(22, value, model, null, false))
                    }
                }
            }
            // Submits the password on the BackupPassword or AgainPassword step. BackupPassword
            // also needs pinTyped, and AgainPassword needs againConfirmed. An empty password, a
            // busy state or a recovery that is no longer required blocks it.
            4 -> {
                val model = receiver as SpiritRecoveryViewModel
                val state = model.state
                val value = state.value
                val step = value.step
                if ((step != SpiritRecoveryStep.BackupPassword || model.pinTyped) &&
                    (step != SpiritRecoveryStep.AgainPassword || model.againConfirmed) &&
                    (step == SpiritRecoveryStep.BackupPassword || step == SpiritRecoveryStep.AgainPassword) &&
                    value.password.isNotEmpty() && !value.busy && model.stillRequired()
                ) {
                    state.update { it.copy(error = null, busy = true) }
                    model.scope.launch(block = SpiritRecoveryPasswordConfirm(model, value, null))
                }
            }
            // Opens the lost dialog, but only while recovery is still required.
            5 -> {
                val model = receiver as SpiritRecoveryViewModel
                if (model.stillRequired()) {
                    model.state.update { it.copy(confirmingAgain = true) }
                }
            }
            6 -> {
                val model = receiver as SpiritRecoveryViewModel
                if (model.stillRequired()) {
                    // The flag is set before the step change, so later steps see the confirmed
                    // path. The PIN branch relies on it on AgainPin, and the password branch on
                    // AgainPassword.
                    model.againConfirmed = true
                    model.state.value = if (model.biometricStatus() != null) {
                        SpiritRecoveryUi(SpiritRecoveryStep.NeedsBiometric)
                    } else {
                        SpiritRecoveryUi(SpiritRecoveryStep.AgainPassword)
                    }
                }
            }
            // Starts set-up work once. The busy flag set here blocks repeat launches until the
            // coroutine clears it.
            7 -> {
                val model = receiver as SpiritSetUpViewModel
                val state = model.state
                if (!state.value.busy) {
                    state.update { it.copy(busy = true) }
                    model.scope.launch(block = MyQrLoad(model, null, 8))
                }
            }
            // Needs a PIN of at least 4 characters. The PIN is read before the busy update and
            // passed to the coroutine.
            8 -> {
                val model = receiver as SpiritSetUpViewModel
                val state = model.state
                val pin = state.value.pin
                if (pin.length >= 4 && !state.value.busy) {
                    state.update { it.copy(busy = true) }
                    model.scope.launch(block = SpiritSetUpPinConfirm(pin, model, null, 0))
                }
            }
            // Same guard pattern as the PIN branch, but for a non-empty password, with a different
            // final constructor argument.
            9 -> {
                val model = receiver as SpiritSetUpViewModel
                val state = model.state
                val password = state.value.password
                if (password.isNotEmpty() && !state.value.busy) {
                    state.update { it.copy(busy = true) }
                    model.scope.launch(block = SpiritSetUpPinConfirm(password, model, null, 1))
                }
            }
            // Ids 10, 11 and 12 all hand a SpiritRequestCancel block to the model's run. They
            // differ only in the final argument.
            10 -> {
                val model = receiver as SpiritRequestViewModel
                model.run(SpiritRequestCancel(model, null, 1))
            }
            11 -> {
                val model = receiver as SpiritRequestViewModel
                model.run(SpiritRequestCancel(model, null, 0))
            }
            12 -> {
                val model = receiver as SpiritRequestViewModel
                model.run(SpiritRequestCancel(model, null, 2))
            }
            // Ids 13 and 14 delegate straight to the models' own continue handlers with no checks
            // here.
            13 -> (receiver as PinChangeViewModel).onContinue()
            14 -> (receiver as EnableBackupViewModel).onContinue()
            // The skip dialog opens only when skipping is allowed and no submit is running.
            15 -> {
                val model = receiver as EnableBackupViewModel
                val state = model.state
                if (model.allowSkip && !state.value.submitting) {
                    state.update { it.copy(confirmingSkip = true) }
                }
            }
            16 -> {
                val model = receiver as EnableBackupViewModel
                val state = model.state
                if (model.allowSkip && !state.value.submitting) {
                    // Skipping replaces the state with a fresh one that cannot skip, then signals
                    // completion through done.
                    state.value = BackupPasswordUiState(fromProfile = true)
                    model.done.value = true
                }
            }
            17 -> {
                (receiver as EnableBackupViewModel).state.update { it.copy(confirmingSkip = false) }
            }
            // Requests an automatic prompt only when one is not already showing.
            18 -> {
                val model = receiver as UnlockViewModel
                if (!model.prompting) {
                    model.autoPrompt = true
                }
            }
            // Unlock needs at least 6 PIN characters, not busy and no active wait text. A
            // five-digit PIN is ignored.
            19 -> {
                val model = receiver as UnlockViewModel
                val state = model.state
                val value = state.value
                val pin = value.pin
                if (!value.busy && value.waitText == null && pin.length >= 6) {
                    // The characters are copied out before the PIN is cleared from state. The
                    // coroutine gets the digits while the UI state no longer holds them.
                    val chars = pin.toCharArray()
                    state.value = value.copy(pin = "", error = null, busy = true)
                    model.scope.launch {
                        val result = try { model.lock.unlock(chars) } finally { chars.fill('\u0000') }
                        model.state.update { it.copy(busy = false) }
                        when (result) {
                            is UnlockResult.Wait -> model.startWait(result.waitMs)
                            is UnlockResult.Wrong -> {
                                val left = result.attemptsLeft
                                model.state.update { it.copy(error = if (left != null) "Wrong PIN. $left tries left before Spirit erases this phone's data." else "Wrong PIN.") }
                                model.startWait(result.waitMs)
                            }
                            else -> Unit
                        }
                    }
                }
            }
            // Validation runs in order, username first. If both fields are empty, only the
            // username error is shown.
            20 -> {
                val model = receiver as RestoreViewModel
                val login = model.login
                val value = login.value
                val password = value.password
                if (!value.isSubmitting) {
                    if (value.username.isBlank()) {
                        login.update { it.copy(usernameError = "Enter your username.") }
                    } else if (password.isEmpty()) {
                        login.update { it.copy(passwordError = "Enter your backup password.") }
                    } else {
                        // As with unlock, the password is copied to a char array and blanked in
                        // the state before the restore coroutine starts. The coroutine still gets
                        // the pre-clear value snapshot.
                        val chars = password.toCharArray()
                        login.value = value.copy(password = "", isSubmitting = true, formError = null)
                        // Progress text and step 1 are set before the launch, so the screen moves
                        // on at once.
                        model.progress.value = RestoreProgressUiState(registerProgressText(RegisterStep.FindingBackup))
                        model.step.value = 1
                        model.scope.launch {
                            val prepared = try { model.setup.prepareRestore(value.username.trim(), chars) } finally { chars.fill('\u0000') }
                            when (prepared) {
                                is RestorePreparation.Ready -> {
                                    model.ready = prepared
                                    model.pin.update { it.copy(wipeAfterTen = prepared.wipeAfterTenWrongPins) }
                                    model.login.update { it.copy(isSubmitting = false) }
                                    model.step.value = RestoreRoutes.PinSetup
                                }
                                is RestorePreparation.Failed -> {
                                    model.login.update { it.copy(isSubmitting = false, formError = prepared.message) }
                                    model.step.value = 0
                                }
                                else -> {
                                    model.login.update { it.copy(isSubmitting = false, formError = "No backup was found for that username and password.") }
                                    model.step.value = 0
                                }
                            }
                        }
                    }
                }
            }
            // Restore continues only when the model has a non-null ready value and the chooser
            // returns a pair. Only the pair's first element is used.
            21 -> {
                val model = receiver as RestoreViewModel
                val ready = model.ready
                if (ready != null) {
                    val pair = model.chooser.onContinue()
                    if (pair != null) {
                        val first = pair.first
                        model.pin.update {
                            it.copy(
                                submitting = true,
                                progress = registerProgressText(RegisterStep.Restoring),
                                error = null,
                            )
                        }
                        model.scope.launch {
                            val pin = first as CharArray
                            val result = try {
                                model.setup.finishRestore(RestorePreparation.Ready(ready.username, ready.payload, ready.cipher, model.pin.value.wipeAfterTen), pin) { step ->
                                    model.progress.value = RestoreProgressUiState(registerProgressText(step))
                                }
                            } finally {
                                pin.fill('\u0000')
                            }
                            model.ready = null
                            if (result is RegisterResult.Failed) {
                                model.pin.update { it.copy(submitting = false, error = result.message) }
                            } else {
                                model.done.value = true
                                model.step.value = RestoreRoutes.PresetupManaged
                            }
                        }
                    }
                }
            }
            // Requests a new verification code through the model.
            22 -> (receiver as VerifyViewModel).onNewCode()
            // Checks an invite. The invite is rejected whenever the setup has no inviteSpki,
            // whatever was typed.
            23 -> {
                val model = receiver as VerifyViewModel
                val setup = model.setup
                val invite = model.invite
                var text = invite.value.text
                val spki = setup.inviteSpki
                // Example: "Join spirit-invite:abc def" becomes "abc def" after the prefix, then
                // "abc" after trimming and cutting at the first whitespace. Only then is it
                // matched against TICKET.
                var ticket: String?
                if (spki != null) {
                    // Accept either a bare ticket or a "spirit-invite:" link, up to the first whitespace.
                    val prefix = "spirit-invite:"
                    val start = text.indexOf(prefix)
                    if (start >= 0) {
                        text = text.substring(start + prefix.length)
                    }
                    var candidate = text.trim()
                    val end = candidate.indexOfFirst { it.isWhitespace() }
                    if (end >= 0) {
                        candidate = candidate.substring(0, end)
                    }
                    ticket = if (SignupInvites.TICKET.matches(candidate)) candidate else null
                    if (ticket != null) {
                        // Bad URL-safe Base64 is caught and becomes null, so it is treated like a
                        // failed signature check, not a crash.
                        val bytes = runCatching { Base64.getUrlDecoder().decode(ticket) }.getOrNull()
                        if (bytes == null || !Tickets.verify(spki, bytes)) {
                            ticket = null
                        }
                    }
                } else {
                    ticket = null
                }
                // On failure the typed text is kept and only the error message is set.
                if (ticket == null) {
                    invite.update { InviteUiState(it.text, "That isn't a valid Spirit invite. Ask for a new one.") }
                } else {
                    // On success the ticket is stored on the model, the invite form is reset and
                    // the flow moves to Done.
                    model.ticket = ticket
                    invite.value = InviteUiState()
                    model.step.value = VerifyViewModel.Step.Done
                }
            }
            // Sending depends only on the phone state's canSend. The coroutine gets the value
            // captured before sending was set.
            24 -> {
                val model = receiver as VerifyViewModel
                val phone = model.phone
                val value = phone.value
                if (value.canSend) {
                    phone.update { it.copy(sending = true, error = null) }
                    model.scope.launch {
                        val channel = if (value.method == VerifyMethod.Sms) VerifyChannel.Sms else VerifyChannel.WhatsApp
                        when (val sent = model.setup.requestCode(channel, value.phone.trim())) {
                            is CodeResult.Sent -> {
                                model.verificationId = sent.verificationId
                                model.phone.update { it.copy(sending = false) }
                                model.code.value = CodeUiState(value.method, value.whatsappSender)
                                model.step.value = VerifyViewModel.Step.Code
                            }
                            is CodeResult.Failed -> model.phone.update { it.copy(sending = false, error = sent.message) }
                        }
                    }
                }
            }
            // Checks the code only with a known verificationId, exactly 6 characters and no check
            // in progress. A 7-character code is ignored, not cut down.
            25 -> {
                val model = receiver as VerifyViewModel
                val code = model.code
                val value = code.value
                val verificationId = model.verificationId
                if (verificationId != null && !value.checking && value.code.length == 6) {
                    code.update { it.copy(checking = true, error = null) }
                    model.scope.launch { ListingViewModelSuspendLambda(model, verificationId, value, 10.toByte()).invoke(null) }
                }
            }
            // Ids 26 and 27 open and close the sign-up backup skip dialog with no guard.
            26 -> {
                (receiver as SignUpViewModel).backup.update { it.copy(confirmingSkip = true) }
            }
            27 -> {
                (receiver as SignUpViewModel).backup.update { it.copy(confirmingSkip = false) }
            }
            // Sign-up goes ahead only if the chooser returns a pair. The PIN state clears the error
            // and shows key-creation progress before the launch.
            28 -> {
                val model = receiver as SignUpViewModel
                val pair = model.chooser.onContinue()
                if (pair != null) {
                    val first = pair.first
                    model.pin.update {
                        it.copy(
                            submitting = true,
                            progress = registerProgressText(RegisterStep.CreatingKeys),
                            error = null,
                        )
                    }
                    model.scope.launch {
                        val pin = first as CharArray
                        val result = try {
                            model.setup.createAccount(
                                model.username, model.discoverable, model.ticket ?: "", pin,
                                model.pin.value.wipeAfterTen, model.backupPassword,
                            ) { step -> model.pin.update { it.copy(progress = registerProgressText(step)) } }
                        } finally {
                            pin.fill('\u0000')
                        }
                        model.pin.update { it.copy(submitting = false) }
                        when (result) {
                            is RegisterResult.Failed -> model.pin.update { it.copy(error = result.message) }
                            RegisterResult.UsernameTaken.INSTANCE -> model.usernameRejected.value = UserFacingException("That username is taken. Try another.", null)
                            RegisterResult.InvalidUsername.INSTANCE -> model.usernameRejected.value = UserFacingException("That username can't be used. Try another.", null)
                            RegisterResult.VerificationRejected.INSTANCE -> model.verificationRejected.value = UserFacingException("The verification wasn't accepted. Please verify again.", null)
                            else -> model.done.value = true
                        }
                    }
                }
            }
            else -> {
                // Marks the profile as loading and clears the error before load, so the screen
                // shows progress at once.
                val model = receiver as ProfilePageViewModel
                val state = model.state
                state.value = state.value.copy(galleryLoading = true, galleryError = false)
                model.load()
            }
        }
        return Unit
    }
}
