/*
 * Asks the directory for an avatar or gallery ticket for the signed-in user and returns the ticket
 * bytes. Each failure becomes a UserFacingException that carries only a message. An
 * IdentityException with code "already_enrolled" gets a message saying the account is set up on
 * another phone, and any other code gets a generic retry message. An IOException is worded by
 * Messenger.networkMessage.
 */
package app.spirit.messenger.data

import app.relay.crypto.TicketBlinder
import app.spirit.identity.IdentityException
import java.io.IOException

/**
 * Ticket requests for [Messenger], written as extension functions on the facade.
 */

/** Requests an avatar ticket for the blinded token, mapping directory and network errors to user-facing messages. */
internal suspend fun Messenger.requestAvatarTicket(enrollSpki: ByteArray, blinder: TicketBlinder): ByteArray =
    try {
        // The username comes from me(), while the key and blinder are passed through unchanged.
        directory.requestAvatarTicket(me().username, enrollSpki, blinder)
    } catch (e: IdentityException) {
        // The cause argument is null, so the original exception is not attached.
        throw UserFacingException(
            when (e.code) {
                "already_enrolled" -> "Avatar Studio is already set up for your account on another phone."
                else -> "Avatar Studio could not be set up right now. Please try again."
            },
            null,
        )
    } catch (e: IOException) {
        throw UserFacingException(Messenger.networkMessage(e), null)
    }

/** Requests a gallery ticket for the blinded token, mapping directory and network errors to user-facing messages. */
internal suspend fun Messenger.fetchGalleryTicket(enrollSpki: ByteArray, blinder: TicketBlinder): ByteArray =
    try {
        directory.requestGalleryTicket(me().username, enrollSpki, blinder)
    } catch (e: IdentityException) {
        // This works like the avatar case, and also tells the user to restore a backup when the
        // gallery is already enrolled elsewhere.
        throw UserFacingException(
            when (e.code) {
                "already_enrolled" -> "Your gallery is already set up for this account on another phone. " +
                    "Restore your backup on this phone to use it here."
                else -> "Your gallery could not be set up right now. Please try again."
            },
            null,
        )
    } catch (e: IOException) {
        throw UserFacingException(Messenger.networkMessage(e), null)
    }
