/*
 * Builds and tears down an audio-only WebRTC peer connection that may only use TURN relays. open()
 * gets a lazily built, cached factory and device module, creates a connection whose observer is
 * tagged with a fresh generation number, then attaches a disabled local audio track and, if asked,
 * an ordered data channel. close() runs its teardown once: it clears pending main-thread work and
 * bumps the generation so callbacks from the dropped connection can be spotted. It then disposes
 * the channel, connection, track and source, then retired connections, then the factory and device
 * module. Each step is wrapped so that one failure does not skip the rest.
 */
package app.spirit.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.calls.onMediaConnected
import app.spirit.messenger.calls.onMediaDisconnected
import app.spirit.messenger.calls.onEngineState
import app.spirit.messenger.calls.onMediaFailed

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

import kotlin.text.Charsets

import kotlinx.coroutines.launch

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.CandidatePairChangeEvent
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The production [AudioCallEngine]: an audio-only WebRTC peer connection that connects through TURN relays only.
 */
class WebRtcAudioEngine(private val context: Context, private val tuned: Boolean) : AudioCallEngine {

    // Built lazily by ensureFactory() and released in close().
    private var factory: PeerConnectionFactory? = null
    /**
     * Created together with the factory in ensureFactory() and handed to it; close() releases it
     * only after the factory is disposed.
     */
    private var adm: JavaAudioDeviceModule? = null
    // The current connection and its media.
    internal var pc: PeerConnection? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    private var channel: DataChannel? = null

    /**
     * The first close() flips this to true; any later close() returns at once.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Bound to the main looper; close() clears every pending callback and message from it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Bumped for each new connection and on close, so callbacks from an older connection can be told apart.
    private val generation = AtomicInteger(0)

    @Volatile private var round: Round? = null
    @Volatile internal var listener: com.google.zxing.Result? = null

    // Older connections, disposed in close().
    private val retired = ArrayList<Retired>()

    @Volatile internal var lastReport: GatherReport? = null
    @Volatile private var preparing = false
    @Volatile private var warmAt: Long? = null
    @Volatile private var failedWhilePreparing = false
    @Volatile private var emptyRetries = 0

    override fun open(servers: ArrayList<TurnServer>, withControlChannel: Boolean) {
        // Returns the cached factory when one exists, so repeated open() calls share one factory
        // and one device module.
        val factory = ensureFactory()

        val iceServers = servers.map { s ->
            val urls = if (tuned) udpFirst(s.urls) else s.urls
            PeerConnection.IceServer.builder(urls)
                .setUsername(s.username)
                .setPassword(s.credential)
                .createIceServer()
        }
        // MAXBUNDLE with RTCP mux REQUIRE carries all media and control on one transport;
        // GATHER_ONCE stops gathering candidates after the first pass.
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            // RELAY: connect only via TURN.
            iceTransportsType = PeerConnection.IceTransportsType.RELAY
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }

        // The observer keeps the number just produced: the first open() after construction gets 1,
        // and close() moves the counter to 2, so callbacks tagged 1 no longer match.
        val conn = factory.createPeerConnection(rtcConfig, observerFor(generation.incrementAndGet()))
            ?: error("no peer connection")
        pc = conn
        // Audio recording starts switched off.
        conn.setAudioRecording(false)

        // A constraint-free source and track; the track starts disabled.
        val src = factory.createAudioSource(MediaConstraints())
        source = src
        val trk = factory.createAudioTrack("spirit-audio", src)
        track = trk
        trk.setEnabled(false) // muted at start
        // The track is added while still disabled, so nothing is sent until it is enabled
        // elsewhere.
        conn.addTrack(trk, listOf("spirit"))
        // Optional ordered control channel.
        if (withControlChannel) {
            val ch = conn.createDataChannel("spirit-control", DataChannel.Init().apply { ordered = true })
            ch.registerObserver(channelObserver())
            channel = ch
        }
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return // idempotent single-shot teardown
        listener = null
        round = null
        // A null token removes every queued item, so nothing posted earlier runs after teardown.
        handler.removeCallbacksAndMessages(null)
        generation.incrementAndGet()
        round = null

        // Each peer is closed before it is disposed.
        runCatching { track?.setEnabled(false) }
        // The observer is removed before the channel closes, so the channel's own close events are
        // not delivered to it.
        runCatching {
            channel?.unregisterObserver()
            channel?.close()
            channel?.dispose()
        }
        runCatching {
            pc?.close()
            pc?.dispose()
        }
        // The track and source are disposed only after the connection that used them.
        runCatching { track?.dispose() }
        runCatching { source?.dispose() }
        channel = null; pc = null; track = null; source = null

        // Each retired connection gets the same close-then-dispose order; its track and source may
        // be null.
        retired.forEach { rp ->
            runCatching { rp.pc.close(); rp.pc.dispose() }
            runCatching { rp.track?.dispose() }
            runCatching { rp.source?.dispose() }
        }
        retired.clear()

        // factory.dispose() first, then adm.release() last.
        runCatching { factory?.dispose() }
        runCatching { adm?.release() }
        factory = null; adm = null
    }

    /**
     * Builds the relay-only description for a call: an offer when [remoteOffer] is null, otherwise
     * the answer to it. [done] gets the SDP once the gather round settles. A round that gathers
     * nothing is retried on a fresh connection along the empty-retry ladder.
     */
    fun prepare(servers: ArrayList<TurnServer>, remoteOffer: String?, done: (Result<String>) -> Unit) {
        preparing = true
        failedWhilePreparing = false
        emptyRetries = 0
        lateinit var attempt: () -> Unit
        attempt = {
            // A retry sets the previous connection aside; close() disposes it.
            pc?.let { old ->
                channel?.unregisterObserver()
                runCatching { channel?.close(); channel?.dispose() }
                retired.add(Retired(old, source, track))
                pc = null; source = null; track = null; channel = null
            }
            open(servers, remoteOffer == null)
            describe(pc!!, remoteOffer, done, attempt)
        }
        handler.post { if (!closed.get()) attempt() }
    }

