/*
 * Routes one-argument screen callbacks to view-model actions, picking the action by classId and
 * casting both the bound receiver and the argument to the types that action expects. Most branches
 * change one field of a state held in a StateFlow through update. Every other field is passed back
 * positionally, and error-like fields are set to null so that old messages go away on new input. A
 * few branches also move a step, recompute a derived value, clean up typed text, or launch a
 * coroutine. Every branch returns Unit, and a receiver or argument of the wrong type fails with
 * ClassCastException.
 */
package app.spirit.messenger.variant

import app.spirit.identity.Usernames
import app.spirit.messenger.ui.BuyViewModel
import app.spirit.messenger.ui.CallDiagnosticsViewModel
import app.spirit.messenger.ui.ChatLockViewModelOnHiddenChange
import app.spirit.messenger.ui.OnboardingViewModel
import app.spirit.messenger.ui.RedeemViewModel
import app.spirit.messenger.ui.RestoreViewModel
import app.spirit.messenger.ui.ServicesHomeViewModel
import app.spirit.messenger.ui.SignUpViewModel
import app.spirit.messenger.ui.UnlockViewModel
import app.spirit.messenger.ui.VerifyViewModel
import app.spirit.ui.screens.onboarding.CreateUsernameUiState
import app.spirit.ui.screens.onboarding.InviteUiState
import app.spirit.ui.screens.onboarding.VerifyMethod
import app.spirit.ui.screens.services.MarketSort

import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import app.spirit.ui.screens.onboarding.passwordStrength

