/*
 * Relays WebRTC peer-connection callbacks to a WebRtcAudioEngine, and drops any callback that
 * arrives after the engine's generation counter has moved past the value this observer was built
 * with. ICE callbacks update the engine's current round while holding a lock on that round: they
 * count relay candidates by transport, mark gathering complete and keep error codes. The candidate
 * and gathering callbacks then call the round's evaluate. Connection-state changes go to a
 * CallCoordinator on its coroutine scope, except a failure or disconnect while the engine is
 * preparing. A data channel that the peer opens gets the engine's channel observer and is stored
 * on the engine.
 */
package app.spirit.calls

import android.os.SystemClock

import app.spirit.messenger.calls.CallCoordinator

import java.util.regex.Pattern

import kotlinx.coroutines.launch

import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver

/**
 * Peer-connection events, ignored once this observer's generation is no longer
 * the engine's current one.
 */
internal class EngineObserver(
    private val engine: WebRtcAudioEngine,
    private val gen: Int,
) : PeerConnection.Observer {

    /**
     * Re-read on every callback, so this observer goes silent as soon as the engine's generation
     * changes.
     */
    private val current get() = engine.generation.get() == gen

    /**
     * While the engine is still preparing, a failed or disconnected transport must
     * not end the call: the event is swallowed and a failure is only recorded.
     */
    private fun prepareOnFailed(state: PeerConnection.PeerConnectionState): Boolean {
        // Returns true only when the caller must stop. Outside preparation every state passes
        // through.
        if (!engine.preparing) return false
        if (state != PeerConnection.PeerConnectionState.FAILED &&
            state != PeerConnection.PeerConnectionState.DISCONNECTED) return false
        // Only FAILED is recorded. DISCONNECTED is swallowed without a trace.
        if (state == PeerConnection.PeerConnectionState.FAILED) {
            engine.failedWhilePreparing = true
        }
        return true
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        if (!current) return
        val round = engine.round ?: return
        // Only relay candidates are counted. For example, "... typ relay raddr ..." matches, while
        // "typ relayx" or "typ host" returns here, because the token must be followed by
        // whitespace or end of string.
        if (!RELAY_CANDIDATE.matcher(candidate.sdp).find()) return
        synchronized(round) {
            // Any transport other than udp or tls is counted as tcp.
            when (CallSdp.transportOf(candidate.serverUrl)) {
                "udp" -> {
                    // firstUdpMs is set once, as milliseconds from round.start to the first UDP
                    // relay candidate. For example, start at 1000 and the candidate at 1250 gives
                    // 250. Later candidates leave it unchanged.
                    round.udp++
                    if (round.firstUdpMs == null) round.firstUdpMs = SystemClock.elapsedRealtime() - round.start
                }
                "tls" -> round.tls++
                else -> round.tcp++
            }
        }
        // Called after the lock on the round is released.
        round.evaluate()
    }

    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
        if (!current) return
        if (state != PeerConnection.IceGatheringState.COMPLETE) return
        val round = engine.round ?: return
        synchronized(round) { round.complete = true }
        round.evaluate()
    }

    override fun onIceCandidateError(event: IceCandidateErrorEvent) {
        if (!current) return
        val round = engine.round ?: return
        val code = event.errorCode
        // At most five error codes are kept per round, and later ones are dropped.
        synchronized(round) { if (round.errors.size < 5) round.errors.add(code) }
    }

    override fun onSignalingChange(state: PeerConnection.SignalingState) = Unit

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit

    override fun onStandardizedIceConnectionChange(state: PeerConnection.IceConnectionState) = Unit

    override fun onConnectionChange(state: PeerConnection.PeerConnectionState) {
        if (!current) return
        // Checked before the listener, so failures during preparation never reach the coordinator.
        if (prepareOnFailed(state)) return
        val cb = engine.listener ?: return
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                val coordinator = cb.text as CallCoordinator
                val callEngine = cb.resultMetadata as AudioCallEngine
                // launch returns at once, so the coordinator's handler runs in its scope rather
                // than inside this callback.
                coordinator.scope.launch { coordinator.onConnected(callEngine) }
            }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                val coordinator = cb.text as CallCoordinator
                val callEngine = cb.resultMetadata as AudioCallEngine
                coordinator.scope.launch { coordinator.onDisconnected(callEngine) }
            }
            PeerConnection.PeerConnectionState.FAILED -> {
                val coordinator = cb.text as CallCoordinator
                val callEngine = cb.resultMetadata as AudioCallEngine
                coordinator.scope.launch { coordinator.onFailed(callEngine) }
            }
            else -> Unit
        }
    }

    override fun onAddStream(stream: MediaStream) = Unit

    override fun onRemoveStream(stream: MediaStream) = Unit

    override fun onDataChannel(channel: DataChannel) {
        if (!current) return
        // The observer is registered before the channel is published on the engine.
        channel.registerObserver(engine.channelObserver())
        engine.channel = channel
    }

    override fun onRenegotiationNeeded() = Unit

    override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) = Unit

    override fun onTrack(transceiver: RtpTransceiver) = Unit

    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit

    override fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) = Unit

    override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit

    override fun onRemoveTrack(receiver: RtpReceiver) = Unit

    private companion object {
        val RELAY_CANDIDATE = Pattern.compile("\\styp\\s+relay(\\s|$)")
    }
}
