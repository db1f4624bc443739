// Stand-in for the WebRTC Android library (org.webrtc): the factory, audio source and track, and
// the small value types the call engine uses. No media is captured or played.
package org.webrtc

import android.content.Context
import org.webrtc.audio.JavaAudioDeviceModule

class MediaConstraints

class MediaStream
class RtpSender
class RtpReceiver
class RtpTransceiver
class CandidatePairChangeEvent

open class MediaStreamTrack internal constructor(private val id: String) {
    @Volatile private var enabled = true
    fun id(): String = id
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean { enabled = enable; return true }
    fun dispose() {}
}

class AudioTrack internal constructor(id: String, val source: AudioSource) : MediaStreamTrack(id)

class AudioSource internal constructor() {
    fun dispose() {}
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK;
        fun canonicalForm(): String = name.lowercase()
    }
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    /** The ICE server URL a relay candidate was allocated through; empty for other candidates. */
    @JvmField var serverUrl: String = ""
    override fun toString(): String = "$sdpMid:$sdpMLineIndex:$sdp:$serverUrl"
}

class IceCandidateErrorEvent(
    @JvmField val address: String,
    @JvmField val port: Int,
    @JvmField val url: String,
    @JvmField val errorCode: Int,
    @JvmField val errorText: String,
)

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class PeerConnectionFactory private constructor(val audioDeviceModule: JavaAudioDeviceModule?) {

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        private var adm: JavaAudioDeviceModule? = null
        fun setAudioDeviceModule(adm: JavaAudioDeviceModule): Builder = apply { this.adm = adm }
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory(adm)
        }
    }

    @Volatile private var disposed = false

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        if (disposed) null else PeerConnection(config, observer)

    fun createAudioSource(constraints: MediaConstraints): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack = AudioTrack(id, source)

    fun dispose() { disposed = true }

    companion object {
        @Volatile private var initialized = false
        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder(): Builder = Builder()
    }
}
