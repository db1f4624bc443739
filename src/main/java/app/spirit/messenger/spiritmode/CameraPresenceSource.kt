package app.spirit.messenger.spiritmode

import app.spirit.presence.CameraPresenceDetector
import app.spirit.presence.PresenceUnavailable
import app.spirit.presence.PresenceVerdictListener
import app.spirit.presence.ViewingSignal
import app.spirit.presence.ViewingVerdict

/**
 * The Spirit chat's viewer presence source: runs the front-camera [detector] and turns each of its
 * verdicts into one reading (signal, viewer count, proof confidence) for the chat driver.
 */
class CameraPresenceSource(private val detector: CameraPresenceDetector) {

    /** What the readings can tell: presence and a viewer count, when the camera reports faces. */
    val signals: Set<ViewingSignal> =
        if (detector.capability.supported) setOf(ViewingSignal.PRESENCE, ViewingSignal.COUNT) else emptySet()

    /**
     * No face is NOT_DETECTED; faces all seen with confidence, or more than one confident face,
     * are PRESENCE with that count; a face seen without confidence is UNCERTAIN. A detector that
     * cannot start reports DETECTOR_FAILED. The camera gives no location proof, so the confidence
     * is always null.
     */
    fun start(onReading: (ViewingSignal, Int, Float?) -> Unit) {
        detector.start(object : PresenceVerdictListener {
            override fun onVerdict(verdict: ViewingVerdict) {
                val signal = when {
                    verdict.possible == 0 -> ViewingSignal.NOT_DETECTED
                    verdict.viewers == verdict.possible || verdict.viewers > 1 -> ViewingSignal.PRESENCE
                    else -> ViewingSignal.UNCERTAIN
                }
                onReading(signal, verdict.viewers, null)
            }

            override fun onUnavailable(reason: PresenceUnavailable) {
                onReading(ViewingSignal.DETECTOR_FAILED, 0, null)
            }
        })
    }

    fun stop() = detector.stop()
}
