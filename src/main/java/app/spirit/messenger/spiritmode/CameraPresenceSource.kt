package app.spirit.messenger.spiritmode

import app.spirit.presence.CameraPresenceDetector
import app.spirit.presence.PresenceExecutor
import app.spirit.presence.PresenceUnavailable
import app.spirit.presence.PresenceVerdictListener
import app.spirit.presence.ViewingSignal
import app.spirit.presence.ViewingVerdict

/**
 * The Spirit chat's viewer presence source: runs the front-camera [detector] and turns each of its
 * verdicts into one reading (signal, viewer count, proof confidence) for the chat driver. Readings
 * are handed over on the main thread, where stopping the camera must happen, and none arrives after
 * stop.
 */
class CameraPresenceSource(private val detector: CameraPresenceDetector) {

    /** What the readings can tell: presence and a viewer count, when the camera reports faces. */
    val signals: Set<ViewingSignal> =
        if (detector.capability.supported) setOf(ViewingSignal.PRESENCE, ViewingSignal.COUNT) else emptySet()

    private val mainThread = PresenceExecutor()
    @Volatile private var reading: ((ViewingSignal, Int, Float?) -> Unit)? = null

    /**
     * No face is NOT_DETECTED; faces all seen with confidence, or more than one confident face,
     * are PRESENCE with that count; a face seen without confidence is UNCERTAIN. A detector that
     * cannot start reports DETECTOR_FAILED. The camera gives no location proof, so the confidence
     * is always null.
     */
    fun start(onReading: (ViewingSignal, Int, Float?) -> Unit) {
        reading = onReading
        fun deliver(signal: ViewingSignal, viewers: Int) =
            mainThread.execute { if (reading === onReading) onReading(signal, viewers, null) }
        detector.start(object : PresenceVerdictListener {
            override fun onVerdict(verdict: ViewingVerdict) = deliver(
                when {
                    verdict.possible == 0 -> ViewingSignal.NOT_DETECTED
                    verdict.viewers == verdict.possible || verdict.viewers > 1 -> ViewingSignal.PRESENCE
                    else -> ViewingSignal.UNCERTAIN
                },
                verdict.viewers,
            )

            override fun onUnavailable(reason: PresenceUnavailable) = deliver(ViewingSignal.DETECTOR_FAILED, 0)
        })
    }

    fun stop() {
        reading = null
        detector.stop()
    }
}
