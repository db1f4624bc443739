/*
 * Runs one of five Spirit Mode or Privacy Mode actions for a single contact: sending a request, or
 * answering one the contact sent. Each action first resolves the contact with sendableContact. It
 * then reads the stored record and brings it up to date for the current clock time through
 * OrderRules.effective or PhotoPrep.effective. From that it builds an OrderPlan (the
 * new record, the control messages to send, and sometimes a status message) and passes it to
 * applySpirit or applyPrivacy. If no plan can be built, a UserFacingException is thrown before
 * anything is stored. The history answer works differently: it saves the cleared record itself and
 * then sends its reply on a best-effort basis.
 */
package app.spirit.messenger.data

import app.relay.storage.MessageDirection
import app.relay.storage.MessageKind
import app.relay.storage.PrivacyState
import app.relay.storage.SpiritModeState
import app.spirit.identity.ContactMessage
import app.spirit.identity.SpiritModeEvent
import java.util.concurrent.CancellationException

/**
 * Requests, or answers a request for, Spirit Mode or Privacy Mode with a contact.
 * [classId] picks which of the five actions [run] performs.
 */
internal class SpiritModeRequest(
    private val messenger: Messenger,
    private val contactId: String,
    private val on: Boolean,
    private val classId: Byte,
) {
    /**
     * Byte.toInt keeps the sign, so any value other than 0 to 3, including negative ones such as
     * -1, runs spiritAnswer.
     */
    suspend fun run(): Any? = when (classId.toInt()) {
        0 -> spiritRequest()
        1 -> privacyRequest()
        2 -> privacyHistoryAnswer()
        3 -> privacyAnswer()
        else -> spiritAnswer()
    }

    suspend fun spiritRequest() {
        if (messenger.spiritStore == null) {
            throw UserFacingException("Spirit Mode isn't available in this build.", null)
        }
        val sendable = messenger.sendableContact(contactId)
        val myEpoch = messenger.myEpoch()
        // An epoch below 1 means Spirit Mode is not set up on this phone. This is checked before
        // the clock or the contact's record is read.
        if (myEpoch < 1) {
            throw UserFacingException("Set up Spirit Mode on this phone first.", null)
        }
        val now = messenger.clock()
        val record = messenger.spiritRecord(contactId)
        // planned is null exactly when OrderRules.canRequest refuses, and that null becomes the
        // error thrown below.
        val planned = if (myEpoch >= 1 && OrderRules.canRequest(record, on, now, messenger.privacyPolicy)) {
            val current = OrderRules.effective(record, now, messenger.privacyPolicy)
            val requestId = messenger.newId.invoke()
            // A PAUSED record stays PAUSED even though the request fields below are still filled
            // in; any other state becomes REQUESTED or DISABLE_REQUESTED, depending on on.
            val state: SpiritModeState = if (current.state != SpiritModeState.PAUSED) {
                if (on) SpiritModeState.REQUESTED else SpiritModeState.DISABLE_REQUESTED
            } else {
                SpiritModeState.PAUSED
            }
            // The stored myEpoch never goes down, but the message carries the local epoch. For
            // example, stored 3 and local 2 keeps 3 in the record and sends 2.
            OrderPlan(
                record = current.copy(
                    state = state,
                    requestId = requestId,
                    requestMine = true,
                    requestOn = on,
                    updatedAt = now,
                    myEpoch = maxOf(current.myEpoch, myEpoch),
                    requestedAt = now,
                ),
                control = listOf(
                    ContactMessage.SpiritMode(
                        if (on) SpiritModeEvent.REQUEST else SpiritModeEvent.DISABLE_REQUEST,
                        requestId,
                        myEpoch,
                    ),
                ),
            )
        } else {
            null
        }
        if (planned == null) {
            throw UserFacingException(
                if (on) "You can't ask for Spirit Mode right now." else "You can't ask to turn Spirit Mode off right now.",
                null,
            )
        }
        messenger.applySpirit(sendable, planned, now)
    }

    suspend fun privacyRequest() {
        val sendable = messenger.sendableContact(contactId)
        val now = messenger.clock()
        val record = messenger.privacyRecord(contactId)
        // Unlike a Spirit request, this needs no spiritStore and no epoch, and the new state never
        // stays PAUSED.
        val planned = if (PhotoPrep.canRequest(record, on, now, messenger.privacyPolicy)) {
            val requestId = messenger.newId.invoke()
            val current = PhotoPrep.effective(record, now, messenger.privacyPolicy)
            OrderPlan(
                record = current.copy(
                    state = if (on) PrivacyState.REQUESTED else PrivacyState.DISABLE_REQUESTED,
                    requestId = requestId,
                    requestMine = true,
                    requestOn = on,
                    requestedAt = now,
                    updatedAt = now,
                ),
                control = listOf(ContactMessage.PrivacyRequest(requestId, on)),
            )
        } else {
            null
        }
        if (planned == null) {
            throw UserFacingException(
                if (on) "You can't ask for Privacy Mode right now." else "You can't ask to turn Privacy Mode off right now.",
                null,
            )
        }
        messenger.applyPrivacy(sendable, planned, now)
    }

    suspend fun privacyHistoryAnswer() {
        val sendable = messenger.sendableContact(contactId)
        val store = messenger.store
        val now = messenger.clock()
        val record = messenger.privacyRecord(contactId)
        var requestId = record.theirHistoryRequestId
        if (requestId == null) {
            throw UserFacingException("There is no request to answer.", null)
        }
        // A stored request id is not enough on its own; privacyStatus must also report the
        // contact's history request as live at now. Otherwise the same error is thrown.
        if (!messenger.privacyStatus(now, contactId).theirHistoryRequest) requestId = null
        if (requestId == null) {
            throw UserFacingException("There is no request to answer.", null)
        }
        val purpose: String = requestId
        // A missing cutoff becomes 0, and no sequence number of 1 or more is below 0. So a grant
        // with no cutoff selects nothing and turns into a decline.
        val cutoff = record.theirHistoryBefore ?: 0L
        // The request is cleared and saved before any reply goes out, so it cannot be answered a
        // second time even if the send below fails.
        store.savePrivacyMode(
            record.copy(
                theirHistoryRequestId = null,
                theirHistoryBefore = null,
                theirHistoryRequestedAt = null,
                updatedAt = now,
            ),
        )
        // Picks outgoing, undeleted messages that have a wireId and a seq in [1, cutoff). A null
        // seq counts as 0, so those messages are left out. The result is the oldest five. For
        // example, cutoff 10 with seqs 2,4,5,7,8,9 yields the wire ids of 2,4,5,7,8.
        val grantIds = if (on) {
            store.messages(contactId)
                .filter { it.direction == MessageDirection.OUTGOING && it.kind != MessageKind.DELETED && it.wireId != null }
                .filter { val s = it.seq ?: 0L; s >= 1L && s < cutoff }
                .sortedBy { it.seq }
                .take(5)
                .map { it.wireId!! }
        } else {
            null
        }
        // The reply is a decline when answering off or when no message qualified. When on is true
        // grantIds is never null, so requireNotNull cannot fail here.
        val decline = grantIds?.isEmpty() == true || !on
        val answer = if (decline) {
            ContactMessage.PrivacyHistoryDecline(purpose)
        } else {
            ContactMessage.PrivacyHistoryGrant(purpose, ArrayList(requireNotNull(grantIds)))
        }
        // CancellationException is rethrown so that cancelling the coroutine still stops the
        // caller.
        try {
            messenger.sendControl(sendable, answer)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Send failures are ignored; the request was already cleared above.
        }
        // changed() runs whether or not the send succeeded, because the record was already saved.
        messenger.changed()
    }

    suspend fun privacyAnswer() {
        val sendable = messenger.sendableContact(contactId)
        val now = messenger.clock()
        val record = messenger.privacyRecord(contactId)
        val current = PhotoPrep.effective(record, now, messenger.privacyPolicy)
        // Only an open request sent by the contact can be answered. One this side sent
        // (requestMine) gives the error below.
        val planned = if (!PhotoPrep.open(current) || current.requestMine) {
            null
        } else {
            val requestId = current.requestId
            if (requestId == null) {
                null
            } else if (on) {
                // Accepting an enable request sets ACTIVE and passes the request id on to settled;
                // accepting a disable request sets OFF and passes null. The response carries the
                // new periodId.
                val nextState = if (current.requestOn) PrivacyState.ACTIVE else PrivacyState.OFF
                val next = PhotoPrep.settled(current, nextState, now, if (current.requestOn) requestId else null)
                OrderPlan(
                    next,
                    listOf(ContactMessage.PrivacyResponse(requestId, next.periodId, true)),
                    if (current.requestOn) "Privacy Mode is on." else "Privacy Mode is off. Messages from while it was on stay locked.",
                )
            } else {
                // Rejecting leaves the opposite state: rejecting an enable request gives OFF, and
                // rejecting a disable request gives ACTIVE. The response carries no period and
                // false.
                val nextState = if (current.requestOn) PrivacyState.OFF else PrivacyState.ACTIVE
                OrderPlan(
                    PhotoPrep.settled(current, nextState, now, null),
                    listOf(ContactMessage.PrivacyResponse(requestId, null, false)),
                )
            }
        }
        if (planned == null) {
            throw UserFacingException("There is no Privacy Mode request to answer.", null)
        }
        messenger.applyPrivacy(sendable, planned, now)
    }

    suspend fun spiritAnswer() {
        val sendable = messenger.sendableContact(contactId)
        val policy = messenger.privacyPolicy
        val now = messenger.clock()
        val record = messenger.spiritRecord(contactId)
        val myEpoch = messenger.myEpoch()
        val current = OrderRules.effective(record, now, policy)
        val planned = if (!OrderRules.open(current, now, policy) || current.requestMine) {
            null
        } else {
            val requestId = current.requestId
            if (requestId == null) {
                null
            } else {
                // Takes the larger of the record's epoch and the local epoch. For example, stored
                // 0 and local 2 gives 2.
                val responseEpoch = maxOf(current.myEpoch, myEpoch)
                when {
                    // Only accepting an enable request needs an epoch of at least 1. Rejections
                    // and disable answers still go through.
                    current.requestOn && on && responseEpoch < 1 -> null
                    else -> {
                        // The epoch sent is raised to at least 1; a rejection with responseEpoch 0
                        // sends 1.
                        val epoch = if (responseEpoch < 1) 1 else responseEpoch
                        if (current.requestOn) {
                            if (on) {
                                // activatedDay is now floor-divided by 86,400,000, the number of
                                // milliseconds in a day. For example, now = 172,800,000 gives day
                                // 2; floorDiv keeps negative times rounding down.
                                OrderPlan(
                                    record = OrderRules.settled(current, SpiritModeState.ACTIVE, now).copy(
                                        activatedDay = Math.floorDiv(now, 86_400_000L),
                                        myEpoch = responseEpoch,
                                    ),
                                    control = listOf(ContactMessage.SpiritMode(SpiritModeEvent.ACCEPT, requestId, epoch)),
                                    notice = "Spirit Mode is on.",
                                )
                            } else {
                                OrderPlan(
                                    record = OrderRules.settled(current, SpiritModeState.OFF, now),
                                    control = listOf(ContactMessage.SpiritMode(SpiritModeEvent.REJECT, requestId, epoch)),
                                )
                            }
                        } else if (on) {
                            // Accepting the contact's request to turn Spirit Mode off settles the
                            // record as OFF.
                            OrderPlan(
                                record = OrderRules.settled(current, SpiritModeState.OFF, now),
                                control = listOf(ContactMessage.SpiritMode(SpiritModeEvent.DISABLE_ACCEPT, requestId, epoch)),
                                notice = "Spirit Mode is off.",
                            )
                        } else {
                            // Rejecting a disable request keeps a PAUSED record PAUSED; any other
                            // state settles as ACTIVE.
                            OrderPlan(
                                record = OrderRules.settled(
                                    current,
                                    if (current.state == SpiritModeState.PAUSED) SpiritModeState.PAUSED else SpiritModeState.ACTIVE,
                                    now,
                                ),
                                control = listOf(ContactMessage.SpiritMode(SpiritModeEvent.DISABLE_REJECT, requestId, epoch)),
                            )
                        }
                    }
                }
            }
        }
        if (planned == null) {
            // To choose the message, the record is brought up to date again and myEpoch is read
            // again. The set-up message is shown only when answering on to an open request while
            // the local epoch is below 1.
            throw UserFacingException(
                if (on && OrderRules.open(OrderRules.effective(record, now, policy), now, policy) && messenger.myEpoch() < 1) {
                    "Set up Spirit Mode on this phone first."
                } else {
                    "There is no Spirit Mode request to answer."
                },
                null,
            )
        }
        // The plan is applied only after every refusal above has already thrown.
        messenger.applySpirit(sendable, planned, now)
    }
}
