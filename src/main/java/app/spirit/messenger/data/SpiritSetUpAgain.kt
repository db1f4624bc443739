/*
 * Clears the secret cache first, then deletes every sm1:-sealed message and every message owning
 * an sm1: attachment for each contact, removes that contact's spirit key row and checkpoints the
 * store. Only then does it optionally repeat the eligible-mode reset loop, and it ends by calling
 * changed().
 */
package app.spirit.messenger.data

/**
 * Wipes every spirit chat (messages and attachments sealed as `sm1:`, and the stored spirit key) and,
 * when [newEpoch] is given, re-applies a local reset to the remaining spirit modes.
 */
internal suspend fun Messenger.spiritSetUpAgain(newEpoch: Int?) {
    val sp = spiritStore ?: return
    val snapshotStore = store
    val secrets = spiritSecrets
    val now = clock()

    // Zero every cached secret before dropping it.
    secrets.values.forEach { it.fill(0) }
    secrets.clear()

    // All attachments are read once and grouped by contact, so each contact below needs only a map
    // lookup.
    val spiritAttachments = snapshotStore.attachmentWhere("1 = 1", emptyArray())
        .filter { it.sealed?.startsWith("sm1:") == true }
        .groupBy { it.contactId }
    for (contact in snapshotStore.contacts()) {
        val contactId = contact.contactId
        // Only contacts with a spirit key or spirit attachments are touched.
        if (sp.spiritChatKey(contactId) == null && spiritAttachments[contactId].isNullOrEmpty()) continue
        val messageIds = snapshotStore.messages(contactId)
            .filter { it.sealed?.startsWith("sm1:") == true }
            .map { it.messageId }
            .toSet()
        val attachmentMessageIds = spiritAttachments[contactId].orEmpty().map { it.messageId }
        // Adding the list to a Set gives a Set, so an id that appears in both is deleted once.
        for (messageId in messageIds + attachmentMessageIds) {
            val local = snapshotStore.deleteMessage(contactId, messageId)
            if (local != null) deleteLocalBlob(local)
        }
        sp.db.delete("spirit_key", "contact_id = ?", arrayOf(contactId))
    }
    snapshotStore.checkpoint()

    // Without a new epoch, modes stay as they are and only the change notification fires.
    if (newEpoch == null) {
        changed()
        return
    }
    for (modeRecord in sp.spiritModes()) {
        val contact = store.contact(modeRecord.contactId)?.takeIf { it.established && !it.blocked } ?: continue
        val order = OrderRules.localReset(modeRecord, newEpoch, now, newId, privacyPolicy) ?: continue
        applySpirit(contact, order, now)
    }
    changed()
}
