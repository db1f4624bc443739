/*
 * Keeps the account's own gallery and the galleries contacts share with it, storing rows in the
 * encrypted tables gallery_own, gallery_contact, gallery_profile and gallery_mark and small state
 * in the settings store. Writes to the own gallery go through locked, which holds mutex, runs the
 * block via io and then bumps changes so observers refresh. Calls to the gallery service go
 * through net, which turns failures into readable GalleryProblem messages. Every upload or publish
 * first calls enrolled to get the key and the service account. Incoming shares arrive through
 * received, which keeps only newer versions and may seal media keys to the vault; publish writes a
 * manifest of public items, and beforeShare renews private tokens after a contact is gone.
 */
package app.spirit.messenger.data

import android.content.ContentValues
import app.relay.crypto.CryptoFailure
import app.relay.crypto.OrderAccount
import app.relay.crypto.PinLayer
import app.relay.crypto.SealedAttachment
import app.relay.crypto.TicketBlinder
import app.relay.crypto.Tickets
import app.spirit.messenger.data.CaptureArtifactCrypto.decrypt
import app.spirit.messenger.data.CaptureArtifactCrypto.encrypt
import app.relay.crypto.native_.CryptoAccount
import app.relay.storage.GalleryRow
import app.relay.storage.PinGuard
import app.relay.storage.SecureDatabase
import app.spirit.identity.ContactMessage
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GalleryException
import app.spirit.identity.GalleryIds
import app.spirit.identity.GalleryKind
import app.spirit.identity.GalleryManifest
import app.spirit.identity.GalleryOwnEntry
import app.spirit.identity.GallerySealed
import app.spirit.identity.GalleryShare
import app.spirit.identity.GalleryShop
import app.spirit.identity.GalleryVisibility
import app.spirit.identity.Json
import app.spirit.identity.ProtectedMediaPolicy
import app.spirit.identity.asObject
import app.spirit.messenger.variant.FullFeatures
import com.google.zxing.Result
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.max
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * The account's own gallery and the galleries contacts share with it.
 * Everything mutable lives in the encrypted database and the settings store.
 */
