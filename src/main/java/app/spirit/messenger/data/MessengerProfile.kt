/*
 * Messenger work the profile and privacy view models ask for: invite codes with their expiry,
 * signup invites from the directory's invite tickets, and the call form the profile's resumable
 * blocks use for Messenger.work (the block and the caller's continuation in one call; the answer
 * is the block's value, or COROUTINE_SUSPENDED when it resumes the caller later).
 */
package app.spirit.messenger.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** Runs [block] through [Messenger.work] for a caller that passes its own [continuation]. */
@Suppress("UNCHECKED_CAST")
fun <T> Messenger.work(block: suspend () -> T, continuation: Continuation<*>): Any? {
    val call: suspend () -> T = { work(block) }
    return call.startCoroutineUninterceptedOrReturn(continuation as Continuation<T>)
}

/** A fresh one-day Directory invite for this account, with the time it expires. */
suspend fun Messenger.invite(): InviteInfo = try {
    val invite = directory.createInvite(me().username, 1)
    InviteInfo(invite.expiresAt, invite.code)
} catch (e: CancellationException) {
    throw e
} catch (e: UserFacingException) {
    throw e
} catch (e: Exception) {
    throw UserFacingException(Messenger.networkMessage(e), null)
}

/**
 * A signup invite: a ticket the directory signs blind for someone joining, and how many this
 * account may still hand out.
 */
suspend fun Messenger.signupInvite(): SignupInvite {
    val spki = inviteTicketSpki ?: throw UserFacingException("Join invites aren't available in this build.", null)
    val (ticket, remaining) = try {
        directory.requestInviteTicket(me().username, spki)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        throw UserFacingException(Messenger.networkMessage(e), null)
    }
    return SignupInvite(ticket, remaining)
}


/** Whether this account may hand out signup invites, and how many are left; null when the build has none. */
suspend fun Messenger.signupInviteAllowance(): SignupInviteAllowance? {
    if (inviteTicketSpki == null) return null
    val allowance = directory.inviteAllowance(work { me().username })
    return SignupInviteAllowance(allowance.eligible, allowance.remaining, allowance.limit)
}

/** This account's name, safety-number digits and discoverability; null before an account exists. */
suspend fun Messenger.profileInfo(): ProfileInfo? = work {
    val account = store.account() ?: return@work null
    ProfileInfo(account.username, QrPayload.digits(engine.publicIdentity().fingerprint), account.discoverable)
}
