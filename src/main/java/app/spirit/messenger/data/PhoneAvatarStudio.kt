/*
 * Keeps the avatar account key, its one-time enrollment with the avatar service, cached candidate
 * images and the service requests. The key is created or restored and enrolled by enrolled(), and
 * every service call except config passes the key to the client. Nearly all public calls run under
 * one mutex through locked or serial and read or write persistent settings in the secure database.
 * Service failures pass through net, which turns them into an AvatarProblem carrying a message for
 * the user. The changes counter goes up after consent is given and after a profile picture is set.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import app.relay.crypto.OrderAccount
import app.relay.crypto.TicketBlinder
import app.relay.crypto.Tickets
import app.relay.crypto.native_.CryptoAccount
import app.relay.network.ReadCapability
import app.relay.storage.SecureDatabase
import app.spirit.identity.AvatarClient
import app.spirit.identity.AvatarException
import app.spirit.identity.AvatarJob
import app.spirit.identity.AvatarRequest

import java.security.SecureRandom
import java.util.Base64
import java.util.HashMap
import java.util.concurrent.CancellationException

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Avatar Studio on the phone: the account key and its enrollment, candidate
 * images, and the requests made to the avatar service.
 *
 * One mutex serialises every account operation, so concurrent calls cannot
 * create or enroll different keys.
 */