class PhoneGallery(
	val client: GalleryClient?,
	val enrollSpki: ByteArray?,
	val store: SecureDatabase,
	val settings: SettingsStore,
	val stateKey: () -> ByteArray,
	val link: Result,
	val backupChanged: () -> Unit,
	val vault: KeyringSpiritModeAccess?,
) {

	/**
	 * Time source for nextTime, which guards against this wall clock going backwards.
	 */
	val clock: () -> Long = { System.currentTimeMillis() }

	val verifyIdentity: (ByteArray, ByteArray, ByteArray) -> Boolean =
		{ spki, data, signature -> runCatching { Signature.getInstance("Ed25519").run {
			initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))); update(data); verify(signature) } }.getOrDefault(false) }

	/**
	 * open decrypts through this value, passing the key, digest and optional size stored in a
	 * GallerySealed.
	 */
	val decryptBlob: (ByteArray, ByteArray, ByteArray, Long?) -> ByteArray =
		{ blob, key, digest, size -> decrypt(ByteArrayInputStream(blob), key, digest, size ?: blob.size.toLong()) }

	/**
	 * Held by locked for the whole block and taken by beforeShare with tryLock, so own-gallery
	 * writes do not interleave; a kotlinx Mutex is not reentrant, so a locked block must not call
	 * locked or beforeShare again.
	 */
	val mutex = Mutex()
	/**
	 * Source of the 32-byte random access tokens for private items.
	 */
	val random = SecureRandom()

	/** Bumped on every gallery state change; the UI keys off this. */
	val changes = MutableStateFlow(0L)

	/**
	 * Public galleries keyed by contact id; when read, their item views are merged with
	 * publicThumbs, which is keyed by item id.
	 */
	val publicProfiles = ConcurrentHashMap<String, ContactGallery>()
	val publicThumbs = ConcurrentHashMap<String, ByteArray>()
	val prepared = HashMap<String, ByteArray>()
	val protectedItems = ProtectedItems(this)
	val protectedV2Items = ProtectedV2Items(this)

	// --- Own gallery ------------------------------------------------------

	suspend fun add(media: GalleryMedia, request: GallerySettings) {
		// Runs addOwnItem under the mutex; changes is bumped even if it throws.
		locked { addOwnItem(media, request) }
	}

	/** Issues fresh tokens for every private item, once a renewal was requested. */
	suspend fun beforeShare() {
		// The flag is set by contactGone and cleared only after every private item was renewed, so
		// a failure part way leaves it set and the next call renews all of them again.
		if (settings.setting("gallery_renew_tokens") == null) return
		// Fails at once instead of waiting when another gallery write holds the mutex.
		if (!mutex.tryLock()) error("gallery busy")
		try {
			// Returning here still passes through finally, which releases the mutex; the renewal
			// flag stays set.
			val client = client ?: return
			val key = enrolled()
			for ((own, thumb) in ownEntries()) {
				val item = own.entry
				// Public items and items without a token have no token a departed contact could
				// reuse.
				if (item.public || item.token == null) continue
				// 32 random bytes encode to 43 URL-safe characters without padding; the raw bytes
				// are zeroed once encoded.
				val bytes = ByteArray(32)
				random.nextBytes(bytes)
				val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
				bytes.fill(0)
				// The service gets the new token before the row is rewritten, so the stored token
				// changes only after the call succeeded.
				net { client.renewToken(item, token, key, this) }
				// Copy of the entry with only the token replaced; public stays false.
				val renewed = GalleryEntry(item.id, item.kind, false, item.caption, item.allowDownload,
					item.durationMs, item.width, item.height, item.media, item.thumb, token, item.policy)
				val data = buildString {
					Json.write(this, mapOf(
						"entry" to renewed.wire(),
						"cover" to own.cover,
						"position" to own.position,
						"at" to own.addedAt,
					))
				}
				val values = ContentValues()
				values.put("id", item.id)
				values.put("position", own.position)
				values.put("data", data)
				values.put("thumb", thumb)
				// Replaces the row under the same id, keeping position, cover flag and added time,
				// so the gallery order is unchanged.
				store.db.insertWithOnConflict("gallery_own", null, values, SQLiteDatabase.CONFLICT_REPLACE)
			}
			// Unlike locked, nothing here bumps changes; only the version and the backup signal
			// mark the share as changed.
			settings.saveSetting("gallery_renew_tokens", null)
			val version = settings.setting("gallery_version")?.toLongOrNull() ?: 0L
			settings.saveSetting("gallery_version", (version + 1).toString())
			backupChanged()
		} finally {
			mutex.unlock()
		}
	}

	/**
	 * Recording the burned mark before deleting the row keeps received from storing the item again
	 * from a later share, since received drops ids found in this contact's burned marks.
	 */
	fun burn(contactId: String, id: String) {
		store.markGallery(contactId, id, "burned")
		store.db.delete("gallery_contact", "contact_id = ? AND id = ?", arrayOf(contactId, id))
		changes.value = changes.value + 1
	}

	@Throws(NoSuchAlgorithmException::class)
	suspend fun changedShare(republish: Boolean) {
		// A missing or unreadable version counts as 0, so the first change stores "1".
		val version = settings.setting("gallery_version")?.toLongOrNull() ?: 0L
		settings.saveSetting("gallery_version", (version + 1).toString())
		if (republish) publish()
		backupChanged()
		changes.value = changes.value + 1
	}

	fun checkedPublicProfile(contactId: String): ContactGallery? {
		val gallery = publicProfiles[contactId] ?: return null
		// Returns a copy whose views carry the thumbnail fetched into publicThumbs when there is
		// one, and otherwise the view's own.
		return ContactGallery(
			gallery.displayName,
			gallery.bio,
			gallery.cover?.let { withThumb(it, publicThumbs[it.id]) },
			gallery.shop,
			gallery.items.mapTo(ArrayList()) { withThumb(it, publicThumbs[it.id]) },
		)
	}

	/**
	 * Fetches the gallery published for the messenger identity [identityKey] and keeps it for
	 * checkedPublicProfile under its profile id, which it gives back with the gallery. A profile
	 * that isn't the key's own, or whose signature by the key doesn't hold, is refused.
	 */
	suspend fun find(identityKey: String): Pair<String, ContactGallery> {
		val client = client ?: throw GalleryProblem("Your gallery isn't available in this version of Spirit yet.")
		val published = net { client.profile(identityKey) }
		val profile = GalleryIds.profile(identityKey)
		val manifest = (published["manifest"] as? String)?.let { runCatching { asObject(Json.parse(it)) }.getOrNull() }
		val signature = (published["signature"] as? String)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
		// The identity key is the raw Ed25519 key; verifyIdentity takes it in its X.509 form.
		val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) +
			Base64.getDecoder().decode(identityKey)
		if (manifest == null || signature == null || published["profile"] != profile || manifest["profile"] != profile ||
			!verifyIdentity(spki, "spirit-gallery-profile-v1\n$profile".toByteArray(Charsets.UTF_8), signature)) {
			throw GalleryProblem("This gallery couldn't be checked.")
		}
		val items = (manifest["items"] as? List<*>).orEmpty().mapTo(ArrayList()) { value ->
			val item = asObject(value)
			GalleryItemView(item["id"] as String, GalleryKind.ofWire(item["kind"] as String), true, null,
				item["caption"] as String?, item["allowDownload"] == true, (item["durationMs"] as Number?)?.toLong() ?: 0L,
				(item["width"] as Number).toInt(), (item["height"] as Number).toInt(), null)
		}
		// The manifest names the cover only by id; it is a public photo.
		val cover = (manifest["cover"] as? String)?.let { GalleryItemView(it, GalleryKind.Photo, true, null, null, false, 0L, 0, 0, null) }
		val shop = (manifest["shop"] as? Map<*, *>)?.let { runCatching { GalleryShop(it["id"] as String, it["handle"] as String) }.getOrNull() }
		val gallery = ContactGallery(manifest["displayName"] as String?, manifest["bio"] as String?, cover, shop, items)
		publicProfiles[profile] = gallery
		return profile to gallery
	}

	fun contactEntries(contactId: String): ArrayList<Pair<GalleryEntry, ByteArray?>> =
		store.galleryOf(contactId).mapNotNullTo(ArrayList()) { row ->
			runCatching {
				// Anything other than whitespace after the value rejects the row, for example two
				// objects written back to back.
				GalleryEntry.parse(asObject(Json.parse(row.data)))
			}.getOrNull()?.let { it to row.thumb }
		}

	/** A contact's shared gallery as views, or null when no readable share is stored. */
	suspend fun contactGallery(contactId: String): ContactGallery? = io {
		PhoneGalleryContactGallery2(this, contactId, null, 0).invokeSuspend(kotlin.Result.success(Unit)) as ContactGallery?
	}

	fun contactGone(contactId: String) {
		val db = store.db
		// Both tables are cleared in one transaction, so a crash never leaves items without their
		// profile row or the reverse.
		db.beginTransaction()
		try {
			db.delete("gallery_contact", "contact_id = ?", arrayOf(contactId))
			db.delete("gallery_profile", "contact_id = ?", arrayOf(contactId))
			db.setTransactionSuccessful()
		} finally {
			db.endTransaction()
		}
		// Saving null clears the setting.
		settings.saveSetting("gallery_sent:$contactId", null)
		// The departed contact may hold tokens of private items, so those get renewed.
		if (ownEntries().any { !it.first.entry.public }) {
			settings.saveSetting("gallery_renew_tokens", "1")
		}
		changes.value = changes.value + 1
	}

	/** The gallery key, created and enrolled on first use. */
	suspend fun enrolled(): Key {
		// Both the client and enrollSpki are needed; without either, every gallery operation that
		// needs the key fails with this message.
		val client = client ?: throw GalleryProblem(
			"Your gallery isn't available in this version of Spirit yet.")
		val enrollSpki = enrollSpki ?: throw GalleryProblem(
			"Your gallery isn't available in this version of Spirit yet.")
		// First use generates an account, exports it encrypted with stateKey and zeroes that
		// secret even if the save fails; backupChanged is signalled afterwards.
		val key = storedKey() ?: run {
			val account = OrderAccount(CryptoAccount.generate())
			val secret = stateKey()
			try {
				settings.saveSetting("gallery_key", account.export(secret))
			} finally {
				secret.fill(0)
			}
			backupChanged()
			Key(account)
		}
		// Once the service account is stored, the key is already enrolled and no ticket is needed.
		if (settings.setting("gallery_account") != null) return key
		// The ticket and the blinding state survive a failed call, so a retry
		// does not spend a second ticket.
		val ticket = settings.setting("gallery_enroll_ticket")?.let { Base64.getUrlDecoder().decode(it) } ?: run {
			// The blinding state is written before fetchGalleryTicket runs, so a retry after a
			// crash resumes the same blinding instead of blinding afresh.
			val state = settings.setting("gallery_enroll_blinding")
			val blinder = if (state != null) TicketBlinder.resume(Base64.getDecoder().decode(state))
			else Tickets.blind(5, enrollSpki).also { fresh ->
				settings.saveSetting("gallery_enroll_blinding", Base64.getEncoder().encodeToString(fresh.exportState()))
			}
			val messenger = link.text as Messenger
			// A fetched ticket is stored before the blinding state is dropped, so at every point
			// either the ticket or the state to resume it is on disk.
			messenger.work { messenger.fetchGalleryTicket(enrollSpki, blinder) }.also { fetched ->
				settings.saveSetting("gallery_enroll_ticket",
					Base64.getUrlEncoder().withoutPadding().encodeToString(fetched))
				settings.saveSetting("gallery_enroll_blinding", null)
			}
		}
		// client.find turns the key and ticket into the account value; the ticket is cleared only
		// after that value is saved, so a failure here retries with the same ticket.
		val account = net { client.find(key, ticket) }
		settings.saveSetting("gallery_account", account)
		settings.saveSetting("gallery_enroll_ticket", null)
		backupChanged()
		return key
	}

	fun entryOf(owner: GalleryOwner, id: String): GalleryEntry? {
		// A null contactId means the own gallery; otherwise the contact's items are searched first
		// and then the cover kept in the contact's profile row, which holds no item list of its
		// own.
		val contactId = owner.contactId
			?: return ownEntries().firstOrNull { it.first.entry.id == id }?.first?.entry
		contactEntries(contactId).firstOrNull { it.first.id == id }?.first?.let { return it }
		val row = store.galleryProfileOf(contactId) ?: return null
		val share = runCatching {
			GalleryShare.parse(asObject(Json.parse(row.data)))
		}.getOrNull()
		return share?.cover?.takeIf { it.id == id }
	}

	/**
	 * Every store access in the suspending API runs through OrderRules.onStore with this store.
	 */
	suspend fun <T> io(block: suspend () -> T): T = OrderRules.onStore({ store.db.isOpen }, block)

	/**
	 * The block runs inside io while the mutex is held, and changes is bumped in finally so
	 * observers refresh after failures too.
	 */
	suspend fun <T> locked(block: suspend () -> T): T = mutex.withLock {
		try {
			io(block)
		} finally {
			changes.value = changes.value + 1
		}
	}

	fun migrateToVault(): Int {
		// Returns 0 without a vault, without a readable vault key, or when migration throws;
		// changes is bumped only if something moved.
		val vault = vault ?: return 0
		val publicKey = vaultPublicKey() ?: return 0
		val migrated = runCatching { OrderRules.migrate(store, publicKey, vault::sealToVault) }.getOrDefault(0)
		if (migrated > 0) changes.value = changes.value + 1
		return migrated
	}

	/** Runs a gallery service call, turning its failures into messages a person can read. */
	suspend fun <T> net(block: suspend () -> T): T {
		// Catch order matters: cancellation is rethrown untouched so coroutines still stop, and a
		// GalleryProblem from a nested net call passes through instead of being replaced by a
		// generic message.
		try {
			return block()
		} catch (e: CancellationException) {
			throw e
		} catch (e: GalleryProblem) {
			throw e
		} catch (e: UserFacingException) {
			throw GalleryProblem(e.message ?: "Something went wrong. Please try again.")
		} catch (e: GalleryException) {
			// Service error codes map to fixed messages; an unknown code gets the generic one.
			throw GalleryProblem(when (e.code) {
				"busy_today", "unavailable", "storage_limit" ->
					"The gallery can't take more right now. Please try again later."
				"ticket_spent", "already_enrolled" ->
					"Your gallery is already set up for this account on another phone. Restore your backup on this phone to use it here."
				"video_disabled" -> "Adding videos is paused right now. You can still add photos."
				"video_refused", "photo_refused" -> "That file couldn't be added. Please choose it again in Spirit."
				"too_long" -> "Gallery videos can be up to 30 seconds."
				"too_large" -> "That file is too large for the gallery."
				"busy" -> "Another upload is still finishing. Please try again in a moment."
				"disabled" -> "Adding to galleries is paused right now. Please try again later."
				"video_limit" -> "Your gallery already has 6 videos. Remove one to add another."
				"photo_limit" -> "Your gallery already has 20 photos. Remove one to add another."
				else -> "We couldn't do that right now. Please try again."
			})
		} catch (e: Exception) {
			// Any other exception, such as an IOException, is reported as a connection problem.
			throw GalleryProblem("Your gallery could not be reached. Check your connection and try again.")
		}
	}

	/** A strictly increasing timestamp, even if the clock goes back. */
	fun nextTime(): Long {
		// Example: with 1005 saved and the clock at 1000 the result is 1006; with the clock then
		// at 2000 it is 2000. The result is saved, so the order holds across restarts.
		val now = clock()
		val last = settings.setting("gallery_last_time")?.toLongOrNull() ?: 0L
		val next = max(now, last + 1)
		settings.saveSetting("gallery_last_time", next.toString())
		return next
	}

	fun open(sealed: GallerySealed, blob: ByteArray): ByteArray =
		decryptBlob(blob, sealed.key, sealed.digest, sealed.size)

	/**
	 * The own gallery as its screens show it: the items in position order apart from the cover, the
	 * cover, name, bio and their visibility, the shop flag and the breach notice a contact's report
	 * raised.
	 */
	suspend fun own(): OwnGallery = io {
		val entries = ownEntries().sortedBy { it.first.position }
		val cover = entries.firstOrNull { it.first.cover }
		OwnGallery(
			client != null && enrollSpki != null,
			entries.filter { !it.first.cover }.mapTo(ArrayList()) { view(it.first.entry, it.second) },
			cover?.let { view(it.first.entry, it.second) },
			settings.setting("gallery_name"), vis("gallery_name_visibility"),
			settings.setting("gallery_bio"), vis("gallery_bio_visibility"), vis("gallery_cover_visibility"),
			settings.setting("gallery_show_shop") == "1", settings.setting("gallery_breach_notice") == "1",
		)
	}

	/**
	 * Rows PinLayer.decodeOwn cannot read are skipped; the thumb column is passed along unchanged.
	 */
	fun ownEntries(): ArrayList<Pair<GalleryOwnEntry, ByteArray?>> =
		store.galleryOwn().mapNotNullTo(ArrayList()) { row ->
			runCatching { PinLayer.decodeOwn(row.data) }.getOrNull()?.let { it to row.thumb }
		}

	/** A contact's protected item that is neither burned nor public. */
	fun protectedRow(contactId: String, id: String): Pair<GalleryEntry, GalleryRow> {
		// The query returns one row per matching burned mark; any row means the item is burned.
		val burned = store.db.rawQuery(
			"SELECT 1 AS one FROM gallery_mark WHERE contact_id = ? AND id = ? AND mark = ?",
			arrayOf(contactId, id, "burned"),
		).use { cursor ->
			buildList { while (cursor.moveToNext()) add(true) }
		}
		if (burned.isEmpty()) {
			val row = store.galleryOf(contactId).firstOrNull { it.id == id }
			if (row != null) {
				// Only an entry with a policy that is not public counts; a public, unprotected or
				// unreadable item fails with the same message as a burned or missing one.
				val entry = runCatching {
					GalleryEntry.parse(asObject(Json.parse(row.data)))
				}.getOrNull()?.takeIf { it.policy != null && !it.public }
				if (entry != null) return entry to row
			}
		}
		throw UserFacingException("This protected item is no longer available.")
	}

	fun publicContent(): Boolean {
		// True if any own item is public, or a saved name or bio is visible to Everyone; && binds
		// tighter than ||, so each setting is checked against its own visibility.
		if (ownEntries().map { it.first }.any { it.entry.public }) return true
		return settings.setting("gallery_name") != null && vis("gallery_name_visibility") == GalleryVisibility.Everyone ||
			settings.setting("gallery_bio") != null && vis("gallery_bio_visibility") == GalleryVisibility.Everyone
	}

	fun publicEntry(contactId: String, id: String): GalleryItemView? {
		val gallery = publicProfiles[contactId] ?: return null
		// Searches the items first, then the cover.
		return gallery.items.firstOrNull { it.id == id } ?: gallery.cover?.takeIf { it.id == id }
	}

	// --- Publishing -------------------------------------------------------

	@Throws(NoSuchAlgorithmException::class)
	suspend fun publish() {
		// Without a client nothing is published; with no enrolled account and nothing public,
		// enrolled is never reached, so no enrollment happens just to publish nothing.
		val client = client ?: return
		if (settings.setting("gallery_account") == null && !publicContent()) return
		val key = enrolled()
		// A gallery with nothing public publishes nothing; an earlier one is withdrawn.
		if (!publicContent()) {
			// Unpublish is called only when a version was published before, and the marker is
			// cleared only after that call succeeded.
			if (settings.setting("gallery_published") == null) return
			net { client.unpublish(key, this) }
			settings.saveSetting("gallery_published", null)
			return
		}
		val entries = ownEntries().map { it.first }
		// The cover counts only when it is public; a private cover is left out of both the cover
		// field and the items.
		val cover = entries.firstOrNull { it.cover && it.entry.public }
		// Example: gallery_published "3" gives version 4; nothing published yet gives 1.
		val version = (settings.setting("gallery_published")?.toLongOrNull() ?: 0L) + 1
		val messenger = link.text as Messenger
		val identity = messenger.work { messenger.engine.publicIdentity().ed25519 }
		// The profile id is derived from the messenger's identity key, so it stays the same across
		// publications.
		val profile = GalleryIds.profile(identity)
		val name = settings.setting("gallery_name")
			?.takeIf { vis("gallery_name_visibility") == GalleryVisibility.Everyone }
		val bio = settings.setting("gallery_bio")
			?.takeIf { vis("gallery_bio_visibility") == GalleryVisibility.Everyone }
		val coverId = cover?.entry?.id
		val shop = shopCard()
		// Items keep their stored position order; the cover and private items are excluded.
		val items = entries.filter { !it.cover && it.entry.public }
			.sortedBy { it.position }
			.map {
				val entry = it.entry
				GalleryManifest.Item(entry.id, entry.kind, entry.caption, entry.allowDownload,
					entry.durationMs, entry.width, entry.height)
			}
		// Null fields are dropped from each item and from the manifest, and durationMs is written
		// only when above 0, so a photo carries no duration field.
		val manifest = buildString {
			Json.write(this, mapOf(
				"v" to 1L,
				"profile" to profile,
				"version" to version,
				"displayName" to name,
				"bio" to bio,
				"cover" to coverId,
				"shop" to shop?.let { mapOf("id" to it.shopId, "handle" to it.handle) },
				"items" to items.map { item ->
					mapOf(
						"id" to item.id,
						"kind" to item.kind.wire,
						"caption" to item.caption,
						"allowDownload" to item.allowDownload,
						"durationMs" to item.durationMs.takeIf { it > 0 },
						"width" to item.width.toLong(),
						"height" to item.height.toLong(),
					).filterValues { it != null }
				},
			).filterValues { it != null })
		}
		// The manifest is uploaded first and its asset id and key are passed to publish;
		// gallery_published is saved only after publish succeeds, so a failed attempt reuses the
		// same version number.
		val (assetId, assetKey) = messenger.work { messenger.uploadManifest(manifest) }
		net { client.publish(assetId, manifest, assetKey, key, this) }
		settings.saveSetting("gallery_published", version.toString())
	}

	// --- Inbound ----------------------------------------------------------

	/** Stores a gallery a contact shared, if it is newer than the one held. */
	fun received(contactId: String, incoming: Boolean, message: ContactMessage.Gallery) {
		// Messages this account sent are ignored.
		if (!incoming) return
		val share = message.share
		val version = share.version
		val current = store.galleryProfileOf(contactId)
		// A share whose version equals or is below the stored one is ignored.
		if (current != null && current.version >= version) return
		val burned = store.galleryMarks(contactId, "burned")
		val publicKey = vaultPublicKey()
		// Burned items and videos longer than 30500 ms are skipped; positions are renumbered 0, 1,
		// 2 in share order after filtering, so no gaps remain.
		val rows = share.items
			.filter { it.id !in burned && (it.kind != GalleryKind.Video || it.durationMs <= 30500L) }
			.mapIndexed { index, entry ->
				val position = index.toLong()
				// Key version 1 rows keep the entry as it was sent, including any media key.
				var row = GalleryRow(entry.id, position, buildString { Json.write(this, entry.wire()) }, null, null, 1)
				// With a vault, the media key is kept sealed to it instead of in the clear.
				if (publicKey != null && OrderRules.hasClearKey(entry)) {
					// If sealing fails the row stays at key version 1 with the clear key; on
					// success the stored entry is stripped and vault_key holds the tag and sealed
					// key at key version 2, the form vaultSealed reads back.
					val sealed = runCatching {
						vault!!.sealToVault(publicKey, OrderRules.itemAad(contactId, entry.id), entry.media!!.key!!)
					}.getOrNull()
					if (sealed != null) {
						row = GalleryRow(entry.id, position,
							buildString { Json.write(this, OrderRules.stripped(entry).wire()) }, null,
							OrderRules.encode(OrderRules.tag(publicKey), sealed), 2)
					}
				}
				row
			}
		val profile = buildString {
			// The profile row keeps the share without its items, which live in gallery_contact.
			Json.write(this, GalleryShare(share.version, share.displayName, share.bio, share.cover, share.shop,
				emptyList()).wire())
		}
		val db = store.db
		db.beginTransaction()
		try {
			// Thumbnails are fetched separately, so the ones already held are kept.
			val thumbs = store.galleryOf(contactId).associate { it.id to it.thumb }
			// All rows of the contact are replaced, so items missing from the new share disappear.
			db.delete("gallery_contact", "contact_id = ?", arrayOf(contactId))
			for (row in rows) {
				val values = ContentValues()
				values.put("contact_id", contactId)
				values.put("id", row.id)
				values.put("position", row.position)
				values.put("data", row.data)
				values.put("thumb", row.thumb ?: thumbs[row.id])
				values.put("vault_key", row.vaultKey)
				values.put("key_version", row.keyVersion)
				db.insert("gallery_contact", null, values)
			}
			val values = ContentValues()
			values.put("contact_id", contactId)
			values.put("version", version)
			values.put("data", profile)
			// Replaces the profile row, so the stored version moves to the one just accepted.
			db.insertWithOnConflict("gallery_profile", null, values, SQLiteDatabase.CONFLICT_REPLACE)
			db.setTransactionSuccessful()
		} finally {
			db.endTransaction()
		}
		changes.value = changes.value + 1
	}

	// --- Shape ------------------------------------------------------------

	suspend fun refreshShop() {
		// Caches the shop as "id|handle", or clears it when the shop is hidden or unavailable.
		val info = if (settings.setting("gallery_show_shop") != "1") null
		else (link.resultMetadata as FullFeatures).market?.stored()
		settings.saveSetting("gallery_shop_card", info?.let { "${it.id}|${it.handle}" })
	}

	suspend fun setCover(media: GalleryMedia, visibility: GalleryVisibility) {
		locked { replaceCover(media, visibility) }
	}

	suspend fun setProfile(
		name: String?, nameVisibility: GalleryVisibility,
		bio: String?, bioVisibility: GalleryVisibility,
		showShop: Boolean,
	) {
		locked {
			settings.saveSetting("gallery_name", name)
			settings.saveSetting("gallery_name_visibility", nameVisibility.wire)
			settings.saveSetting("gallery_bio", bio)
			settings.saveSetting("gallery_bio_visibility", bioVisibility.wire)
			// Null name or bio clears its setting; the shop flag is stored as "1" or cleared.
			settings.saveSetting("gallery_show_shop", if (showShop) "1" else null)
			// Contacts get the new share, and what is shown to Everyone is published (or withdrawn).
			changedShare(true)
		}
	}

	suspend fun shopCard(): GalleryShop? {
		// Only the exact value "1" turns the shop on.
		if (settings.setting("gallery_show_shop") != "1") return null
		val info = (link.resultMetadata as FullFeatures).market?.stored() ?: return null
		// A GalleryShop that cannot be built yields null, so publish goes on without a shop.
		return runCatching { GalleryShop(info.id, info.handle) }.getOrNull()
	}

	fun storedKey(): Key? {
		val stored = settings.setting("gallery_key") ?: return null
		// The secret from stateKey is zeroed after use, even if restore throws.
		val secret = stateKey()
		try {
			return Key(OrderAccount.restore(stored, secret))
		} finally {
			secret.fill(0)
		}
	}

	suspend fun updateItem(id: String, caption: String?, allowDownload: Boolean, policy: ProtectedMediaPolicy?, public: Boolean) {
		locked {
			// An unknown id returns without writing, though locked still bumps changes.
			val (own, thumb) = ownEntries().firstOrNull { it.first.entry.id == id } ?: return@locked
			val item = own.entry
			// A change of audience uploads the item again (public items go up as they are, others
			// sealed with a token), and the old copy is dropped here and on the service.
			val base = if (public == item.public) item else upload(
				GalleryMedia(item.kind, media(GalleryOwner(null, null), item.id), thumb, item.width, item.height, item.durationMs, false),
				item.kind.wire, public, caption, allowDownload, policy.takeIf { !public },
			).also { fresh ->
				client?.let { c ->
					try {
						net { c.delete(item.id, enrolled(), nextTime()) }
					} catch (e: Exception) {
						runCatching { c.delete(fresh.id, enrolled(), nextTime()) }
						throw e
					}
				}
				store.db.delete("gallery_own", "id = ?", arrayOf(item.id))
			}
			// Caption, download permission and policy are replaced, and a null policy removes
			// protection; media, thumb and token are those of the stored copy. Public items carry no policy.
			val updated = GalleryEntry(base.id, item.kind, base.public, caption, allowDownload, item.durationMs,
				item.width, item.height, base.media, base.thumb, base.token, policy.takeIf { !base.public })
			val values = ContentValues()
			values.put("id", base.id)
			values.put("position", own.position)
			values.put("data", buildString {
				Json.write(this, mapOf(
					"entry" to updated.wire(),
					"cover" to own.cover,
					"position" to own.position,
					"at" to own.addedAt,
				))
			})
			values.put("thumb", thumb)
			store.db.insertWithOnConflict("gallery_own", null, values, SQLiteDatabase.CONFLICT_REPLACE)
			// Contacts get the edit, and a public item (before or after) is published again.
			changedShare(item.public || base.public)
		}
	}

	/**
	 * Uploads one item. Public items go up as they are; private ones are
	 * encrypted and get a token. A half-finished upload is deleted again.
	 */
	suspend fun upload(
		media: GalleryMedia, contentType: String, public: Boolean, caption: String?,
		allowDownload: Boolean, policy: ProtectedMediaPolicy?,
	): GalleryEntry {
		val client = client ?: throw GalleryProblem(
			"Your gallery isn't available in this version of Spirit yet.")
		val key = enrolled()
		val duration = if (media.kind == GalleryKind.Video) media.durationMs else null
		if (public) {
			// Public flow: create the item, then upload media and thumbnail. Any failure after
			// create deletes the item with a fresh nextTime timestamp; errors from that delete are
			// ignored so the original failure is the one that propagates.
			val id = net { client.createPublic(contentType, media, duration, key, this) }
			try {
				net { client.putMedia(id, media, key, this) }
				val thumb = media.thumbJpeg
				if (thumb != null) net { client.putThumb(id, thumb, key, this) }
			} catch (e: Exception) {
				try {
					client.delete(id, key, nextTime())
				} catch (_: Throwable) {
				}
				throw e
			}
			return GalleryEntry(id, media.kind, true, caption, allowDownload, media.durationMs, media.width,
				media.height, null, null, null, null)
		}
		// Private flow: media and thumbnail are encrypted locally and only ciphertext is sent,
		// with the same delete-on-failure handling as the public flow.
		val sealedMedia = encryptBlob(media.bytes)
		// A protected item has no thumbnail that could give it away.
		val sealedThumb = if (policy == null) media.thumbJpeg?.let { encryptBlob(it) } else null
		// Fresh token built as in beforeShare, registered with createSealed and kept in the
		// returned entry.
		val bytes = ByteArray(32)
		random.nextBytes(bytes)
		val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
		bytes.fill(0)
		val id = net { client.createSealed(contentType, sealedMedia, duration, token, key, this) }
		try {
			net { client.putSealedMedia(id, sealedMedia, key, this) }
			if (sealedThumb != null) net { client.putSealedThumb(id, sealedThumb, key, this) }
		} catch (e: Exception) {
			try {
				client.delete(id, key, nextTime())
			} catch (_: Throwable) {
			}
			throw e
		}
		// The returned entry keeps the GallerySealed key data for media and thumbnail, not the
		// ciphertext.
		return GalleryEntry(id, media.kind, false, caption, allowDownload, media.durationMs, media.width,
			media.height, sealedMedia.first, sealedThumb?.first, token, policy)
	}

	// --- Vault ------------------------------------------------------------

	fun vaultPublicKey(): ByteArray? {
		val vault = vault ?: return null
		// A vault that fails to give its key counts as no vault.
		return runCatching { vault.vaultPublicKey() }.getOrNull()
	}

	/** The sealed media key of a row, if it was sealed to the current vault key. */
	fun vaultSealed(row: GalleryRow): ByteArray? {
		// Rows below key version 2 hold no sealed key.
		if (row.keyVersion < 2) return null
		val publicKey = vaultPublicKey() ?: return null
		val vaultKey = row.vaultKey
		// The tag is the first 8 bytes of SHA-256 of the vault public key as 16 lowercase hex
		// characters. vault_key has the form "tag:base64"; a missing colon, an empty or different
		// tag, as after the vault key changed, or bad base64 all yield null.
		val tag = MessageDigest.getInstance("SHA-256").digest(publicKey)
			.copyOf(8).joinToString("") { "%02x".format(it) }
		if (vaultKey == null) return null
		val colon = vaultKey.indexOf(':')
		if (colon <= 0 || vaultKey.substring(0, colon) != tag) return null
		return runCatching { Base64.getDecoder().decode(vaultKey.substring(colon + 1)) }.getOrNull()
	}

	fun vis(setting: String): GalleryVisibility {
		val value = settings.setting(setting)
		// A missing or unknown value falls back to GalleryVisibility.DEFAULT.
		return GalleryVisibility.entries.firstOrNull { it.wire == value } ?: GalleryVisibility.DEFAULT
	}

	/**
	 * Wraps the account passed to every gallery service call.
	 */
	class Key(val account: OrderAccount)

	/**
	 * Besides the backed-up setting names, holds stateless helpers for sealing blobs, settings
	 * keys and item views.
	 */
	companion object {
		/** Settings that travel with the backup. */
		@JvmField
		val BACKED_UP = setOf(
			"gallery_name", "gallery_name_visibility", "gallery_bio", "gallery_bio_visibility",
			"gallery_cover_visibility", "gallery_show_shop", "gallery_version", "gallery_published",
		)

		@JvmStatic
		@Throws(CryptoFailure::class, IOException::class)
		fun encryptBlob(bytes: ByteArray): Pair<GallerySealed, ByteArray> {
			// The whole input and the ciphertext are held in memory; the key, digest and blob size
			// are returned with the ciphertext.
			val stream = ByteArrayOutputStream()
			val attachment: SealedAttachment = encrypt(ByteArrayInputStream(bytes), bytes.size.toLong(), stream)
			val sealed = GallerySealed(attachment.key, attachment.digest, attachment.blobSize)
			return sealed to stream.toByteArray()
		}

		/**
		 * Example: contact "c1" and item "x" give "gallery_pv2:c1:x".
		 */
		@JvmStatic
		fun v2Key(contactId: String, id: String): String = "gallery_pv2:$contactId:$id"

		@JvmStatic
		fun view(entry: GalleryEntry, thumb: ByteArray?): GalleryItemView {
			// A protected item never carries a thumbnail in its view, whatever thumb is passed.
			val policy = entry.policy
			return GalleryItemView(entry.id, entry.kind, entry.public, policy, entry.caption, entry.allowDownload,
				entry.durationMs, entry.width, entry.height, if (policy != null) null else thumb)
		}

		/**
		 * Prefers the given thumb and keeps the view's own when it is null.
		 */
		@JvmStatic
		fun withThumb(view: GalleryItemView, thumb: ByteArray?): GalleryItemView =
			GalleryItemView(view.id, view.kind, view.public_, view.protectedPolicy, view.caption,
				view.allowDownload, view.durationMs, view.width, view.height, thumb ?: view.thumb)
	}
}