    /** A new ICE generation on the same connection: a fresh offer, or the answer to [remoteOffer]. */
    fun restart(remoteOffer: String?, done: (Result<String>) -> Unit) {
        handler.post {
            val conn = pc
            if (conn == null || closed.get()) {
                done(Result.failure(IllegalStateException("no connection")))
            } else {
                if (remoteOffer == null) conn.restartIce()
                describe(conn, remoteOffer, done, null)
            }
        }
    }

    /** Applies the peer's answer, relay candidates only; [failed] runs when it is refused. */
    fun applyAnswer(sdp: String, failed: () -> Unit) {
        handler.post {
            pc?.setRemoteDescription(
                sdpObserver(onSet = {}, onFailure = { failed() }),
                SessionDescription(SessionDescription.Type.ANSWER, relayOnly(sdp)),
            )
        }
    }

    /** Starts or stops sending the microphone. */
    fun setMicrophone(sending: Boolean) {
        handler.post {
            track?.setEnabled(sending)
            pc?.setAudioRecording(sending)
        }
    }

    // Creates the offer, or applies the remote offer and creates the answer, then sets it as the
    // local description under a new gather round.
    private fun describe(conn: PeerConnection, remoteOffer: String?, done: (Result<String>) -> Unit, again: (() -> Unit)?) {
        val created = localObserver(conn, done, again)
        if (remoteOffer == null) {
            conn.createOffer(created, MediaConstraints())
        } else {
            conn.setRemoteDescription(
                sdpObserver(onSet = { conn.createAnswer(created, MediaConstraints()) },
                    onFailure = { done(Result.failure(IllegalStateException(it))) }),
                SessionDescription(SessionDescription.Type.OFFER, relayOnly(remoteOffer)),
            )
        }
    }

