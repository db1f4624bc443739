/*
 * Receives the camera presence detector's verdicts from either stage, and why detection could not
 * start when it could not.
 */
package app.spirit.presence

fun interface PresenceVerdictListener {
    fun onVerdict(verdict: ViewingVerdict)

    /** Detection did not start; no verdicts follow. */
    fun onUnavailable(reason: PresenceUnavailable) {}
}
