package app.spirit.calls

import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection

/** A peer connection together with its audio track and source. */
class Retired(val pc: PeerConnection, val track: AudioTrack?, val source: AudioSource?)
