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

import com.google.zxing.Result

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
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
    private var pc: PeerConnection? = null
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
    @Volatile private var listener: Result? = null

    // Older connections, disposed in close().
    private val retired = ArrayList<Retired>()

    @Volatile private var lastReport: GatherReport? = null
    @Volatile private var preparing = false
    @Volatile private var warmAt: Long? = null
    @Volatile private var failedWhilePreparing = false
    @Volatile private var emptyRetries = 0

    override fun open(servers: ArrayList<TurnServer>, withControlChannel: Boolean) {
        // Returns the cached factory when one exists, so repeated open() calls share one factory
        // and one device module.
        val factory = ensureFactory()

        val iceServers = servers.map { s ->
            val urls = if (tuned) CallSdp.udpFirst(s.urls) else s.urls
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

    /**
     * Holds a set-aside connection with its optional source and track until close() disposes them.
     */
    private class Retired(val pc: PeerConnection, val source: AudioSource?, val track: AudioTrack?)

    companion object {
        // PeerConnectionFactory.initialize runs once per process.
        private val initialised = AtomicBoolean(false)
    }
}
