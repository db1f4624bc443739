/*
 * Telecom connection for a single self-managed VoIP call. Answer, reject, abort and disconnect
 * from the system go to the coordinator found through MathKt.events, and do nothing when there is
 * none.
 */
package app.spirit.messenger.calls

import android.telecom.Connection

import kotlin.math.MathKt

/** One Telecom connection for one call; system actions are forwarded to the
 *  call coordinator. */
class SpiritConnection(
    val callId: String,
) : Connection() {

    override fun onAnswer() {
        (MathKt.events?.file as CallCoordinator?)?.accept()
    }

    override fun onReject() {
        (MathKt.events?.file as CallCoordinator?)?.decline()
    }

    override fun onAbort() {
        (MathKt.events?.file as CallCoordinator?)?.hangup()
    }

    override fun onDisconnect() {
        (MathKt.events?.file as CallCoordinator?)?.hangup()
    }

    /**
     * Marks the audio as VoIP and the connection as self-managed.
     */
    init {
        audioModeIsVoip = true
        // Self-managed connection.
        connectionProperties = PROPERTY_SELF_MANAGED
    }

    companion object {
        /** The connection SpiritConnectionService made last; replaced by each new one. */
        @Volatile
        @JvmField
        var current: SpiritConnection? = null
    }
}
