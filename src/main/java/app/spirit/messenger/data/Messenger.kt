/*
 * Messenger runs one account's periodic upkeep and sync over a secure store, an optional second
 * store and a transport. Its helpers share the store and report data changes through changed(),
 * which fires onChange and bumps changeSeq. A sync round runs in a fixed order: purge expired
 * data, advance privacy and spirit mode states, migrate, pull inboxes, process pending envelopes,
 * then flush, renew sessions and share data. Once closed is true, sync and key sharing return
 * without doing any work.
 */
package app.spirit.messenger.data

import app.relay.storage.PrivacyModeRecord
import app.relay.storage.RequestState
import app.relay.storage.SecureDatabase
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

/**
 * When spiritStore is null, spirit mode upkeep is skipped and session renewal returns early.
 */
class Messenger(
    private val store: SecureDatabase,
    private val conversationStore: ConversationStore?,
    private val spiritStore: SecureDatabase? = null,
    private val transport: Transport,
    private val lockStale: (String, PrivacyModeRecord) -> Unit,
    private val intake: RequestIntake,
    private val caller: VoiceCaller,
    private val bearerTokens: () -> List<String>,
    private val random: SecureRandom,
    private val privacyPolicy: PhotoPrep = PhotoPrep(),
    private val retention: Retention = Retention(),
) {
    /**
     * Returns the record as PhotoPrep.effective computes it for the time given; sync saves the
     * result only when its state differs.
     */
    private fun effectivePrivacyMode(record: PrivacyModeRecord, now: Long): PrivacyModeRecord =
        PhotoPrep.effective(record, now, privacyPolicy)
    // Source of the current time in milliseconds.
    var clock: () -> Long = { System.currentTimeMillis() }
    var notificationsEnabled = true
    var notifier: Notifier? = null
    var backupScheduler: BackupScheduler? = null
    var reachability: Reachability? = null
    // Bumped on every data change.
    var changeSeq = 0; private set
    var onChange: (() -> Unit)? = null
    /**
     * changeSeq is incremented after the hook runs, even when onChange is null or throws, so it
     * counts every call.
     */
    internal fun changed() {
        // A throwing hook must not stop the caller.
        runCatching { onChange?.invoke() }; changeSeq++
    }
    /**
     * KeyDistribution receives its own Inventory instance, separate from the one held in
     * inventory.
     */
    private val shared = KeyDistribution(store, spiritStore, conversationStore, Inventory(intake, bearerTokens), random, ::changed)
    private val inventory = Inventory(intake, bearerTokens)
    private val assets = Assets(intake, bearerTokens, random, ::changed)
    private val gallery = Gallery(store, spiritStore, conversationStore, transport, assets)
    private val voice = Voice(store, spiritStore, conversationStore, intake, bearerTokens, random, VoiceLocks(), caller, ::publicKeyFor, ::changed)
    private val pending = mutableListOf<PendingMedia>()
    var deferredSends: MutableMap<pmReference, DeferredSend> = mutableMapOf()
    var dataScreen: ScreenState? = null
    var announcementSeenAt: Long = 0
    var newVersion: String? = null
    // Floor for local-catch-up sync; 0 means not determined.
    var partialSyncMinBuild: Int = 0
    /**
     * Both lookups depend on store being a DataStore; any other SecureDatabase yields null or
     * false.
     */
    private fun incompleteStash(): IncompleteStash? = (store as? DataStore)?.incomplete
    val isRecoveryInProgress: Boolean get() = (store as? DataStore)?.recoveryInProgress == true
    val diagnostics = Diagnostics(if (DEBUG) DiagnosticsSink({}) else null, store as? DataStore)
    lateinit var wipe: Wipe
    private var closed = false
    // Separate scope for fire-and-forget physical removal.
    private val wipeScope = CoroutineScope(SupervisorJob())
    private fun netCatch(e: Throwable, origin: String) = diagnostics.netCatch(e, origin)
    private fun incomplete(message: String) = diagnostics.log(message, android.util.Log.WARN, "Messenger")
    private fun shareData(contactId: String, kind: KeyDistribution.Kind) { if (!closed) shared.share(contactId, kind) }
    private fun shareRpk(contactId: String) = shareData(contactId, KeyDistribution.Kind.RPK)
    private fun sharePph(contactId: String) = shareData(contactId, KeyDistribution.Kind.PPH)

    // One sync round: local upkeep, then pulling, processing and sharing.
    suspend fun sync(pullFrom: (String) -> Boolean) {
        if (closed) return
        // A single timestamp is used for the whole round, so every expiry and age check compares
        // against the same instant.
        val now = clock()
        if (store.purgeExpired(now) > 0) changed()
        // Apply privacy mode transitions and drop history requests older than a day.
        val privacyModes = store.db.rawQuery("SELECT * FROM privacy_mode", null).use { cursor ->
            buildList { while (cursor.moveToNext()) add(SecureDatabase.privacyFrom(cursor)) }
        }
        for (record in privacyModes) {
            // A record with no state change keeps its old updatedAt; a changed one is stamped with
            // now.
            var updated = effectivePrivacyMode(record, now)
                .takeIf { it.state != record.state }
                ?.copy(updatedAt = now) ?: record
            // 86,400,000 ms is 24 hours. For a request made at 1,000 and checked at 86,401,000,
            // the difference is exactly 86,400,000, so the request is cleared. A null requestedAt
            // counts as 0 and is cleared on the first round.
            if (updated.historyRequestId != null && now - (updated.historyRequestedAt ?: 0L) >= 86_400_000L) {
                updated = updated.copy(
                    historyRequestId = null, historyRequestedAt = null, historyRequestSince = null, updatedAt = now,
                )
            }
            if (updated.theirHistoryRequestId != null && now - (updated.theirHistoryRequestedAt ?: 0L) >= 86_400_000L) {
                updated = updated.copy(
                    theirHistoryRequestId = null, theirHistoryRequestedAt = null, theirHistoryRequestSince = null,
                    updatedAt = now,
                )
            }
            // Data class equality means the save and the lockStale call happen only when a state
            // moved or a request was cleared.
            if (updated != record) {
                store.savePrivacyMode(updated)
                lockStale(record.contactId, updated)
            }
        }
        // Spirit modes get only the state transition; they have no history request expiry.
        if (spiritStore != null) {
            for (record in spiritStore.spiritModes()) {
                OrderRules.effective(record, now, privacyPolicy)
                    .takeIf { it.state != record.state }
                    ?.copy(updatedAt = now)
                    ?.let { spiritStore.saveSpiritMode(it) }
            }
        }
        if (runVaultMigration() > 0) changed()
        // Without an account the round ends here, so lastSyncAt is not updated and no final change
        // is reported.
        val account = store.account() ?: return
        if (pullFrom("intro")) pull("intro", introInbox(account), now)
        for (identity in store.contacts()) {
            if (pullFrom(identity.contactId)) pull(identity.contactId, inbound(identity), now)
        }
        for (envelope in store.pendingEnvelopes()) process(envelope, now)
        sendDeliveredReceipts()
        // Deferred requests are retried at most once per minute. With a last retry at 100,000 and
        // now at 150,000, the gap of 50,000 is skipped.
        if (now - lastDeferredRetry > 60_000L) {
            lastDeferredRetry = now
            for (request in store.requests().filter { it.state == RequestState.DEFERRED }) retryDeferred(request)
        }
        flushOutbox(now)
        renewMissingSessions(now)
        shareFallbackKeys()
        shareProfilePhoto()
        shareCapabilities()
        shareGallery()
        syncBackup(now)
        lastSyncAt = now
        flushDiagnostics()
        changed()
    }

    /**
     * A contact is renewed only if its pdK decodes, onRenewalTick returns a renewal and an init
     * message id is recorded. The init is sent first, and then renewalSentAt and myInitMessageId
     * are stored.
     */
    private suspend fun renewMissingSessions(nowMs: Long) {
        if (spiritStore == null) return
        for (record in store.contacts()) {
            val peer = runCatching { b64decode(record.capsule.pdK) }.getOrNull() ?: continue
            val p = record.peer
            val renewal = onRenewalTick(
                hasT = p.t != null, hasI = p.i != null, I1 = store.myFallbackKyberI1 != null,
                srPolicy = p.srPolicy, reinitHint = p.reinitHint, pdK = peer,
            ) ?: continue
            val recorded = p.initMessageId ?: continue
            // 604,800,000 ms is seven days. For example, with the same hint and a last send 3 days
            // ago, the contact is skipped; after 8 days, or with a different hint, the init is
            // sent again.
            if (recorded == renewal.reinitHint && nowMs - (p.renewalSentAt ?: 0L) < 604_800_000L) continue
            sendInit(record, recorded)
            store.updateContact(record.contactId) {
                it.copy(peer = it.peer.copy(renewalSentAt = nowMs), myInitMessageId = recorded)
            }
        }
    }

}