class PhoneAvatarStudio(
    pk: String,
    private val enrollSpki: ByteArray,
    internal val db: SecureDatabase,
    val stateKey: () -> ByteArray,
    private val publishPhoto: suspend () -> Unit,
    private val photos: Messenger,
    private val backupChanged: () -> Unit,
) {
    internal val client = AvatarClient(ReadCapability(pk, 8))
    private val mutex = Mutex()
    /** Candidate images already fetched, keyed by job and index. */
    private val images = HashMap<String, ByteArray>()
    /**
     * Counter bumped after every locked block, even a failing one, and after a profile picture is
     * set; serial blocks leave it unchanged.
     */
    private val changes = MutableStateFlow(0L)
    private val random = SecureRandom()

    /**
     * Wraps the restored or fresh account; enrolled() returns it and the client's authenticated
     * calls take it.
     */
    class Key(val account: OrderAccount)

    /** Runs [block] under the mutex on the open store, then signals [changes]. */
    private suspend fun <T> locked(block: suspend () -> T): T = mutex.withLock {
        // The finally block bumps the counter whether the block returns or throws.
        try {
            OrderRules.onStore({ db.db.isOpen }, block)
        } finally {
            changes.value += 1
        }
    }

    /** Runs [block] under the mutex on the open store. */
    private suspend fun <T> serial(block: suspend () -> T): T = mutex.withLock {
        // Same lock as locked but with no change signal, so reads and service requests do not
        // count as changes.
        OrderRules.onStore({ db.db.isOpen }, block)
    }

    /**
     * The account key, creating it and enrolling it first if needed.
     *
     * A new key is stored, encrypted with the database key, before it is used.
     * The blinding state and the signed ticket are kept in the settings between
     * the steps, so an interrupted enrollment resumes where it stopped.
     */
    suspend fun enrolled(): Key {
        // A fresh key is saved before the support code and the backup callback, so a crash after
        // this point still finds the key on the next call.
        val key = storedKey() ?: OrderAccount(CryptoAccount.generate()).let { fresh ->
            val dbKey = stateKey()
            // The database key from stateKey is zeroed as soon as the export is done, even if the
            // save throws.
            try {
                db.saveSetting(KEY_ACCOUNT, fresh.export(dbKey))
            } finally {
                dbKey.fill(0)
            }
            db.saveSetting(KEY_SUPPORT, newSupportCode())
            backupChanged()
            Key(fresh)
        }
        // Holds no lock of its own; me and candidate call it inside serial, which keeps two
        // callers from both enrolling.
        if (db.setting(KEY_ENROLLED) == null) {
            val ticket = db.setting(KEY_TICKET)?.let { Base64.getUrlDecoder().decode(it) }
                ?: run {
                    // The blinding state is saved before the ticket request, so a retry after a
                    // failed request reuses the same blinding.
                    val blinding = db.setting(KEY_BLINDING)?.let {
                        TicketBlinder.resume(Base64.getDecoder().decode(it))
                    } ?: Tickets.blind(3, enrollSpki).also { fresh ->
                        db.saveSetting(KEY_BLINDING, Base64.getEncoder().encodeToString(fresh.exportState()))
                    }
                    photos.requestAvatarTicket(enrollSpki, blinding).also { blessed ->
                        db.saveSetting(KEY_TICKET, Base64.getUrlEncoder().withoutPadding().encodeToString(blessed))
                        db.saveSetting(KEY_BLINDING, null)
                    }
                }
            // The support code is recreated here if it is missing, for example when the key was
            // stored but the code was not.
            val code = db.setting(KEY_SUPPORT) ?: newSupportCode().also { db.saveSetting(KEY_SUPPORT, it) }
            val account = net { client.enroll(key, ticket, code, nextTime()) }
            // Enrollment is recorded before the ticket is cleared; once KEY_ENROLLED is set, this
            // branch is skipped on every later call.
            db.saveSetting(KEY_ENROLLED, account)
            db.saveSetting(KEY_TICKET, null)
            backupChanged()
        }
        return key
    }

    internal fun storedKey(): Key? {
        val stored = db.setting(KEY_ACCOUNT) ?: return null
        val dbKey = stateKey()
        try {
            return Key(OrderAccount.restore(stored, dbKey))
        } finally {
            dbKey.fill(0)
        }
    }

    /** Ten characters from an alphabet without look-alikes such as I, L, O, 0 and 1. */
    private fun newSupportCode(): String {
        val alphabet = "ABCDEFGHJKMNPQRSTVWXYZ23456789"
        // Each of the ten picks is random.nextInt(30), giving 30^10 possible codes.
        return (1..10).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    /** Confirmation that the selected photo is of the user or of someone
     *  who gave permission. */
    suspend fun consented(): Boolean = serial { db.setting(KEY_CONSENT) == "1" }

    suspend fun giveConsent() {
        locked { db.saveSetting(KEY_CONSENT, "1") }
    }

    suspend fun supportCode(): String? = serial { db.setting(KEY_SUPPORT) }

    suspend fun config() = serial { net { client.config() } }

    suspend fun me() = serial { net { client.me(enrolled(), nextTime()) } }

    /** Starts a generation; each request carries its own idempotency key. */
    suspend fun submit(request: AvatarRequest): AvatarJob = serial {
        val idem = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(16).also { random.nextBytes(it) })
        net { client.createJob(idem, request, enrolled(), nextTime()) }
    }

    /** A generation's current state. */
    suspend fun job(id: String): AvatarJob = serial { net { client.job(id, enrolled(), nextTime()) } }

    /** A strictly increasing timestamp, persisted across restarts. */
    internal fun nextTime(): Long {
        // Example: stored 1000 and clock 900 gives 1001, which is saved, so a clock set backwards
        // still yields a larger value.
        val last = db.setting(KEY_LAST)?.toLongOrNull() ?: 0L
        return max(System.currentTimeMillis(), last + 1).also {
            db.saveSetting(KEY_LAST, it.toString())
        }
    }

    /** Makes one candidate the user's own profile picture. */
    suspend fun useAsProfilePicture(jobId: String, index: Int) {
        // Only the fetch holds the lock; decoding runs afterwards on Dispatchers.Default.
        val bytes = candidate(jobId, index)
        val photo = withContext(Dispatchers.Default) { checkNotNull(PhotoPrep.squareFrom(Int.MAX_VALUE, bytes)) }
        photos.setOwnPhoto(photo, true)
        publishPhoto()
        changes.value += 1
    }

    /** One candidate's bytes, fetched once per job and index. */
    suspend fun candidate(jobId: String, index: Int): ByteArray = serial {
        val key = "$jobId/$index"
        // A cache hit returns with no request; the map is only touched inside serial, so no other
        // code guards it.
        images[key]?.let { return@serial it }
        val bytes = net { client.candidate(jobId, index, enrolled(), nextTime()) }
        images[key] = bytes
        bytes
    }

    /** Turns failures of a service call into an [AvatarProblem] with a message
     *  for the user. [CancellationException] is passed through unchanged. */
    internal suspend fun <T> net(block: suspend () -> T): T = try {
        // Cancellation is caught first so that stopping the coroutine is never turned into an
        // error message.
        block()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (stop: AvatarProblem) {
        throw stop
    } catch (shown: UserFacingException) {
        throw AvatarProblem(shown.message ?: "Something went wrong. Please try again.")
    } catch (http: AvatarException) {
        // Error codes the code does not list fall to the generic retry message.
        throw AvatarProblem(
            when (http.code) {
                "budget" -> "Avatar Studio is temporarily unavailable. Please try again later."
                "no_credit" -> "You've used your complimentary Avatar Studio generations."
                "cooldown" -> "Please wait a moment before creating again."
                "in_progress" -> "Your avatars are nearly ready, so this generation can't be cancelled now."
                "daily_limit" -> "You've reached today's limit. Please try again tomorrow."
                "busy" -> "Creating your avatars…"
                "disabled" -> "Avatar Studio is temporarily unavailable. Please try again later."
                "no_photo_disabled" -> "Creating without a photo is paused right now."
                "photo_disabled" -> "Creating from a photo is paused right now. You can still create without a photo."
                "consent_required" -> "Please confirm the photo is of you, or of someone who gave permission."
                "already_enrolled" -> ENROLLED_ELSEWHERE
                "ticket_spent" -> ENROLLED_ELSEWHERE
                "bad_photo" -> "That photo couldn't be used. Please choose a clear photo of one face."
                else -> "We couldn't do that right now. Please try again."
            },
        )
    } catch (_: Exception) {
        // Any other exception is reported as a connection problem.
        throw AvatarProblem("Avatar Studio could not be reached. Check your connection and try again.")
    }

    companion object {
        private const val KEY_ACCOUNT = "avatar_key"
        private const val KEY_ENROLLED = "avatar_account"
        private const val KEY_TICKET = "avatar_enroll_ticket"
        private const val KEY_BLINDING = "avatar_enroll_blinding"
        private const val KEY_SUPPORT = "avatar_support_code"
        private const val KEY_LAST = "avatar_last_time"
        private const val KEY_CONSENT = "avatar_consent"

        /**
         * Shown for both "already_enrolled" and "ticket_spent".
         */
        private const val ENROLLED_ELSEWHERE =
            "Avatar Studio is already set up for this account on another phone. " +
                "Restore your backup on this phone to use it here."
    }
}

/** Makes [jpeg] this account's own profile photo, one version above the last; publishing it is the caller's step. */
internal suspend fun Messenger.setOwnPhoto(jpeg: ByteArray, fromAvatarStudio: Boolean) = work {
    store.db.insertWithOnConflict("profile_photo", null, ContentValues().apply {
        put("owner", "@me"); put("version", store.profilePhotoVersion("@me") + 1); put("jpeg", jpeg)
        put("from_avatar", if (fromAvatarStudio) 1 else 0); put("updated_at", clock())
    }, SQLiteDatabase.CONFLICT_REPLACE)
    backupOutOfDate()
}
