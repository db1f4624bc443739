/*
 * Prepares protected attachments and reports each contact's privacy-mode status from the
 * SecureDatabase. prepareProtected runs a verify step, downloads the attachment if it is still
 * pending, then dismisses the previous reference and requires the result to be READY.
 * privacyStatus combines the effective privacy record with grant rows that it queries only while
 * the mode is active.
 */
package app.spirit.messenger.data

import app.relay.storage.AttachmentState
import app.relay.storage.PrivacyModeRecord
import app.relay.storage.PrivacyState
import app.relay.storage.SecureDatabase
import java.util.concurrent.CancellationException

class Messenger(
    val store: SecureDatabase,
    val privacyPolicy: PhotoPrep,
) : ProtectedV2Source, ProtectedSource {
    /**
     * Throws the protected-gone error when verification returns null or the final state is not
     * READY.
     */
    override suspend fun prepareProtected(reference: String, previousReference: String) {
        val imported = work { verifyWithQr(reference, previousReference) }
            ?: throw getProtectedGone()

        if (imported.state == AttachmentState.PENDING) {
            try {
                download(imported)
            } catch (error: CancellationException) {
                // Cancellation is rethrown as it is, so a cancelled coroutine never turns into a
                // user-facing network error.
                throw error
            } catch (error: Exception) {
                throw UserFacingException(networkMessage(error), null)
            }
        }

        val prepared = work { dismiss(previousReference) }
        if (prepared?.state != AttachmentState.READY) throw getProtectedGone()
    }

    /**
     * When no record is stored, a new record for the contact is returned, so the result is never
     * null.
     */
    fun privacyRecord(contactId: String): PrivacyModeRecord =
        store.privacyMode(contactId) ?: PrivacyModeRecord(contactId = contactId)

    fun privacyStatus(now: Long, contactId: String): PrivacyModeStatus {
        // All later checks use the effective record at now, not the raw stored one.
        val record = PhotoPrep.effective(privacyRecord(contactId), now, privacyPolicy)
        val requestMine = record.requestMine
        // Both request states count as pending, and requestMine decides which side asked.
        val pending = record.state == PrivacyState.REQUESTED || record.state == PrivacyState.DISABLE_REQUESTED
        val active = PhotoPrep.isActive(record, now, privacyPolicy)
        val granted = if (active) {
            // Grant wire ids are read only while the mode is active; otherwise granted is an empty
            // set.
            store.db.rawQuery("SELECT wire_id FROM privacy_grant WHERE contact_id = ?", arrayOf(contactId)).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(cursor.getString(cursor.getColumnIndexOrThrow("wire_id")))
                    }
                }
            }.toSet()
        } else {
            emptySet()
        }
        // History requests expire after 24 hours.
        return PrivacyModeStatus(
            active = active,
            requestedByMe = pending && requestMine,
            requestOn = record.requestOn,
            requestedByThem = if (pending && !requestMine) record.requestOn else null,
            canRequest = PhotoPrep.canRequest(record, !active, now, privacyPolicy),
            granted = granted,
            historyRequestedByMe = active && record.historyRequestId != null &&
                now - (record.historyRequestedAt ?: 0L) < 86_400_000L,
            historyRequestedByThem = active && record.theirHistoryRequestId != null &&
                now - (record.theirHistoryRequestedAt ?: 0L) < 86_400_000L,
        )
    }
}
