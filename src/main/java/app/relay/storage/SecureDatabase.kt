/*
 * Stores and reads the relay app's local state in an SQLCipher database: the account, contacts,
 * contact requests, messages and attachments, inbound and outbound envelopes, wallet vouchers,
 * market orders, gallery rows, privacy and spirit modes, and a thumbnail cache. Reads run a raw
 * query, map each cursor row through the companion helpers into a list, and single-row lookups
 * then take firstOrNull. Writes that touch several tables run between beginTransaction and
 * endTransaction, so they commit together or roll back together. Inbound data arrives through
 * storeIncoming, which drops envelope ids already seen, and completeEnvelope, which turns an
 * envelope into a message through insertMessage. insertMessage rejects duplicates and wire ids
 * that deleteMessage has tombstoned. The wrapper owns the handle it is given, and close() closes
 * it.
 */
package app.relay.storage

import android.content.ContentValues
import android.database.Cursor
import java.util.Base64
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Each method works directly on db. Singleton tables (account, backup_state, crypto_identity) are
 * always read and written at id = 1.
 */
class SecureDatabase(val db: SQLiteDatabase) : AutoCloseable {

    /**
     * Returns the one account row, or null before saveAccount has written it. discoverable is
     * stored as 0/1 and only 1 reads as true. The fallback key and signature columns may be NULL.
     */
    fun account(): AccountRecord? =
        db.rawQuery("SELECT * FROM account WHERE id = 1", null).use { cursor ->
            buildList {
                // The WHERE clause pins id to 1, so at most one row is collected and firstOrNull
                // picks it.
                while (cursor.moveToNext()) {
                    add(
                        AccountRecord(
                            cursor.getStringColumn("username"),
                            cursor.getLongColumn("discoverable") == 1L,
                            cursor.getStringColumn("intro_mailbox_id"),
                            cursor.getStringColumn("intro_read"),
                            cursor.getStringColumn("intro_admin"),
                            strOrNull(cursor, "own_fallback_key"),
                            strOrNull(cursor, "own_fallback_signature")
                        )
                    )
                }
            }
        }.firstOrNull()