// One bound function reference per screen callback; classId picks the target.
// State copies pass fields positionally, keeping unchanged ones through componentN().
class VariantRouteHandler(arity: Int, receiver: Any?, owner: Class<*>, name: String, signature: String, flags: Int, private val classId: Byte) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), kotlin.jvm.functions.Function1<Any?, Any?> {
    /**
     * Nothing checks p1 before the cast, so callers must pass the type that their classId's branch
     * expects.
     */
    override fun invoke(p1: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                (receiver as ServicesHomeViewModel).onQuery(p1 as String)
                return Unit
            }
            1 -> {
                val s = p1 as String
                (receiver as UnlockViewModel).state.update { it.copy(s, null) }
                return Unit
            }
            2 -> {
                val s = p1 as String
                (receiver as RestoreViewModel).login.update {
                    // update retries its lambda if the flow changes at the same time, so the copy
                    // is always built from the latest login state. This branch sets the first
                    // field, keeps the second, third and fifth, and nulls the fourth and sixth.
                    it.copy(s, it.component2(), it.component3(), null, it.component5(), null)
                }
                return Unit
            }
            3 -> {
                val s = p1 as String
                (receiver as RestoreViewModel).login.update {
                    // Sets the second field, keeps the first, third and fourth, and nulls the
                    // fifth and sixth.
                    it.copy(it.component1(), s, it.component3(), it.component4(), null, null)
                }
                return Unit
            }
            4 -> {
                (receiver as RestoreViewModel).chooser.onPin(p1 as String)
                return Unit
            }
            5 -> {
                val checked = p1 as Boolean
                (receiver as RestoreViewModel).pin.update {
                    // Only the fifth field takes the new flag; the other four are kept.
                    it.copy(it.component1(), it.component2(), it.component3(), it.component4(), checked)
                }
                return Unit
            }
            6 -> {
                val s = p1 as String
                (receiver as VerifyViewModel).invite.update { InviteUiState(s, null) }
                return Unit
            }
            7 -> {
                val method = p1 as VerifyMethod
                val model = receiver as VerifyViewModel
                // Invite resets the invite state to its defaults. Any other method is copied into
                // the phone state, with the sender taken from the current choice, the fourth field
                // reset to false and the fifth nulled. In both paths the state is written before
                // step changes.
                if (method == VerifyMethod.Invite) {
                    model.invite.value = InviteUiState()
                    model.step.value = VerifyViewModel.Step.Invite
                } else {
                    model.phone.update {
                        it.copy(method, it.component2(), model.choice.value.whatsappSender, false, null)
                    }
                    model.step.value = VerifyViewModel.Step.Phone
                }
                return Unit
            }
            8 -> {
                val s = p1 as String
                (receiver as VerifyViewModel).phone.update {
                    // Sets the second field, keeps the first, third and fourth, and clears the
                    // fifth.
                    it.copy(it.component1(), s, it.component3(), it.component4(), null)
                }
                return Unit
            }
            9 -> {
                val s = p1 as String
                (receiver as VerifyViewModel).code.update {
                    // Sets the third field and clears the fifth.
                    it.copy(it.component1(), it.component2(), s, it.component4(), null)
                }
                return Unit
            }
            10 -> {
                val s = p1 as String
                val model = receiver as OnboardingViewModel
                // For example, "  @Alice_1 " becomes "Alice_1". Input is capped at 24 characters,
                // four more than the limit, so names that are too long still reach the "20
                // characters at most" message.
                val name = s.trim().removePrefix("@").take(24)
                // A blank name gets no error. Only a non-empty name that check rejects gets a
                // message.
                val error = if (name.isEmpty()) null else when (Usernames.check(name)) {
                    is Usernames.Check.Valid -> null
                    is Usernames.Check.Reserved -> "That name is reserved."
                    // The order of these checks picks the message. A first character that is not a
                    // letter gets "Start with…". A first character that is an ASCII letter means a
                    // later character is wrong. A non-ASCII first letter such as 'é' falls to else
                    // and also gets "Start with…".
                    is Usernames.Check.BadFormat -> when {
                        name.length < 3 -> "At least 3 characters."
                        name.length > 20 -> "20 characters at most."
                        !name.first().isLetter() -> "Start with a letter a\u2013z."
                        name.first() in 'a'..'z' || name.first() in 'A'..'Z' -> "Use only letters a\u2013z, numbers and _."
                        else -> "Start with a letter a\u2013z."
                    }
                }
                // Replaces the whole username state, so the third field is always reset to null
                // here.
                model.username.value = CreateUsernameUiState(name, error, null)
                return Unit
            }
            11 -> {
                val checked = p1 as Boolean
                (receiver as OnboardingViewModel).discoverability.update { it.copy(it.component1(), checked) }
                return Unit
            }
            12 -> {
                val s = p1 as String
                (receiver as SignUpViewModel).backup.update {
                    // The strength is recomputed from the new text on every change, and the fourth
                    // field is cleared.
                    it.copy(s, it.component2(), passwordStrength(s), null)
                }
                return Unit
            }
            13 -> {
                val s = p1 as String
                (receiver as SignUpViewModel).backup.update {
                    // Sets the second field and clears the fourth. The strength is left as it was.
                    it.copy(it.component1(), s, it.component3(), null)
                }
                return Unit
            }
            14 -> {
                val checked = p1 as Boolean
                (receiver as SignUpViewModel).backup.update {
                    // Nulls the fourth field, keeps the others, and stores the flag as the
                    // twelfth.
                    it.copy(
                        it.component1(), it.component2(), it.component3(), null, it.component5(), it.component6(),
                        it.component7(), it.component8(), it.component9(), it.component10(), it.component11(), checked
                    )
                }
                return Unit
            }
            15 -> {
                (receiver as SignUpViewModel).chooser.onPin(p1 as String)
                return Unit
            }
            16 -> {
                val checked = p1 as Boolean
                (receiver as SignUpViewModel).pin.update {
                    // Only the fifth field takes the new flag.
                    it.copy(it.component1(), it.component2(), it.component3(), it.component4(), checked)
                }
                return Unit
            }
            17 -> {
                // The sort menu hands over the sort's name (ServicesHomeActions.onSort takes a String).
                val sort = MarketSort.valueOf(p1 as String)
                val model = receiver as ServicesHomeViewModel
                model.state.update {
                    // The sort goes into the fourteenth position. The other thirteen fields are
                    // kept.
                    it.copy(
                        it.component1(), it.component2(), it.component3(), it.component4(), it.component5(),
                        it.component6(), it.component7(), it.component8(), it.component9(), it.component10(),
                        it.component11(), it.component12(), it.component13(), sort
                    )
                }
                // show is called only after update has stored the new sort.
                model.show()
                return Unit
            }
            18 -> {
                // The cast allows null, so this callback can clear the fifth field.
                val s = p1 as String?
                val model = receiver as ServicesHomeViewModel
                model.state.update {
                    it.copy(it.component1(), it.component2(), it.component3(), it.component4(), s)
                }
                // As with sorting, show follows the stored change.
                model.show()
                return Unit
            }
            19 -> {
                (receiver as ServicesHomeViewModel).onQuery(p1 as String)
                return Unit
            }
            20 -> {
                val checked = p1 as Boolean
                val model = receiver as ServicesHomeViewModel
                // Launches a coroutine in the model's scope and returns at once, without waiting
                // for it to finish.
                model.scope.launch(block = ChatLockViewModelOnHiddenChange(model, checked, null, 1.toByte()))
                return Unit
            }
            21 -> {
                // Any Number is accepted. A Double such as 2.9 becomes 2 because toLong truncates.
                // The tenth field is cleared.
                val amount = (p1 as Number).toLong()
                (receiver as BuyViewModel).state.update {
                    it.copy(
                        it.component1(), amount, it.component3(), it.component4(), it.component5(),
                        it.component6(), it.component7(), it.component8(), it.component9(), null
                    )
                }
                return Unit
            }
            22 -> {
                val s = p1 as String
                (receiver as BuyViewModel).state.update {
                    // Sets the sixth field and clears the seventh.
                    it.copy(it.component1(), it.component2(), it.component3(), it.component4(), it.component5(), s, null)
                }
                return Unit
            }
            23 -> {
                val s = p1 as String
                (receiver as RedeemViewModel).state.update {
                    // Keeps digits only, at most six: "12-34 56 78" becomes "123456". The
                    // thirteenth field is cleared.
                    it.copy(
                        it.component1(), it.component2(), s.filter { c -> c.isDigit() }.take(6), it.component4(),
                        it.component5(), it.component6(), it.component7(), it.component8(), it.component9(),
                        it.component10(), it.component11(), it.component12(), null
                    )
                }
                return Unit
            }
            24 -> {
                val s = p1 as String
                (receiver as RedeemViewModel).state.update {
                    it.copy(
                        it.component1(), it.component2(), it.component3(),
                        s.filter { c -> c.isDigit() || c == '+' || c == ' ' }.take(16),
                        it.component5(), it.component6(), it.component7(), it.component8(), it.component9(),
                        it.component10(), it.component11(), it.component12(), null
                    )
                }
                return Unit
            }
            25 -> {
                val s = p1 as String
                (receiver as RedeemViewModel).state.update {
                    // Sets the fifth field as typed, with no filtering, and clears the thirteenth.
                    it.copy(
                        it.component1(), it.component2(), it.component3(), it.component4(), s,
                        it.component6(), it.component7(), it.component8(), it.component9(),
                        it.component10(), it.component11(), it.component12(), null
                    )
                }
                return Unit
            }
            26 -> {
                val s = p1 as String
                (receiver as RedeemViewModel).state.update {
                    // Sets the ninth field and clears the tenth.
                    it.copy(
                        it.component1(), it.component2(), it.component3(), it.component4(),
                        it.component5(), it.component6(), it.component7(), it.component8(), s, null
                    )
                }
                return Unit
            }
            27 -> {
                val enabled = p1 as Boolean
                val model = receiver as CallDiagnosticsViewModel
                val tuned = model.tuned
                // When tuned is null the toggle does nothing.
                if (tuned != null) {
                    model.setTuned.invoke(enabled)
                    // tunedOn is read back from tuned after setTuned runs, so it shows the value
                    // tuned returns rather than the requested flag.
                    model.tunedOn.value = tuned.invoke()
                }
                return Unit
            }
            else -> {
                (receiver as (Throwable?) -> Unit).invoke(p1 as Throwable?)
                return Unit
            }
        }
    }
}