    /** Sets a created offer or answer as the local description under a new gather round whose SDP goes to [done]. */
    internal fun localObserver(conn: PeerConnection, done: (Result<String>) -> Unit, again: (() -> Unit)?) = sdpObserver(onCreate = { description ->
        val next = Round(this, conn, done, again)
        round = next
        conn.setLocalDescription(sdpObserver(onSet = {
            synchronized(next) { next.ready = true }
            next.evaluate()
        }, onFailure = { done(Result.failure(IllegalStateException(it))) }), description)
    }, onFailure = { done(Result.failure(IllegalStateException(it))) })

    internal fun sdpObserver(
        onCreate: (SessionDescription) -> Unit = {},
        onSet: () -> Unit = {},
        onFailure: (String) -> Unit,
    ) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onCreate(sdp)
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(error: String) = onFailure(error)
        override fun onSetFailure(error: String) = onFailure(error)
    }

    private fun observerFor(gen: Int): PeerConnection.Observer = EngineObserver(this, gen)

    private fun channelObserver(): DataChannel.Observer = ChannelObserver(this)

    // ─── internals ────────────────────────────────────────────────────────────

    private fun ensureFactory(): PeerConnectionFactory {
        factory?.let { return it }
        if (initialised.compareAndSet(false, true)) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions()
            )
        }
        val adm = JavaAudioDeviceModule.builder(context.applicationContext)
            // Hardware echo cancellation and noise suppression for voice.
            .setUseHardwareAcousticEchoCanceler(true)
            .setUseHardwareNoiseSuppressor(true)
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .createAudioDeviceModule()
        this.adm = adm
        return PeerConnectionFactory.builder()
            .setAudioDeviceModule(adm)
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    /*
     * Decides when one ICE gather round is done and turns its result into the SDP passed to [done].
     * Other code updates the candidate counts, errors, ready, complete and firstUdpMs. Each evaluate
     * call reads them while holding the round's monitor and chooses to send, recheck later or wait. It
     * then runs the side effects outside the lock. A finished report is stored on the engine, and
     * either an empty round is retried after a delay or the local description is reduced to relay
     * candidates, tuned for Opus when the engine is tuned, and returned.
     */
    /**
     * One gather round of [engine]: settles exactly once, with [finished] guarding
     * against a double send.
     */
    class Round(
        val engine: WebRtcAudioEngine,
        val connection: PeerConnection,
        val done: (Result<String>) -> Unit,
        val again: (() -> Unit)?,
    ) {
        val start = SystemClock.elapsedRealtime()
        val finished = AtomicBoolean(false)
        var udp = 0
        var tcp = 0
        var tls = 0
        val errors = ArrayList<String>()
        var ready = false
        var complete = false
        var firstUdpMs: Long? = null
        /**
         * -1 means no recheck is posted yet. The field then holds the last posted target time, so
         * repeated evaluations do not post duplicate callbacks for the same target.
         */
        var checkAt = -1L

        /**
         * Worked case for a tuned round: first UDP at 120 ms and an evaluation at 200 ms give at =
         * 420, so a recheck is posted 220 ms later and that call sends EarlyUdp. With only a TCP
         * candidate at 500 ms, the recheck is 1500 ms away. Untuned rounds and rounds without
         * candidates wait until complete is set.
         */
        fun evaluate() {
            val report = synchronized(this) {
                if (!ready || finished.get()) return
                val ms = SystemClock.elapsedRealtime() - start
                val firstUdp = firstUdpMs
                val anyCandidate = udp + tcp + tls > 0
                // A tuned round sends early: 300 ms after the first UDP candidate,
                // or at 2 s once any candidate exists.
                val step: GatherStep = if (complete) {
                    GatherStep.Send(GatherOutcome.Complete)
                } else if (engine.tuned) {
                    if (firstUdp != null) {
                        val at = firstUdp + 300L
                        if (ms >= at) GatherStep.Send(GatherOutcome.EarlyUdp) else GatherStep.CheckAt(at)
                    } else if (anyCandidate) {
                        if (ms >= 2000L) GatherStep.Send(GatherOutcome.EarlyCap) else GatherStep.CheckAt(2000L)
                    } else {
                        GatherStep.Wait.INSTANCE
                    }
                } else {
                    GatherStep.Wait.INSTANCE
                }
                when (step) {
                    is GatherStep.Send ->
                        if (finished.compareAndSet(false, true)) {
                            GatherReport(
                                udp, tcp, tls, errors.toList(), step.outcome, ms, engine.emptyRetries,
                                warmHeadStartMs = engine.warmAt?.let { start - it },
                            )
                        } else {
                            null
                        }
                    is GatherStep.CheckAt -> {
                        if (checkAt != step.elapsedMs) {
                            checkAt = step.elapsedMs
                            engine.handler.postDelayed(
                                { evaluate() },
                                (step.elapsedMs - ms).coerceAtLeast(1),
                            )
                        }
                        null
                    }
                    is GatherStep.Wait -> null
                }
            }
            report?.let { itfc ->
                engine.lastReport = itfc
                // The engine's round is cleared only while it still refers to this round, so a newer
                // round installed meanwhile stays in place.
                if (engine.round === this) engine.round = null
                val retry = again
                // Only rounds given a retry action that gathered nothing come here. Counts 0 and 1
                // index the ladder, so at most two retries happen and a third empty round fails.
                if (retry != null && itfc.udp + itfc.tcp + itfc.tls == 0) {
                    engine.generation.incrementAndGet()
                    val count = engine.emptyRetries
                    // Fixed ladder of delays for rounds that gathered no candidates.
                    val delay = if (count >= 0 && count < 2) CallStats.EMPTY_RETRY_MS[count] else null
                    if (delay == null) {
                        // Out of retries: give up with an error.
                        engine.preparing = false
                        done(Result.failure(NoRelayRoutesException("no relay route")))
                    } else {
                        engine.emptyRetries = count + 1
                        engine.failedWhilePreparing = false
                        // emptyRetries is raised before posting, so the next empty round reads the
                        // next ladder step; the runnable carries the engine, this round and the retry
                        // action.
                        engine.handler.postDelayed({ if (!engine.closed.get()) retry() }, delay)
                    }
                } else {
                    // Hand back the description the gather actually produced.
                    val description = connection.localDescription?.description
                    // pendingFailure is captured before the flag is cleared below; swapping these
                    // steps would lose the failure.
                    val pendingFailure = retry != null && engine.failedWhilePreparing
                    if (retry != null) {
                        engine.preparing = false
                        engine.failedWhilePreparing = false
                    }
                    if (description == null) {
                        done(Result.failure(IllegalStateException("no description")))
                    } else {
                        // Only relay candidates are sent.
                        var sdp = relayOnly(description)
                        if (engine.tuned) {
                            // Merge the Opus parameters into its fmtp line, or add one
                            // after its rtpmap line when there is none.
                            val params = OPUS_PARAMS
                            // When an Opus payload is found, the lines are rejoined with CRLF endings
                            // and a trailing CRLF, whatever endings came in.
                            val lines = sdp.split("\r\n", "\n").filter { it.isNotEmpty() }
                            // The payload number comes from the first rtpmap line for opus/48000,
                            // matched case-insensitively; without such a line the SDP is sent
                            // unchanged.
                            val payload = lines.firstNotNullOfOrNull { line ->
                                Regex("^a=rtpmap:(\\d+) opus/48000", RegexOption.IGNORE_CASE)
                                    .find(line)?.groupValues?.get(1)
                            }
                            if (payload != null) {
                                val prefix = "a=fmtp:$payload "
                                val hasFmtp = lines.any { it.startsWith(prefix) }
                                val rewritten = ArrayList<String>(lines.size + 1)
                                for (line in lines) {
                                    if (line.startsWith(prefix)) {
                                        // Keys keep their first-seen order and OPUS_PARAMS values
                                        // overwrite them. For example, "minptime=10;useinbandfec=0"
                                        // with a params entry useinbandfec=1 becomes
                                        // "minptime=10;useinbandfec=1". Tokens without '=' or with an
                                        // empty key are dropped.
                                        val merged = LinkedHashMap<String, String>()
                                        for (pair in line.removePrefix(prefix).split(';')) {
                                            val eq = pair.indexOf('=')
                                            if (eq > 0) {
                                                merged[pair.substring(0, eq).trim()] = pair.substring(eq + 1).trim()
                                            }
                                        }
                                        merged.putAll(params)
                                        rewritten.add(prefix + merged.entries.joinToString(";") { "${it.key}=${it.value}" })
                                        continue
                                    }
                                    rewritten.add(line)
                                    // A new fmtp line follows its rtpmap line only when none existed,
                                    // so the fmtp line is never duplicated.
                                    if (!hasFmtp && line.startsWith("a=rtpmap:$payload ")) {
                                        rewritten.add(prefix + params.entries.joinToString(";") { "${it.key}=${it.value}" })
                                    }
                                }
                                sdp = rewritten.joinToString("\r\n", postfix = "\r\n")
                            }
                        }
                        done(Result.success(sdp))
                    }
                    // A failure reported while preparing is signalled now that a
                    // description exists.
                    if (pendingFailure && description != null) {
                        // This runs after done, so the caller already holds the SDP when the failure
                        // work is launched; with no listener the failure is dropped.
                        engine.listener?.let { listener ->
                            val coordinator = listener.text as CallCoordinator
                            coordinator.scope.launch { coordinator.onMediaFailed(listener.resultMetadata as AudioCallEngine) }
                        }
                    }
                }
            }
        }
    }

    /*
     * Listens on a WebRTC data channel and turns short ASCII messages that exactly match an entry of
     * CONTROL_WORDS into work launched on the coordinator's scope, with the matched word
     * passed along.
     */
    /** Forwards short text control words from the data channel to the engine's listener. */
    private class ChannelObserver(val engine: WebRtcAudioEngine) : DataChannel.Observer {
        /**
         * Changes to the buffered amount and to the channel state need no handling.
         */
        override fun onBufferedAmountChange(previous: Long) {}
        override fun onStateChange() {}
        override fun onMessage(buffer: DataChannel.Buffer) {
            // Control words are short ASCII text; binary or longer messages are ignored.
            if (buffer.binary || buffer.data.remaining() > 16) return
            // Reads all remaining bytes, at most 16 here, and moves the buffer's position. An unknown
            // word, or a missing listener, drops the message.
            val text = ByteArray(buffer.data.remaining())
            buffer.data.get(text)
            val word = text.toString(Charsets.US_ASCII)
            if (word in CONTROL_WORDS) {
                engine.listener?.let { listener ->
                    val coordinator = listener.text as CallCoordinator
                    coordinator.scope.launch { coordinator.onEngineState(listener.resultMetadata as AudioCallEngine, word) }
                }
            }
        }
    }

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
    /**
     * Peer-connection events, ignored once this observer's generation is no longer
     * the engine's current one.
     */
    private class EngineObserver(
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
                when (transportOf(candidate.serverUrl)) {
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
            val code = event.errorCode.toString()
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
                    coordinator.scope.launch { coordinator.onMediaConnected(callEngine) }
                }
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    val coordinator = cb.text as CallCoordinator
                    val callEngine = cb.resultMetadata as AudioCallEngine
                    coordinator.scope.launch { coordinator.onMediaDisconnected(callEngine) }
                }
                PeerConnection.PeerConnectionState.FAILED -> {
                    val coordinator = cb.text as CallCoordinator
                    val callEngine = cb.resultMetadata as AudioCallEngine
                    coordinator.scope.launch { coordinator.onMediaFailed(callEngine) }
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

    /**
     * Holds a set-aside connection with its optional source and track until close() disposes them.
     */
    private class Retired(val pc: PeerConnection, val source: AudioSource?, val track: AudioTrack?)

    companion object {
        // PeerConnectionFactory.initialize runs once per process.
        private val initialised = AtomicBoolean(false)
    }
}