    fun addColumnIfMissing(table: String, column: String, definition: String) {
        val exists = db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndexOrThrow("name")
            // generateSequence ends at the first null, which is when the cursor runs out, and any
            // stops reading as soon as a name matches.
            generateSequence { if (cursor.moveToNext()) cursor.getString(nameIndex) else null }
                .any { it == column }
        }
        if (!exists) {
            // Rows that already exist get the default given in definition, or NULL if it gives
            // none.
            db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
        }
    }

    /**
     * Sets the receipt on the user's OUTGOING messages whose wire ids are in ids. The whole batch
     * runs in one transaction. Ids that match no row update nothing and raise no error.
     */
    fun applyReceipt(contactId: String, ids: List<String>, receipt: Receipt) {
        db.beginTransaction()
        try {
            for (id in ids) {
                // A read receipt always wins; weaker receipts only fill an empty slot.
                val condition = if (receipt == Receipt.READ) "contact_id = ? AND wire_id = ? AND direction = ?"
                else "contact_id = ? AND wire_id = ? AND direction = ? AND receipt IS NULL"
                // Example: a message already holds a non-READ receipt. Applying another non-READ
                // receipt matches no row because receipt IS NULL fails. Applying READ overwrites
                // it.
                db.update(
                    "message", ContentValues().apply {
                        // Stored as the enum name, and messageFrom parses it back with
                        // Receipt.valueOf.
                        put("receipt", receipt.name)
                    }, condition,
                    arrayOf(contactId, id, "OUTGOING")
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the first attachment row for the message, or null. If several rows share the message
     * id, the query gives no ordering that decides which one is returned.
     */
    fun attachment(messageId: String): AttachmentRecord? =
        attachmentWhere("message_id = ?", arrayOf(messageId)).firstOrNull()

    /**
     * where is an SQL fragment whose ? placeholders are bound from args in order. attachment,
     * finishProtected, removeMessageExtras and transformChat all read attachments through it.
     */
    fun attachmentWhere(where: String, args: Array<String>): List<AttachmentRecord> =
        db.rawQuery("SELECT * FROM attachment WHERE $where", args).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(attachmentFrom(cursor))
            }
        }

    /**
     * Returns false when there is no backup_state row at all, for example after
     * saveBackupKeys(null). Otherwise it is true only when dirty is 1.
     */
    fun backupDirty(): Boolean =
        db.rawQuery("SELECT dirty FROM backup_state WHERE id = 1", null).use {
            buildList {
                while (it.moveToNext()) add(it.getLongColumn("dirty") == 1L)
            }
        }.firstOrNull() ?: false

    /**
     * Returns the wrapped key string saved by saveBackupKeys, or null when no backup state exists.
     */
    fun backupKeys(): String? =
        db.rawQuery("SELECT wrapped_keys FROM backup_state WHERE id = 1", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getStringColumn("wrapped_keys"))
            }
        }.firstOrNull()

    /**
     * Returns all blocked identities sorted by username.
     */
    fun blocked(): List<BlockedIdentity> =
        db.rawQuery("SELECT * FROM blocked ORDER BY username", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val ed25519 = cursor.getStringColumn("ed25519")
                    val username = cursor.getStringColumn("username")
                    val at = cursor.getLongColumn("at")
                    // The constructor takes at first, then ed25519, then username, which is not
                    // the order the columns are read in.
                    add(BlockedIdentity(at, ed25519, username))
                }
            }
        }

    /**
     * Returns the cached JPEG for key, or null on a miss. On a hit, used_at is set to now, so
     * saveCachedThumb's age and size eviction treat the entry as freshly used. A miss writes
     * nothing.
     */
    fun cachedThumb(key: String): ByteArray? {
        val bytes = db.rawQuery("SELECT jpeg FROM thumb_cache WHERE key = ?", arrayOf(key)).use {
            buildList {
                while (it.moveToNext()) add(it.getBlob(0))
            }
        }.firstOrNull() ?: return null
        // This runs outside any transaction, separately from the read above.
        db.update(
            "thumb_cache", ContentValues().apply {
                put("used_at", System.currentTimeMillis())
            }, "key = ?", arrayOf(key)
        )
        return bytes
    }

    fun checkpoint() {
        try {
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { cursor ->
                cursor.moveToFirst()
            }
        } catch (e: Throwable) {
            // A failed checkpoint is not fatal.
        }
    }

    /**
     * Writes a row for owner with jpeg NULL while keeping the given version. Afterwards
     * profilePhoto returns null, because it requires jpeg IS NOT NULL, but profilePhotoVersion
     * still reports version. CONFLICT_REPLACE swaps out whichever existing row collides on a
     * unique constraint.
     */
    fun clearProfilePhoto(version: Long, from: String) {
        db.insertWithOnConflict(
            "profile_photo",
            null,
            ContentValues().apply {
                put("owner", from)
                put("version", version)
                putNull("jpeg")
                put("from_avatar", 0)
                put("updated_at", System.currentTimeMillis())
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Closes the underlying database. No other method may be called afterwards.
     */
    override fun close() {
        db.close()
    }

    /**
     * Finishes processing an inbox envelope. The optional message is inserted and the envelope row
     * is deleted in one transaction. The envelope is removed even when message is null or
     * insertMessage rejects it, so it is not processed again. The result is true only when a new
     * message row was written.
     */
    fun completeEnvelope(id: String, message: MessageRecord?): Boolean {
        var inserted = false
        db.beginTransaction()
        try {
            // The && short-circuits, so insertMessage is never called for a null message.
            inserted = message != null && insertMessage(message)
            db.delete("inbox_envelope", "id = ?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return inserted
    }

    /**
     * Returns the contact with this id, or null.
     */
    fun contact(contactId: String): ContactIdentity? =
        db.rawQuery("SELECT * FROM contact WHERE contact_id = ?", arrayOf(contactId)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(contactFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Returns the first contact whose username matches exactly, or null.
     */
    fun contactByUsername(username: String): ContactIdentity? =
        db.rawQuery("SELECT * FROM contact WHERE username = ?", arrayOf(username)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(contactFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Returns the protected_media capability value for the contact, or 0 when the contact has no
     * contact_caps row.
     */
    fun contactCapabilities(contactId: String): Int =
        db.rawQuery("SELECT protected_media FROM contact_caps WHERE contact_id = ?", arrayOf(contactId)).use {
            buildList {
                while (it.moveToNext()) {
                    add(it.getLongColumn("protected_media").toInt())
                }
            }
        }.firstOrNull() ?: 0

    /**
     * Reads the same contact_caps row as contactCapabilities plus its two flags. A missing row
     * gives ContactSpiritCaps(0, false, false).
     */
    fun contactSpiritCaps(contactId: String): ContactSpiritCaps =
        db.rawQuery("SELECT * FROM contact_caps WHERE contact_id = ?", arrayOf(contactId)).use {
            buildList {
                while (it.moveToNext()) {
                    add(
                        ContactSpiritCaps(
                            it.getLongColumn("protected_media").toInt(),
                            it.getLongColumn("spirit") == 1L,
                            it.getLongColumn("protected_view") == 1L
                        )
                    )
                }
            }
        }.firstOrNull() ?: ContactSpiritCaps(0, false, false)

    /**
     * Returns every contact sorted by username.
     */
    fun contacts(): List<ContactIdentity> =
        db.rawQuery("SELECT * FROM contact ORDER BY username", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(contactFrom(cursor))
            }
        }

    /**
     * Removes everything stored per contact in one transaction, so a failure leaves all of it in
     * place. The contact row itself goes last. inbox_envelope is matched on its source column and
     * profile_photo on owner; every other table is matched on contact_id. The blocked,
     * seen_envelope, thumb_cache and gallery_own tables are not touched here.
     */
    fun deleteContact(contactId: String) {
        db.beginTransaction()
        try {
            val where = arrayOf(contactId)
            db.delete("message", "contact_id = ?", where)
            db.delete("attachment", "contact_id = ?", where)
            db.delete("outbox", "contact_id = ?", where)
            db.delete("inbox_envelope", "source = ?", where)
            db.delete("crypto_session", "contact_id = ?", where)
            listOf("send_seq", "deleted_wire", "privacy_mode", "privacy_grant").forEach { table ->
                db.delete(table, "contact_id = ?", where)
            }
            db.delete("profile_photo", "owner = ?", where)
            db.delete("protected_media", "contact_id = ?", where)
            db.delete("contact_caps", "contact_id = ?", where)
            listOf("gallery_contact", "gallery_profile", "gallery_mark", "gallery_protected").forEach { table ->
                db.delete(table, "contact_id = ?", where)
            }
            listOf("spirit_mode", "spirit_key").forEach { table ->
                db.delete(table, "contact_id = ?", where)
            }
            db.delete("contact", "contact_id = ?", where)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes an order's messages and then the order row, atomically.
     */
    fun deleteMarketOrder(id: String) {
        db.beginTransaction()
        try {
            db.delete("order_message", "order_id = ?", arrayOf(id))
            db.delete("market_order", "id = ?", arrayOf(id))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes one message, matched by both contact and id, so an id under another contact deletes
     * nothing and returns null. The message's extras go with it, and the removed attachment record
     * is returned. For an incoming message with a wire id, a deleted_wire tombstone is also
     * written.
     */
    fun deleteMessage(contactId: String, messageId: String): AttachmentRecord? {
        var attachment: AttachmentRecord? = null
        db.beginTransaction()
        try {
            db.rawQuery(
                "SELECT * FROM message WHERE contact_id = ? AND id = ?",
                arrayOf(contactId, messageId)
            ).use { cursor ->
                buildList {
                    // The message is loaded first because its direction, wire id and expiry decide
                    // what follows.
                    while (cursor.moveToNext()) add(messageFrom(cursor))
                }
            }.firstOrNull()?.let { message ->
                attachment = removeMessageExtras(message)
                // The row is deleted after removeMessageExtras has read its attachment, which the
                // method returns.
                db.delete("message", "id = ?", arrayOf(message.messageId))
                // Only incoming messages are tombstoned, because insertMessage only checks
                // deleted_wire for INCOMING rows.
                if (message.direction == MessageDirection.INCOMING) {
                    // The message's own expiresAt becomes the tombstone's expires_at, so
                    // purgeExpired removes the tombstone once the message would have expired
                    // anyway.
                    val wireId = message.wireId
                    if (wireId != null) {
                        // Remember the wire id so a redelivery does not bring the message back.
                        tombstoneWire(message.expiresAt, contactId, wireId)
                    }
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return attachment
    }

    /**
     * Deletes the contact request with this id. A missing id is a no-op.
     */
    fun deleteRequest(requestId: String) {
        db.delete("contact_request", "request_id = ?", arrayOf(requestId))
    }

    /**
     * Queues an outbox entry in its own transaction. insertOrThrow throws on a constraint clash,
     * and the finally block then ends the transaction without committing.
     */
    fun enqueueControl(entry: OutboxEntry) {
        db.beginTransaction()
        try {
            insertOutbox(entry)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Closes a protected-media session. It always sets state, clears session_open and stamps
     * updated_at with now. When removeAttachment is true, it also deletes the attachment, clears
     * vault_key and returns the deleted record; otherwise it returns null.
     */
    fun finishProtected(messageId: String, state: ProtectedMediaState, removeAttachment: Boolean, now: Long): AttachmentRecord? {
        var attachment: AttachmentRecord? = null
        db.beginTransaction()
        try {
            if (removeAttachment) {
                // The record is read before the delete so the caller still receives it.
                attachment = attachmentWhere("message_id = ?", arrayOf(messageId)).firstOrNull()
                db.delete("attachment", "message_id = ?", arrayOf(messageId))
            }
            // If no protected_media row exists for messageId, this updates nothing, but the
            // attachment delete above still happens.
            db.update(
                "protected_media",
                ContentValues().apply {
                    put("state", state.name)
                    put("session_open", 0)
                    put("updated_at", now)
                    if (removeAttachment) putNull("vault_key")
                },
                "message_id = ?",
                arrayOf(messageId)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return attachment
    }

    /**
     * Returns the ids of the contact's gallery items that carry this mark. The result is a set, so
     * any duplicates collapse.
     */
    fun galleryMarks(contactId: String, mark: String): Set<String> =
        db.rawQuery(
            "SELECT id FROM gallery_mark WHERE contact_id = ? AND mark = ?",
            arrayOf(contactId, mark)
        ).use {
            buildList {
                while (it.moveToNext()) add(it.getStringColumn("id"))
            }
        }.toSet()

    /**
     * Rows are ordered by position, and id breaks ties, so equal positions still come back in a
     * stable order.
     */
    fun galleryOf(contactId: String): List<GalleryRow> =
        db.rawQuery(
            "SELECT * FROM gallery_contact WHERE contact_id = ? ORDER BY position, id",
            arrayOf(contactId)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(galleryRow(cursor))
            }
        }

    /**
     * Returns the user's own gallery rows, in the same position-then-id order as galleryOf.
     */
    fun galleryOwn(): List<GalleryRow> =
        db.rawQuery("SELECT * FROM gallery_own ORDER BY position, id", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(galleryRow(cursor))
            }
        }

    /**
     * Returns the contact's gallery profile row, or null if there is none.
     */
    fun galleryProfileOf(contactId: String): GalleryProfileRow? =
        db.rawQuery("SELECT * FROM gallery_profile WHERE contact_id = ?", arrayOf(contactId)).use {
            buildList {
                while (it.moveToNext()) {
                    val contact = it.getStringColumn("contact_id")
                    val version = it.getLongColumn("version")
                    val data = it.getStringColumn("data")
                    add(GalleryProfileRow(version, contact, data))
                }
            }
        }.firstOrNull()

    /**
     * Returns the strike and view counters for one protected gallery item. When no row exists,
     * both counters are 0.
     */
    fun galleryView(contactId: String, id: String): GalleryViewRecord =
        db.rawQuery(
            "SELECT strikes, views_used FROM gallery_protected WHERE contact_id = ? AND id = ?",
            arrayOf(contactId, id)
        ).use {
            buildList {
                while (it.moveToNext()) {
                    add(
                        GalleryViewRecord(
                            it.getLongColumn("strikes").toInt(),
                            it.getLongColumn("views_used").toInt()
                        )
                    )
                }
            }
        }.firstOrNull() ?: GalleryViewRecord(0, 0)

    /**
     * Inserts a message and returns whether a new row was written. Two checks apply only to
     * incoming messages that carry a wire id. The first rejects a row already stored for the same
     * contact, wire id and direction. The second rejects a wire id tombstoned in deleted_wire.
     * Example: after deleteMessage on incoming wire id w1, redelivering w1 returns false until
     * purgeExpired removes the tombstone.
     */
    fun insertMessage(message: MessageRecord): Boolean {
        val wireId = message.wireId
        val contactId = message.contactId
        val direction = message.direction
        // Outgoing messages, and messages with no wire id, skip both checks and rely only on the
        // insert conflict rule below.
        if (direction == MessageDirection.INCOMING && wireId != null) {
            val duplicate = db.rawQuery(
                "SELECT 1 FROM message WHERE contact_id = ? AND wire_id = ? AND direction = ? LIMIT 1",
                arrayOf(contactId, wireId, direction.name)
            ).use { it.moveToFirst() }
            if (duplicate) return false
            val deleted = db.rawQuery(
                "SELECT 1 FROM deleted_wire WHERE contact_id = ? AND wire_id = ? LIMIT 1",
                arrayOf(contactId, wireId)
            ).use { it.moveToFirst() }
            if (deleted) return false
        }
        // With CONFLICT_IGNORE, a constraint clash (for example a reused message id) makes the
        // insert return -1, and the method then returns false instead of throwing.
        return db.insertWithOnConflict(
            "message",
            null,
            ContentValues().apply {
                put("id", message.messageId)
                put("contact_id", contactId)
                put("direction", direction.name)
                put("text", message.text)
                put("state", message.state)
                put("at", message.at)
                put("expires_at", message.expiresAt)
                put("wire_id", message.wireId)
                put("reply_to", message.replyTo)
                put("kind", message.kind.name)
                // A null receipt is stored as NULL, and messageFrom reads NULL back as null.
                put("receipt", message.receipt?.name)
                put("seq", message.seq)
                put("revealed_at", message.revealedAt)
                put("period_id", message.periodId)
                put("sealed", message.sealed)
            },
            SQLiteDatabase.CONFLICT_IGNORE
        ) != -1L
    }

    /**
     * require throws IllegalArgumentException unless state is exactly "NOTE". insertMessage's
     * result is not returned, so the caller cannot tell whether a row was added.
     */
    fun insertNote(message: MessageRecord) {
        require(message.state == "NOTE")
        insertMessage(message)
    }

    /**
     * Adds one outbox row. insertOrThrow raises an SQLException on a constraint clash instead of
     * returning -1. payload may be null.
     */
    fun insertOutbox(entry: OutboxEntry) {
        db.insertOrThrow(
            "outbox",
            null,
            ContentValues().apply {
                put("envelope_id", entry.envelopeId)
                put("message_id", entry.messageId)
                put("contact_id", entry.contactId)
                put("body", entry.body)
                put("state", entry.state.name)
                put("created_at", entry.createdAt)
                put("payload", entry.payload)
            }
        )
    }

    /**
     * Returns each contact's newest message, keyed by contact id, with the most recent
     * conversation first. Example: if A's latest message is at 500 and B's at 900, the map
     * iterates B then A.
     */
    fun latestMessages(): LinkedHashMap<String, MessageRecord> =
        db.rawQuery(
            "SELECT m.* FROM message m WHERE m.at = (SELECT MAX(at) FROM message WHERE contact_id = m.contact_id) ORDER BY m.at DESC",
            null
        ).use { cursor ->
            buildList {
                // The correlated subquery keeps every row whose at equals its contact's maximum,
                // so a tie can yield two rows for one contact.
                while (cursor.moveToNext()) add(messageFrom(cursor))
            }
        }.associateByTo(LinkedHashMap()) { it.contactId }

    /**
     * Returns the stored crypto identity state string, or null before one has been saved.
     */
    fun loadIdentity(): String? =
        db.rawQuery("SELECT state FROM crypto_identity WHERE id = 1", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * Returns the crypto session state for a contact, or null when there is no session.
     */
    fun loadSession(contactId: String): String? =
        db.rawQuery("SELECT state FROM crypto_session WHERE contact_id = ?", arrayOf(contactId)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    /**
     * Marks each listed envelope ACKED in one transaction. Unknown ids update nothing.
     */
    fun markAcked(ids: List<String>) {
        db.beginTransaction()
        try {
            for (id in ids) {
                // pendingEnvelopes parses this literal with IncomingState.valueOf, so it must
                // match a constant name exactly.
                db.update("inbox_envelope", ContentValues().apply { put("state", "ACKED") }, "id = ?", arrayOf(id))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Adds a mark to a gallery item. With CONFLICT_IGNORE, a row that collides with an existing
     * one is skipped silently.
     */
    fun markGallery(contactId: String, id: String, mark: String) {
        db.insertWithOnConflict(
            "gallery_mark",
            null,
            ContentValues().apply {
                put("contact_id", contactId)
                put("id", id)
                put("mark", mark)
            },
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    /**
     * Returns the market order with this id, or null.
     */
    fun marketOrder(id: String): MarketOrderRecord? =
        db.rawQuery("SELECT * FROM market_order WHERE id = ?", arrayOf(id)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(orderFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Returns all market orders, most recently updated first.
     */
    fun marketOrders(): List<MarketOrderRecord> =
        db.rawQuery("SELECT * FROM market_order ORDER BY updated_at DESC", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(orderFrom(cursor))
            }
        }

    /**
     * Matches on wire id in either direction and returns the first row found, or null.
     */
    fun messageByWireId(contactId: String, wireId: String): MessageRecord? =
        db.rawQuery(
            "SELECT * FROM message WHERE contact_id = ? AND wire_id = ?",
            arrayOf(contactId, wireId)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(messageFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Returns the contact's messages oldest first. id breaks ties between equal timestamps.
     */
    fun messages(contactId: String): List<MessageRecord> =
        db.rawQuery(
            "SELECT * FROM message WHERE contact_id = ? ORDER BY at, id",
            arrayOf(contactId)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(messageFrom(cursor))
            }
        }

    /**
     * Returns the next send sequence number for a contact and stores that value plus one. The read
     * and the write share one transaction, so they happen as a single step. Example: with no row
     * it returns 1 and stores 2, and the next call returns 2 and stores 3.
     */
    fun nextSeq(contactId: String): Long {
        db.beginTransaction()
        try {
            val sequence = db.rawQuery(
                "SELECT next_seq FROM send_seq WHERE contact_id = ?",
                arrayOf(contactId)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else 1L
            }
            db.insertWithOnConflict(
                "send_seq",
                null,
                ContentValues().apply {
                    put("contact_id", contactId)
                    put("next_seq", sequence + 1L)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            db.setTransactionSuccessful()
            // The value is returned after setTransactionSuccessful, and the finally block then
            // commits.
            return sequence
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns an order's messages oldest first, with id breaking ties. outgoing is stored as 0/1.
     */
    fun orderMessages(orderId: String): List<OrderMessageRecord> =
        db.rawQuery(
            "SELECT * FROM order_message WHERE order_id = ? ORDER BY at, id",
            arrayOf(orderId)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        OrderMessageRecord(
                            cursor.getStringColumn("id"),
                            cursor.getStringColumn("order_id"),
                            cursor.getLongColumn("outgoing") == 1L,
                            cursor.getStringColumn("text"),
                            cursor.getLongColumn("at"),
                            cursor.getLongColumn("expires_at"),
                            cursor.getStringColumn("state")
                        )
                    )
                }
            }
        }

    /**
     * Returns the outbox oldest first. The state column is parsed with OutgoingState.valueOf,
     * which throws if the stored name is not a constant.
     */
    fun outbox(): List<OutboxEntry> =
        db.rawQuery("SELECT * FROM outbox ORDER BY created_at", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        OutboxEntry(
                            cursor.getStringColumn("envelope_id"),
                            cursor.getStringColumn("message_id"),
                            cursor.getStringColumn("contact_id"),
                            cursor.getStringColumn("body"),
                            OutgoingState.valueOf(cursor.getStringColumn("state")),
                            cursor.getLongColumn("created_at"),
                            strOrNull(cursor, "payload")
                        )
                    )
                }
            }
        }

    /**
     * Returns every inbox envelope row, both STORED and ACKED, oldest first. Rows are removed only
     * by completeEnvelope, deleteContact, purgeExpired and wipeAll.
     */
    fun pendingEnvelopes(): List<StoredEnvelope> =
        db.rawQuery("SELECT * FROM inbox_envelope ORDER BY received_at, id", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        StoredEnvelope(
                            cursor.getStringColumn("id"),
                            cursor.getStringColumn("source"),
                            cursor.getStringColumn("body"),
                            IncomingState.valueOf(cursor.getStringColumn("state")),
                            cursor.getLongColumn("received_at")
                        )
                    )
                }
            }
        }

    /**
     * Returns the contact's privacy mode row, or null.
     */
    fun privacyMode(contactId: String): PrivacyModeRecord? =
        db.rawQuery("SELECT * FROM privacy_mode WHERE contact_id = ?", arrayOf(contactId)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(privacyFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Returns the owner's photo only while a JPEG is present. A row cleared by clearProfilePhoto
     * reads as null here.
     */
    fun profilePhoto(from: String): ProfilePhotoRecord? =
        db.rawQuery(
            "SELECT * FROM profile_photo WHERE owner = ? AND jpeg IS NOT NULL",
            arrayOf(from)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(photoFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Returns the stored version even for a cleared photo, and 0 when the owner has no row.
     */
    fun profilePhotoVersion(from: String): Long =
        db.rawQuery("SELECT version FROM profile_photo WHERE owner = ?", arrayOf(from)).use {
            buildList {
                while (it.moveToNext()) add(it.getLongColumn("version"))
            }
        }.firstOrNull() ?: 0L

    /**
     * Returns the protected-media state for a message, or null.
     */
    fun protectedMedia(messageId: String): ProtectedMediaRecord? =
        db.rawQuery(
            "SELECT * FROM protected_media WHERE message_id = ?",
            arrayOf(messageId)
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(protectedFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Removes expired and stale data in one transaction and returns only the number of messages
     * deleted. The order of the steps matters: the attachment, privacy_grant and protected_media
     * cleanups check against the message table, so they must run after the message delete to catch
     * rows it just orphaned.
     */
    fun purgeExpired(now: Long): Int {
        val deleted: Int
        db.beginTransaction()
        try {
            deleted = db.delete("message", "expires_at <= ?", arrayOf(now.toString()))
            // Removes an attachment when its own expiry has passed or its message no longer
            // exists.
            db.delete("attachment", "expires_at <= ? OR message_id NOT IN (SELECT id FROM message)", arrayOf(now.toString()))
            // Example: now = 1_000_000_000 gives a cutoff of 913_600_000. Outbox and inbox rows
            // created at or before that cutoff are dropped whatever their state.
            val day = arrayOf((now - 86_400_000L).toString())
            db.delete("outbox", "created_at <= ?", day)
            db.delete("inbox_envelope", "received_at <= ?", day)
            // seen_envelope rows are kept well past the one-day inbox cutoff, so storeIncoming
            // still drops an id redelivered after its inbox row is gone.
            db.delete("seen_envelope", "seen_at <= ?", arrayOf((now - 2_592_000_000L).toString()))
            db.delete("deleted_wire", "expires_at <= ?", arrayOf(now.toString()))
            // A grant survives only while a message with the same contact and wire id exists that
            // is not a DELETED tombstone.
            db.delete("privacy_grant", "NOT EXISTS (SELECT 1 FROM message m WHERE m.contact_id = privacy_grant.contact_id AND m.wire_id = privacy_grant.wire_id AND m.kind != ?)", arrayOf("DELETED"))
            // Tombstoned messages keep their message row, but this line still drops their
            // protected_media rows.
            db.delete("protected_media", "message_id NOT IN (SELECT id FROM message WHERE kind != ?)", arrayOf("DELETED"))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return deleted
    }

    /**
     * Removes a message's attachment, outbox entries, protected-media row and, when it has a wire
     * id, its privacy grant. The message row itself is left alone. The method opens no transaction
     * of its own; deleteMessage and tombstone call it inside theirs.
     */
    fun removeMessageExtras(message: MessageRecord): AttachmentRecord? {
        // The attachment is read before the delete so it can be returned.
        val attachment = attachmentWhere("message_id = ?", arrayOf(message.messageId)).firstOrNull()
        db.delete("attachment", "message_id = ?", arrayOf(message.messageId))
        db.delete("outbox", "message_id = ?", arrayOf(message.messageId))
        db.delete("protected_media", "message_id = ?", arrayOf(message.messageId))
        message.wireId?.let { wireId ->
            db.delete("privacy_grant", "contact_id = ? AND wire_id = ?", arrayOf(message.contactId, wireId))
        }
        return attachment
    }

    /**
     * Returns the contact request with this id, or null.
     */
    fun request(requestId: String): ContactRequestRecord? =
        db.rawQuery("SELECT * FROM contact_request WHERE request_id = ?", arrayOf(requestId)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(requestFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Returns all contact requests, newest first.
     */
    fun requests(): List<ContactRequestRecord> =
        db.rawQuery("SELECT * FROM contact_request ORDER BY created_at DESC", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(requestFrom(cursor))
            }
        }

    /**
     * Replaces the singleton account row at id 1. Flags are stored as 0/1, matching how account()
     * reads them.
     */
    fun saveAccount(value: AccountRecord) {
        db.insertWithOnConflict(
            "account",
            null,
            ContentValues().apply {
                put("id", 1)
                put("username", value.username)
                put("discoverable", if (value.discoverable) 1 else 0)
                put("intro_mailbox_id", value.introMailboxId)
                put("intro_read", value.introRead)
                put("intro_admin", value.introAdmin)
                put("own_fallback_key", value.ownFallbackKey)
                put("own_fallback_signature", value.ownFallbackSignature)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Inserts or fully replaces an attachment row. The record's key field is stored in the
     * file_key column, which attachmentFrom reads back.
     */
    fun saveAttachment(record: AttachmentRecord) {
        db.insertWithOnConflict(
            "attachment",
            null,
            ContentValues().apply {
                put("attachment_id", record.attachmentId)
                put("message_id", record.messageId)
                put("contact_id", record.contactId)
                put("kind", record.kind.name)
                put("mime", record.mime)
                put("name", record.name)
                put("size", record.size)
                put("blob_size", record.blobSize)
                put("blob", record.blob)
                put("download_token", record.downloadToken)
                put("upload_token", record.uploadToken)
                put("file_key", record.key)
                put("digest", record.digest)
                put("width", record.width)
                put("height", record.height)
                put("duration_ms", record.durationMs)
                put("thumbnail", record.thumbnail)
                put("state", record.state.name)
                put("expires_at", record.expiresAt)
                put("sealed", record.sealed)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * A null value deletes all backup_state rows, after which backupKeys returns null and
     * backupDirty returns false. A non-null value replaces the row at id 1 and sets dirty to 1.
     */
    fun saveBackupKeys(wrapped: String?) {
        if (wrapped == null) {
            db.delete("backup_state", null, null)
        } else {
            db.insertWithOnConflict(
                "backup_state",
                null,
                ContentValues().apply {
                    put("id", 1)
                    put("wrapped_keys", wrapped)
                    put("dirty", 1)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Caches a thumbnail and then trims the cache, all in one transaction. First it removes
     * entries unused for longer than maxAge. Then it evicts least-recently-used entries until the
     * total size is at most maxBytes.
     */
    fun saveCachedThumb(key: String, jpeg: ByteArray) {
        // 8 MiB limit on the summed size column.
        val maxBytes = 8 * 1024 * 1024L
        // Thirty days in milliseconds, compared against used_at.
        val maxAge = 30 * 24 * 60 * 60 * 1000L
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            db.insertWithOnConflict(
                "thumb_cache",
                null,
                ContentValues().apply {
                    put("key", key)
                    put("jpeg", jpeg)
                    put("size", jpeg.size)
                    put("used_at", now)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
            // used_at is refreshed by cachedThumb, so entries that are read often survive this
            // cutoff.
            db.delete("thumb_cache", "used_at < ?", arrayOf((now - maxAge).toString()))
            // SUM over the table always returns one row, and COALESCE turns an empty table into 0,
            // so first() always has a value.
            var total = db.rawQuery("SELECT COALESCE(SUM(size), 0) FROM thumb_cache", null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(cursor.getLong(0))
                }
            }.first()
            // Example: total 9_000_000 against a limit of 8_388_608, with the oldest entries at
            // 400_000 and 300_000. The first delete leaves 8_600_000. The second leaves 8_300_000,
            // and the loop stops.
            if (total > maxBytes) {
                // Evict least recently used entries until the cache fits again.
                val rows = db.rawQuery(
                    "SELECT key, size FROM thumb_cache WHERE key != ? ORDER BY used_at",
                    arrayOf(key)
                ).use { cursor ->
                    buildList {
                        while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getLong(1))
                    }
                }
                for ((rowKey, size) in rows) {
                    if (total <= maxBytes) break
                    db.delete("thumb_cache", "key = ?", arrayOf(rowKey))
                    total -= size
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Inserts or replaces a contact. Flags are stored as 0/1, and contactFrom reads back only 1 as
     * true. verification is stored as its enum name.
     */
    fun saveContact(value: ContactIdentity) {
        db.insertWithOnConflict(
            "contact",
            null,
            ContentValues().apply {
                put("contact_id", value.contactId)
                put("username", value.username)
                put("ed25519", value.identityEd25519)
                put("curve25519", value.identityCurve25519)
                put("fingerprint", value.fingerprint)
                put("verification", value.verification.name)
                put("inbound_mailbox_id", value.inboundMailboxId)
                put("inbound_read", value.inboundRead)
                put("inbound_admin", value.inboundAdmin)
                put("outbound_mailbox_id", value.outboundMailboxId)
                put("outbound_write", value.outboundWrite)
                put("fallback_key", value.fallbackKey)
                put("fallback_signature", value.fallbackSignature)
                put("sent_own_fallback", if (value.sentOwnFallback) 1 else 0)
                put("blocked", if (value.blocked) 1 else 0)
                put("locked", if (value.locked) 1 else 0)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Inserts or replaces a market order. unread is stored as 0/1, and nullable fields are written
     * as NULL.
     */
    fun saveMarketOrder(record: MarketOrderRecord) {
        db.insertWithOnConflict(
            "market_order",
            null,
            ContentValues().apply {
                put("id", record.id)
                put("role", record.role)
                put("shop_id", record.shopId)
                put("listing_id", record.listingId)
                put("title", record.title)
                put("price", record.price)
                put("alias", record.alias)
                put("account", record.account)
                put("session", record.session)
                put("inbox", record.inbox)
                put("peer", record.peer)
                put("refund", record.refund)
                put("last_time", record.lastTime)
                put("view", record.view)
                put("created_at", record.createdAt)
                put("updated_at", record.updatedAt)
                put("expires_at", record.expiresAt)
                put("unread", if (record.unread) 1 else 0)
                put("dispute", record.dispute)
                put("review", record.review)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Inserts or replaces the contact's privacy mode. requestOn is stored in the request_target
     * column, and privacyFrom reads a NULL there as true.
     */
    fun savePrivacyMode(value: PrivacyModeRecord) {
        db.insertWithOnConflict(
            "privacy_mode",
            null,
            ContentValues().apply {
                put("contact_id", value.contactId)
                put("state", value.state.name)
                put("request_id", value.requestId)
                put("request_mine", if (value.requestMine) 1 else 0)
                put("request_target", if (value.requestOn) 1 else 0)
                put("requested_at", value.requestedAt)
                put("declined_at", value.declinedAt)
                put("history_request_id", value.historyRequestId)
                put("history_before", value.historyBefore)
                put("history_requested_at", value.historyRequestedAt)
                put("their_history_request_id", value.theirHistoryRequestId)
                put("their_history_before", value.theirHistoryBefore)
                put("their_history_requested_at", value.theirHistoryRequestedAt)
                put("updated_at", value.updatedAt)
                put("period_id", value.periodId)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Inserts or replaces the protected-media row for a message. Flags are stored as 0/1.
     */
    fun saveProtectedMedia(value: ProtectedMediaRecord) {
        db.insertWithOnConflict(
            "protected_media",
            null,
            ContentValues().apply {
                put("message_id", value.messageId)
                put("contact_id", value.contactId)
                put("outgoing", if (value.outgoing) 1 else 0)
                put("policy", value.policy)
                put("views_used", value.viewsUsed)
                put("visible_ms", value.visibleMs)
                put("session_open", if (value.sessionOpen) 1 else 0)
                put("state", value.state.name)
                put("event_id", value.eventId)
                put("updated_at", value.updatedAt)
                put("strikes", value.strikes)
                put("vault_key", value.vaultKey)
                put("key_version", value.keyVersion)
                put("status_sent", if (value.statusSent) 1 else 0)
                put("breach_reason", value.breachReason)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Inserts or replaces a contact request. direction and state are stored as enum names.
     */
    fun saveRequest(value: ContactRequestRecord) {
        db.insertWithOnConflict(
            "contact_request",
            null,
            ContentValues().apply {
                put("request_id", value.requestId)
                put("direction", value.direction.name)
                put("username", value.username)
                put("state", value.state.name)
                put("session_id", value.sessionId)
                put("created_at", value.createdAt)
                put("reason", value.reason)
                put("ed25519", value.ed25519)
                put("curve25519", value.curve25519)
                put("reply_mailbox_id", value.replyMailboxId)
                put("reply_write", value.replyWrite)
                put("claimed_key", value.claimedKey)
                put("directory_invite", value.directoryInvite)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * A null value deletes the key, so setting() returns null both for a key never set and for one
     * cleared.
     */
    fun saveSetting(key: String, value: String?) {
        if (value == null) {
            db.delete("setting", "key = ?", arrayOf(key))
        } else {
            db.insertWithOnConflict(
                "setting",
                null,
                ContentValues().apply {
                    put("key", key)
                    put("value", value)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    /**
     * Inserts or replaces a contact's spirit mode. state and scope are stored as enum names.
     */
    fun saveSpiritMode(value: SpiritModeRecord) {
        db.insertWithOnConflict(
            "spirit_mode",
            null,
            ContentValues().apply {
                put("contact_id", value.contactId)
                put("state", value.state.name)
                put("scope", value.scope.name)
                put("protocol", value.protocol)
                put("request_id", value.requestId)
                put("request_mine", if (value.requestMine) 1 else 0)
                put("request_on", if (value.requestOn) 1 else 0)
                put("requested_at", value.requestedAt)
                put("declined_at", value.declinedAt)
                put("activated_day", value.activatedDay)
                put("my_epoch", value.myEpoch)
                put("their_epoch", value.theirEpoch)
                put("updated_at", value.updatedAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Inserts or replaces a wallet operation. swapVouchers also calls this inside its own
     * transaction.
     */
    fun saveWalletOp(op: WalletOp) {
        db.insertWithOnConflict(
            "wallet_op",
            null,
            ContentValues().apply {
                put("id", op.id)
                put("kind", op.kind)
                put("state", op.state)
                put("amount", op.amount)
                put("secret", op.secret)
                put("extra", op.extra)
                put("created_at", op.createdAt)
                put("updated_at", op.updatedAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Only updates an existing id 1 row. Without one, nothing is written and backupDirty keeps
     * returning false.
     */
    fun setBackupDirty(dirty: Boolean) {
        db.update("backup_state", ContentValues().apply { put("dirty", if (dirty) 1 else 0) }, "id = 1", null)
    }

    /**
     * Sets the state of one order message. An unknown id updates nothing.
     */
    fun setOrderMessageState(id: String, state: String) {
        db.update("order_message", ContentValues().apply { put("state", state) }, "id = ?", arrayOf(id))
    }

    /**
     * Returns the value for key, or null when it is absent.
     */
    fun setting(key: String): String? =
        db.rawQuery("SELECT value FROM setting WHERE key = ?", arrayOf(key)).use {
            buildList {
                while (it.moveToNext()) add(it.getStringColumn("value"))
            }
        }.firstOrNull()

    /**
     * Returns the contact's spirit chat key, or null. public_key and sealed_secret are stored as
     * Base64 text and decoded here. The decoder throws IllegalArgumentException on malformed text.
     */
    fun spiritChatKey(contactId: String): SpiritChatKeyRecord? =
        db.rawQuery("SELECT * FROM spirit_key WHERE contact_id = ?", arrayOf(contactId)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    val contact = cursor.getStringColumn("contact_id")
                    val epoch = cursor.getLongColumn("epoch").toInt()
                    val publicKey = Base64.getDecoder().decode(cursor.getStringColumn("public_key"))
                    val sealedSecret = Base64.getDecoder().decode(cursor.getStringColumn("sealed_secret"))
                    val createdAt = cursor.getLongColumn("created_at")
                    add(SpiritChatKeyRecord(createdAt, contact, epoch, publicKey, sealedSecret))
                }
            }
        }.firstOrNull()

    /** Inserts or replaces a contact's spirit chat key, its keys as Base64 text as spiritChatKey reads them. */
    fun saveSpiritChatKey(value: SpiritChatKeyRecord, createdAt: Long) {
        db.insertWithOnConflict(
            "spirit_key",
            null,
            ContentValues().apply {
                put("contact_id", value.contactId)
                put("epoch", value.epoch)
                put("public_key", Base64.getEncoder().encodeToString(value.publicKey))
                put("sealed_secret", Base64.getEncoder().encodeToString(value.sealedSecret))
                put("created_at", createdAt)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Returns one contact's spirit mode, or null.
     */
    fun spiritMode(contactId: String): SpiritModeRecord? =
        db.rawQuery("SELECT * FROM spirit_mode WHERE contact_id = ?", arrayOf(contactId)).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(spiritFrom(cursor))
            }
        }.firstOrNull()

    /**
     * Returns every stored spirit mode, in no defined order.
     */
    fun spiritModes(): List<SpiritModeRecord> =
        db.rawQuery("SELECT * FROM spirit_mode", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(spiritFrom(cursor))
            }
        }

    /**
     * Saves a freshly received envelope for later processing. seen_envelope and inbox_envelope are
     * written in one transaction, so an id is never marked seen without also being queued.
     */
    fun storeIncoming(source: String, id: String, body: String, now: Long) {
        db.beginTransaction()
        try {
            // An envelope already seen is dropped; only new ones reach the inbox.
            val inserted = db.insertWithOnConflict(
                "seen_envelope",
                null,
                ContentValues().apply { put("id", id); put("seen_at", now) },
                SQLiteDatabase.CONFLICT_IGNORE
            )
            // -1 means the id was already in seen_envelope and the insert was ignored.
            if (inserted != -1L) {
                db.insertOrThrow(
                    "inbox_envelope",
                    null,
                    ContentValues().apply {
                        put("id", id)
                        put("source", source)
                        put("body", body)
                        // The literal must match an IncomingState name, because pendingEnvelopes
                        // parses it with valueOf.
                        put("state", "STORED")
                        // now becomes received_at, which drives the one-day inbox cutoff in
                        // purgeExpired. The seen_at above drives the seen_envelope cutoff.
                        put("received_at", now)
                    }
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces spent vouchers with new ones and optionally records the wallet operation, all in
     * one transaction. A failure part-way leaves the voucher set and the operations as they were.
     * New vouchers that clash with an existing row are skipped rather than raising an error.
     */
    fun swapVouchers(spentTokens: List<String>, added: ArrayList<StoredVoucher>, op: WalletOp?) {
        db.beginTransaction()
        try {
            for (spent in spentTokens) db.delete("wallet_voucher", "token = ?", arrayOf(spent))
            for (voucher in added) {
                db.insertWithOnConflict(
                    "wallet_voucher",
                    null,
                    ContentValues().apply {
                        put("token", voucher.token)
                        put("key_id", voucher.keyId)
                        put("cls", voucher.cls)
                        put("period", voucher.period)
                        put("value", voucher.value)
                        put("added_at", voucher.addedAt)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
            }
            // Saving the operation inside the same transaction commits it together with the
            // voucher changes.
            op?.let(::saveWalletOp)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Turns a message into a DELETED tombstone, keeping its row. The text is blanked, reply_to and
     * sealed are cleared, and the extras are removed. A null direction matches either direction. A
     * message that is already DELETED is skipped and null is returned. No deleted_wire row is
     * written.
     */
    fun tombstone(contactId: String, wireId: String, direction: MessageDirection?): AttachmentRecord? {
        var attachment: AttachmentRecord? = null
        db.beginTransaction()
        try {
            // Both queries bind their values as placeholders, and direction only adds the extra
            // filter.
            val query = if (direction == null) {
                db.rawQuery(
                    "SELECT * FROM message WHERE contact_id = ? AND wire_id = ?",
                    arrayOf(contactId, wireId)
                )
            } else {
                db.rawQuery(
                    "SELECT * FROM message WHERE contact_id = ? AND wire_id = ? AND direction = ?",
                    arrayOf(contactId, wireId, direction.name)
                )
            }
            // takeIf drops messages that are already tombstoned, so their extras are not processed
            // again.
            query.use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(messageFrom(cursor))
                }
            }.firstOrNull()?.takeIf { it.kind != MessageKind.DELETED }?.let { message ->
                attachment = removeMessageExtras(message)
                db.update(
                    "message",
                    ContentValues().apply {
                        put("text", "")
                        put("kind", "DELETED")
                        putNull("reply_to")
                        putNull("sealed")
                    },
                    "id = ?",
                    arrayOf(message.messageId)
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return attachment
    }

    /**
     * Records a wire id that insertMessage must reject until the time given by until. Replacing an
     * existing row moves its expiry to the new value.
     */
    fun tombstoneWire(until: Long, contactId: String, wireId: String) {
        db.insertWithOnConflict(
            "deleted_wire",
            null,
            ContentValues().apply {
                put("contact_id", contactId)
                put("wire_id", wireId)
                put("expires_at", until)
            },
            SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Rewrites a whole chat in one transaction and then sets the contact's locked flag. Each
     * callback returns a replacement or null to leave a row untouched. Only text and sealed are
     * copied back from a message replacement, while attachment replacements are saved whole
     * through saveAttachment. An exception thrown by a callback rolls back every change.
     */
    fun transformChat(
        contactId: String,
        locked: Boolean,
        transformMessage: (MessageRecord) -> MessageRecord?,
        transformAttachment: (AttachmentRecord) -> AttachmentRecord?
    ) {
        db.beginTransaction()
        try {
            val messages = db.rawQuery(
                "SELECT * FROM message WHERE contact_id = ?",
                arrayOf(contactId)
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(messageFrom(cursor))
                }
            }
            // The messages are read into a list first, so the cursor is closed before any updates
            // run.
            for (message in messages) {
                transformMessage(message)?.let { value ->
                    db.update(
                        "message",
                        ContentValues().apply {
                            put("text", value.text)
                            put("sealed", value.sealed)
                        },
                        "id = ?",
                        arrayOf(message.messageId)
                    )
                }
            }
            attachmentWhere("contact_id = ?", arrayOf(contactId)).forEach { record ->
                transformAttachment(record)?.let(::saveAttachment)
            }
            // The flag is stored as 0/1, matching contactFrom.
            db.update(
                "contact",
                ContentValues().apply { put("locked", if (locked) 1 else 0) },
                "contact_id = ?",
                arrayOf(contactId)
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Applies a send-state change for one outbox envelope. The linked message's state is set, and
     * the outbox row is then either removed or updated. An envelope id with no outbox row changes
     * nothing.
     */
    fun updateOutgoing(envelopeId: String, state: OutgoingState) {
        db.beginTransaction()
        try {
            val messageId = db.rawQuery(
                "SELECT message_id FROM outbox WHERE envelope_id = ?",
                arrayOf(envelopeId)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
            if (messageId != null) {
                db.update(
                    "message", ContentValues().apply { put("state", state.name) },
                    "id = ?", arrayOf(messageId)
                )
                // Once the relay has accepted the envelope, its outbox row is deleted. Any other
                // state is written to the outbox row as well as to the message.
                if (state == OutgoingState.ACCEPTED_BY_RELAY) {
                    db.delete("outbox", "envelope_id = ?", arrayOf(envelopeId))
                } else {
                    db.update(
                        "outbox", ContentValues().apply { put("state", state.name) },
                        "envelope_id = ?", arrayOf(envelopeId)
                    )
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns vouchers oldest first. value is stored as a Long and narrowed to Int here.
     */
    fun vouchers(): List<StoredVoucher> =
        db.rawQuery("SELECT * FROM wallet_voucher ORDER BY added_at", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        StoredVoucher(
                            cursor.getStringColumn("token"),
                            cursor.getStringColumn("key_id"),
                            cursor.getStringColumn("cls"),
                            cursor.getStringColumn("period"),
                            cursor.getLongColumn("value").toInt(),
                            cursor.getLongColumn("added_at")
                        )
                    )
                }
            }
        }

    /**
     * Returns wallet operations newest first. extra may be null.
     */
    fun walletOps(): List<WalletOp> =
        db.rawQuery("SELECT * FROM wallet_op ORDER BY created_at DESC", null).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        WalletOp(
                            cursor.getStringColumn("id"),
                            cursor.getStringColumn("kind"),
                            cursor.getStringColumn("state"),
                            cursor.getLongColumn("amount"),
                            cursor.getStringColumn("secret"),
                            strOrNull(cursor, "extra"),
                            cursor.getLongColumn("created_at"),
                            cursor.getLongColumn("updated_at")
                        )
                    )
                }
            }
        }

    /**
     * Deletes every row from every listed table in one transaction. The tables themselves, and
     * their columns, remain.
     */
    fun wipeAll() {
        db.beginTransaction()
        try {
            listOf(
                "message", "outbox", "inbox_envelope", "seen_envelope", "contact_request",
                "contact", "crypto_session", "crypto_identity", "account", "backup_state",
                "attachment", "blocked", "setting", "wallet_voucher", "wallet_op", "send_seq",
                "deleted_wire", "privacy_mode", "privacy_grant", "market_order", "order_message",
                "profile_photo", "protected_media", "contact_caps", "gallery_own",
                "gallery_contact", "gallery_profile", "gallery_mark", "gallery_protected",
                "thumb_cache", "spirit_mode", "spirit_key"
            ).forEach { table -> db.delete(table, null, null) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * getColumnIndexOrThrow throws IllegalArgumentException if the result set has no column
         * with this name.
         */
        private fun Cursor.getStringColumn(name: String): String =
            getString(getColumnIndexOrThrow(name))

        private fun Cursor.getLongColumn(name: String): Long =
            getLong(getColumnIndexOrThrow(name))

        private fun Cursor.getBlobColumn(name: String): ByteArray =
            getBlob(getColumnIndexOrThrow(name))

        /**
         * Checks isNull first, so a NULL column becomes Kotlin null instead of being read as a
         * string.
         */
        @JvmStatic
        fun strOrNull(cursor: Cursor, name: String): String? =
            cursor.getColumnIndexOrThrow(name).let { index -> if (cursor.isNull(index)) null else cursor.getString(index) }

        /**
         * Same as strOrNull, for integer columns.
         */
        @JvmStatic
        fun longOrNull(cursor: Cursor, name: String): Long? =
            cursor.getColumnIndexOrThrow(name).let { index -> if (cursor.isNull(index)) null else cursor.getLong(index) }

        /**
         * Reads columns written by saveAttachment, including the file_key column that holds the
         * record's key. kind and state are parsed with valueOf, and width and height are narrowed
         * to Int.
         */
        @JvmStatic
        fun attachmentFrom(cursor: Cursor): AttachmentRecord =
            AttachmentRecord(
                cursor.getStringColumn("attachment_id"),
                cursor.getStringColumn("message_id"),
                cursor.getStringColumn("contact_id"),
                MessageKind.valueOf(cursor.getStringColumn("kind")),
                cursor.getStringColumn("mime"),
                strOrNull(cursor, "name"),
                cursor.getLongColumn("size"),
                cursor.getLongColumn("blob_size"),
                cursor.getStringColumn("blob"),
                cursor.getStringColumn("download_token"),
                strOrNull(cursor, "upload_token"),
                cursor.getStringColumn("file_key"),
                cursor.getStringColumn("digest"),
                cursor.getLongColumn("width").toInt(),
                cursor.getLongColumn("height").toInt(),
                cursor.getLongColumn("duration_ms"),
                strOrNull(cursor, "thumbnail"),
                AttachmentState.valueOf(cursor.getStringColumn("state")),
                cursor.getLongColumn("expires_at"),
                strOrNull(cursor, "sealed")
            )

        /**
         * Reads the columns written by saveContact. The outbound and fallback fields may be NULL,
         * and each flag is true only when it is 1.
         */
        @JvmStatic
        fun contactFrom(cursor: Cursor): ContactIdentity =
            ContactIdentity(
                cursor.getStringColumn("contact_id"),
                cursor.getStringColumn("username"),
                cursor.getStringColumn("ed25519"),
                cursor.getStringColumn("curve25519"),
                cursor.getStringColumn("fingerprint"),
                VerificationState.valueOf(cursor.getStringColumn("verification")),
                cursor.getStringColumn("inbound_mailbox_id"),
                cursor.getStringColumn("inbound_read"),
                cursor.getStringColumn("inbound_admin"),
                strOrNull(cursor, "outbound_mailbox_id"),
                strOrNull(cursor, "outbound_write"),
                strOrNull(cursor, "fallback_key"),
                strOrNull(cursor, "fallback_signature"),
                cursor.getLongColumn("sent_own_fallback") == 1L,
                cursor.getLongColumn("blocked") == 1L,
                cursor.getLongColumn("locked") == 1L
            )

        /**
         * thumb must exist but may be NULL. vault_key and key_version are looked up with
         * getColumnIndex, which gives -1 when a column is absent. A missing vault_key reads as
         * null and a missing key_version as 1.
         */
        @JvmStatic
        fun galleryRow(cursor: Cursor): GalleryRow =
            GalleryRow(
                cursor.getStringColumn("id"),
                cursor.getLongColumn("position"),
                cursor.getStringColumn("data"),
                cursor.getColumnIndexOrThrow("thumb").let { index -> if (cursor.isNull(index)) null else cursor.getBlob(index) },
                // Older tables may lack the vault columns.
                cursor.getColumnIndex("vault_key").takeIf { it >= 0 && !cursor.isNull(it) }?.let { cursor.getString(it) },
                cursor.getColumnIndex("key_version").let { index -> if (index < 0) 1 else cursor.getInt(index) }
            )

        /**
         * Parses direction and kind with valueOf, which throws on an unknown name. A NULL receipt
         * reads as null. seq, revealed_at and sealed may all be NULL.
         */
        @JvmStatic
        fun messageFrom(cursor: Cursor): MessageRecord =
            MessageRecord(
                cursor.getStringColumn("id"),
                cursor.getStringColumn("contact_id"),
                MessageDirection.valueOf(cursor.getStringColumn("direction")),
                cursor.getStringColumn("text"),
                cursor.getStringColumn("state"),
                cursor.getLongColumn("at"),
                cursor.getLongColumn("expires_at"),
                strOrNull(cursor, "wire_id"),
                strOrNull(cursor, "reply_to"),
                MessageKind.valueOf(cursor.getStringColumn("kind")),
                strOrNull(cursor, "receipt")?.let(Receipt::valueOf),
                longOrNull(cursor, "seq"),
                longOrNull(cursor, "revealed_at"),
                strOrNull(cursor, "period_id"),
                strOrNull(cursor, "sealed")
            )

        /**
         * Reads the columns written by saveMarketOrder. expires_at may be NULL, and unread is true
         * only when it is 1.
         */
        @JvmStatic
        fun orderFrom(cursor: Cursor): MarketOrderRecord =
            MarketOrderRecord(
                cursor.getStringColumn("id"),
                cursor.getStringColumn("role"),
                cursor.getStringColumn("shop_id"),
                cursor.getStringColumn("listing_id"),
                cursor.getStringColumn("title"),
                cursor.getLongColumn("price"),
                cursor.getStringColumn("alias"),
                strOrNull(cursor, "account"),
                strOrNull(cursor, "session"),
                strOrNull(cursor, "inbox"),
                strOrNull(cursor, "peer"),
                strOrNull(cursor, "refund"),
                cursor.getLongColumn("last_time"),
                strOrNull(cursor, "view"),
                cursor.getLongColumn("created_at"),
                cursor.getLongColumn("updated_at"),
                longOrNull(cursor, "expires_at"),
                cursor.getLongColumn("unread") == 1L,
                strOrNull(cursor, "dispute"),
                strOrNull(cursor, "review")
            )

        /**
         * jpeg is read unconditionally, so callers use this only on rows filtered by jpeg IS NOT
         * NULL, as profilePhoto does.
         */
        @JvmStatic
        fun photoFrom(cursor: Cursor): ProfilePhotoRecord =
            ProfilePhotoRecord(
                cursor.getStringColumn("owner"),
                cursor.getLongColumn("version"),
                cursor.getBlobColumn("jpeg"),
                cursor.getLongColumn("from_avatar") == 1L,
                cursor.getLongColumn("updated_at")
            )

        /**
         * Tolerates NULL flags. A NULL request_mine is false, because null == 1L is false. A NULL
         * request_target is true. A NULL requested_at becomes 0.
         */
        @JvmStatic
        fun privacyFrom(cursor: Cursor): PrivacyModeRecord =
            PrivacyModeRecord(
                cursor.getStringColumn("contact_id"),
                PrivacyState.valueOf(cursor.getStringColumn("state")),
                strOrNull(cursor, "request_id"),
                longOrNull(cursor, "request_mine") == 1L,
                (longOrNull(cursor, "request_target") ?: 1L) != 0L,
                longOrNull(cursor, "requested_at") ?: 0L,
                longOrNull(cursor, "declined_at"),
                strOrNull(cursor, "history_request_id"),
                longOrNull(cursor, "history_before"),
                longOrNull(cursor, "history_requested_at"),
                strOrNull(cursor, "their_history_request_id"),
                longOrNull(cursor, "their_history_before"),
                longOrNull(cursor, "their_history_requested_at"),
                cursor.getLongColumn("updated_at"),
                strOrNull(cursor, "period_id")
            )

        /**
         * Reads the columns written by saveProtectedMedia. Flags are true only when they are 1,
         * and state is parsed with valueOf.
         */
        @JvmStatic
        fun protectedFrom(cursor: Cursor): ProtectedMediaRecord =
            ProtectedMediaRecord(
                cursor.getStringColumn("message_id"),
                cursor.getStringColumn("contact_id"),
                cursor.getLongColumn("outgoing") == 1L,
                cursor.getStringColumn("policy"),
                cursor.getLongColumn("views_used").toInt(),
                cursor.getLongColumn("visible_ms"),
                cursor.getLongColumn("session_open") == 1L,
                ProtectedMediaState.valueOf(cursor.getStringColumn("state")),
                strOrNull(cursor, "event_id"),
                cursor.getLongColumn("updated_at"),
                cursor.getLongColumn("strikes").toInt(),
                strOrNull(cursor, "vault_key"),
                cursor.getLongColumn("key_version").toInt(),
                cursor.getLongColumn("status_sent") == 1L,
                strOrNull(cursor, "breach_reason")
            )

        /**
         * direction and state are parsed with valueOf. Every key and mailbox field after
         * created_at may be NULL.
         */
        @JvmStatic
        fun requestFrom(cursor: Cursor): ContactRequestRecord =
            ContactRequestRecord(
                cursor.getStringColumn("request_id"),
                RequestDirection.valueOf(cursor.getStringColumn("direction")),
                cursor.getStringColumn("username"),
                RequestState.valueOf(cursor.getStringColumn("state")),
                cursor.getStringColumn("session_id"),
                cursor.getLongColumn("created_at"),
                strOrNull(cursor, "reason"),
                strOrNull(cursor, "ed25519"),
                strOrNull(cursor, "curve25519"),
                strOrNull(cursor, "reply_mailbox_id"),
                strOrNull(cursor, "reply_write"),
                strOrNull(cursor, "claimed_key"),
                strOrNull(cursor, "directory_invite")
            )

        /**
         * Reads the columns written by saveSpiritMode. request_mine and request_on are true only
         * at 1, and declined_at and activated_day may be NULL.
         */
        @JvmStatic
        fun spiritFrom(cursor: Cursor): SpiritModeRecord =
            SpiritModeRecord(
                cursor.getStringColumn("contact_id"),
                SpiritModeState.valueOf(cursor.getStringColumn("state")),
                SpiritScope.valueOf(cursor.getStringColumn("scope")),
                cursor.getLongColumn("protocol").toInt(),
                strOrNull(cursor, "request_id"),
                cursor.getLongColumn("request_mine") == 1L,
                cursor.getLongColumn("request_on") == 1L,
                cursor.getLongColumn("requested_at"),
                longOrNull(cursor, "declined_at"),
                longOrNull(cursor, "activated_day"),
                cursor.getLongColumn("my_epoch").toInt(),
                cursor.getLongColumn("their_epoch").toInt(),
                cursor.getLongColumn("updated_at")
            )
    }
}
