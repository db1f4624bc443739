/*
 * Revokes a TURN credential by passing its handle to the coordinator's revoke.
 */
package app.spirit.messenger.calls

/** Revoke one credential. */
private fun CallCoordinator.revokeCredential(credential: TurnCredential) {
    revoke(credential.handle)
}
