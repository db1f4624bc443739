/*
 * An incoming contact request or reply that was refused, with the username it claimed (when it
 * named one) and why.
 */
package app.spirit.identity

class ContactRejectedException(val claimedUsername: String?, val reason: Reason) :
    Exception("contact rejected: $reason") {

    enum class Reason {
        /** The claimed name's directory keys are not the keys the message came from. */
        IdentityMismatch,

        /** The claimed name is not in the directory. */
        UnknownUsername,
    }
}
