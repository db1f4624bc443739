// Stand-in for the WebRTC Android library's peer connection (org.webrtc.PeerConnection). No media
// flows. Descriptions are plain SDP text; setting the local one gathers candidates from the
// configured ICE servers (a relay candidate per TURN URL that has credentials, and a host
// candidate unless the policy is RELAY) and adds them to the local description. Two connections in
// this process that hold each other's description and candidates connect. Observer and SDP
// callbacks run on one shared signaling thread, as in the real library.
package org.webrtc

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class PeerConnection internal constructor(private val config: RTCConfiguration, private val observer: Observer) {

    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    class IceServer(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }
        companion object {
            @JvmStatic fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField var iceTransportsType = IceTransportsType.ALL
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        @JvmField var bundlePolicy = BundlePolicy.BALANCED
        @JvmField var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        @JvmField var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onStandardizedIceConnectionChange(state: IceConnectionState) {}
        fun onConnectionChange(state: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidateError(event: IceCandidateErrorEvent) {}
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onSelectedCandidatePairChanged(event: CandidatePairChangeEvent) {}
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(channel: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
        fun onRemoveTrack(receiver: RtpReceiver) {}
        fun onTrack(transceiver: RtpTransceiver) {}
    }

    private var ufrag = token(8)
    private val pwd = token(24)
    private var baseSdp: String? = null
    private var localType: SessionDescription.Type? = null
    private val localCandidates = ArrayList<String>()
    private var gathered = false
    private var remote: SessionDescription? = null
    private val remoteCandidates = LinkedHashSet<String>()
    private val tracks = ArrayList<AudioTrack>()
    private val channels = ArrayList<DataChannel>()
    private var state = PeerConnectionState.NEW
    private var peer: PeerConnection? = null
    @Volatile private var recording = true

    init { connections[ufrag] = this }

    val localDescription: SessionDescription?
        @Synchronized get() = baseSdp?.let { SessionDescription(localType!!, withCandidates(it)) }

    val remoteDescription: SessionDescription?
        @Synchronized get() = remote

    @Synchronized fun connectionState(): PeerConnectionState = state

    fun setAudioRecording(recording: Boolean) { this.recording = recording }

    @Synchronized fun addTrack(track: AudioTrack, streamIds: List<String>): RtpSender { tracks.add(track); return RtpSender() }

    @Synchronized fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label, init.ordered).also { channels.add(it) }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, describe(audio = true, application = channels.isNotEmpty())))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        val offer = remoteDescription
        if (offer == null || offer.type != SessionDescription.Type.OFFER) {
            observer.onCreateFailure("no remote offer")
        } else {
            val lines = offer.description.lines()
            observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER,
                describe(lines.any { it.startsWith("m=audio ") }, lines.any { it.startsWith("m=application ") })))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        val gather = synchronized(this) {
            if (state == PeerConnectionState.CLOSED) null else {
                baseSdp = sdp.description.lines().filter { it.isNotEmpty() && !it.startsWith("a=candidate:") }
                    .joinToString("\r\n", postfix = "\r\n")
                localType = sdp.type
                !gathered
            }
        }
        if (gather == null) { observer.onSetFailure("closed"); return@post }
        observer.onSetSuccess()
        this.observer.onSignalingChange(
            if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_LOCAL_OFFER else SignalingState.STABLE)
        if (gather) gatherCandidates()
        tryConnect()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = post {
        synchronized(this) {
            remote = sdp
            sdp.description.lines().filter { it.startsWith("a=candidate:") }.forEach { remoteCandidates.add(it.removePrefix("a=")) }
        }
        observer.onSetSuccess()
        this.observer.onSignalingChange(
            if (sdp.type == SessionDescription.Type.OFFER) SignalingState.HAVE_REMOTE_OFFER else SignalingState.STABLE)
        tryConnect()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        synchronized(this) { remoteCandidates.add(candidate.sdp.removePrefix("a=")) }
        post { tryConnect() }
        return true
    }

    /** A new ICE generation: fresh credentials and a new gather on the next local description. */
    @Synchronized fun restartIce() {
        connections.remove(ufrag)
        ufrag = token(8)
        connections[ufrag] = this
        localCandidates.clear()
        gathered = false
    }

    fun getStats(callback: RTCStatsCollectorCallback) = post {
        val now = System.currentTimeMillis() * 1000.0
        val stats = LinkedHashMap<String, RTCStats>()
        synchronized(this) {
            val connected = state == PeerConnectionState.CONNECTED
            val local = localCandidates.firstOrNull()?.split(' ')
            if (local != null) {
                stats["L1"] = RTCStats(now, "local-candidate", "L1",
                    mapOf("candidateType" to local[7], "protocol" to local[2], "port" to local[5].toInt()))
                stats["CP1"] = RTCStats(now, "candidate-pair", "CP1", mapOf(
                    "localCandidateId" to "L1", "state" to if (connected) "succeeded" else "waiting",
                    "nominated" to connected, "currentRoundTripTime" to 0.0))
                // The transport names the pair in use once the connection has chosen one.
                stats["T1"] = RTCStats(now, "transport", "T1", if (connected) mapOf("selectedCandidatePairId" to "CP1") else emptyMap())
            }
            // No media flows, so the audio counters stay at zero.
            stats["IA"] = RTCStats(now, "inbound-rtp", "IA", mapOf("kind" to "audio", "packetsReceived" to 0L,
                "packetsLost" to 0L, "jitter" to 0.0, "bytesReceived" to 0L))
            stats["OA"] = RTCStats(now, "outbound-rtp", "OA", mapOf("kind" to "audio", "bytesSent" to 0L))
        }
        callback.onStatsDelivered(RTCStatsReport(now, stats))
    }

    fun close() {
        val other = synchronized(this) {
            if (state == PeerConnectionState.CLOSED) return
            state = PeerConnectionState.CLOSED
            connections.remove(ufrag)
            peer.also { peer = null }
        }
        channels.forEach { it.close() }
        if (other != null) post { other.lost() }
    }

    fun dispose() { close() }

    private fun lost() {
        synchronized(this) {
            if (state != PeerConnectionState.CONNECTED) return
            state = PeerConnectionState.DISCONNECTED
            peer = null
        }
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED)
        observer.onConnectionChange(PeerConnectionState.DISCONNECTED)
    }

    private fun describe(audio: Boolean, application: Boolean): String = buildString {
        append("v=0\r\no=- ${System.identityHashCode(this@PeerConnection)} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        val mids = listOfNotNull("0".takeIf { audio }, "1".takeIf { application })
        append("a=group:BUNDLE ${mids.joinToString(" ")}\r\n")
        if (audio) {
            append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\n")
            append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\na=rtcp-mux\r\na=sendrecv\r\n")
            append("a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n")
        }
        if (application) {
            append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\n")
            if (!audio) append("a=ice-ufrag:$ufrag\r\na=ice-pwd:$pwd\r\n")
        }
    }

    // Candidates go into the first media section, which carries the whole bundle.
    private fun withCandidates(base: String): String {
        val lines = base.lines().filter { it.isNotEmpty() }.toMutableList()
        val second = lines.withIndex().filter { it.value.startsWith("m=") }.getOrNull(1)?.index ?: lines.size
        lines.addAll(second, localCandidates.map { "a=$it" })
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    private fun gatherCandidates() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val found = ArrayList<IceCandidate>()
        if (config.iceTransportsType != IceTransportsType.RELAY && config.iceTransportsType != IceTransportsType.NONE) {
            found.add(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${ports.incrementAndGet()} typ host generation 0"))
        }
        if (config.iceTransportsType != IceTransportsType.NONE) for (server in config.iceServers) for (url in server.urls) {
            val lower = url.trim().lowercase()
            if (!lower.startsWith("turn:") && !lower.startsWith("turns:")) continue
            val host = runCatching { URI(lower.replaceFirst(":", "://")).host }.getOrNull() ?: continue
            if (server.username.isEmpty() || server.password.isEmpty()) {
                observer.onIceCandidateError(IceCandidateErrorEvent("0.0.0.0", 0, url, 401, "Unauthorized"))
                continue
            }
            val protocol = if (lower.startsWith("turn:") && !lower.contains("transport=tcp")) "udp" else "tcp"
            val port = ports.incrementAndGet()
            found.add(IceCandidate("0", 0,
                "candidate:${found.size + 2} 1 $protocol ${41885439 - found.size} $host $port typ relay raddr 0.0.0.0 rport 0 generation 0"
            ).apply { serverUrl = url })
        }
        for (candidate in found) {
            synchronized(this) { localCandidates.add(candidate.sdp) }
            observer.onIceCandidate(candidate)
        }
        synchronized(this) { gathered = true }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun usable(candidate: String): Boolean =
        config.iceTransportsType != IceTransportsType.RELAY || Regex("\\styp\\s+relay(\\s|$)").containsMatchIn(candidate)

    // Connects both sides once each holds the other's description and candidates.
    private fun tryConnect() {
        val other: PeerConnection
        synchronized(this) {
            if (state != PeerConnectionState.NEW || !gathered || baseSdp == null) return
            val remoteUfrag = remote?.description?.let(::ufragOf) ?: return
            if (remoteCandidates.none(::usable) || localCandidates.none(::usable)) {
                if (remoteCandidates.isEmpty()) return
                state = PeerConnectionState.FAILED
                other = this
            } else {
                other = connections[remoteUfrag] ?: return
            }
        }
        if (other === this) {
            observer.onIceConnectionChange(IceConnectionState.FAILED)
            observer.onConnectionChange(PeerConnectionState.FAILED)
            return
        }
        synchronized(other) {
            if (other.state != PeerConnectionState.NEW || !other.gathered) return
            if (other.remote?.description?.let(::ufragOf) != ufrag) return
            if (other.remoteCandidates.none { it in localCandidates } || remoteCandidates.none { it in other.localCandidates }) return
            other.state = PeerConnectionState.CONNECTED
            other.peer = this
        }
        synchronized(this) { state = PeerConnectionState.CONNECTED; peer = other }
        for (side in listOf(this, other)) {
            side.observer.onIceConnectionChange(IceConnectionState.CHECKING)
            side.observer.onConnectionChange(PeerConnectionState.CONNECTING)
            side.observer.onIceConnectionChange(IceConnectionState.CONNECTED)
            side.observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED)
            side.observer.onConnectionChange(PeerConnectionState.CONNECTED)
        }
        // Channels opened by one side appear on the other once connected.
        for ((from, to) in listOf(this to other, other to this)) for (channel in synchronized(from) { from.channels.toList() }) {
            if (channel.twin != null) continue
            val twin = DataChannel(channel.label(), channel.ordered)
            channel.twin = twin; twin.twin = channel
            synchronized(to) { to.channels.add(twin) }
            to.observer.onDataChannel(twin)
            channel.changeState(DataChannel.State.OPEN)
            twin.changeState(DataChannel.State.OPEN)
        }
    }

    companion object {
        private val connections = ConcurrentHashMap<String, PeerConnection>()
        private val ports = AtomicInteger(49152)
        private val signaling = Executors.newSingleThreadExecutor { Thread(it, "signaling_thread").apply { isDaemon = true } }

        internal fun post(task: () -> Unit) { signaling.execute(task) }

        private fun ufragOf(sdp: String): String? =
            sdp.lines().firstOrNull { it.startsWith("a=ice-ufrag:") }?.removePrefix("a=ice-ufrag:")?.trim()

        private fun token(length: Int): String {
            val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
            val random = java.security.SecureRandom()
            return String(CharArray(length) { chars[random.nextInt(chars.length)] })
        }
    }
}
