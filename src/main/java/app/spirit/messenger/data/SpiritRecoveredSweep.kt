/*
 * Walks the stored spirit modes once, resetting each usable contact's mode, and wipes the secret
 * cache only after the whole loop has run.
 */
package app.spirit.messenger.data

/**
 * Applies a local reset to every spirit mode whose contact is established and not blocked, against
 * [newEpoch], then zeroes and drops the cached spirit secrets.
 */
internal suspend fun Messenger.spiritRecoveredSweep(newEpoch: Int) {
    // With no spirit store, this returns early and leaves cached secrets untouched.
    val sp = spiritStore ?: return
    val now = clock()
    for (modeRecord in sp.spiritModes()) {
        val contact = store.contact(modeRecord.contactId)?.takeIf { it.established && !it.blocked } ?: continue
        val order = OrderRules.localReset(modeRecord, newEpoch, now, newId, privacyPolicy) ?: continue
        applySpirit(contact, order, now)
    }
    spiritSecrets.values.forEach { it.fill(0) }
    spiritSecrets.clear()
}
