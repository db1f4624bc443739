/*
 * Why a viewer's protected copy was removed, with the name each reason has on the wire (the "why"
 * of a PROTECTED_MEDIA_EVENT and the stored breach reason).
 */
package app.spirit.identity

enum class ProtectedBreachReason(@JvmField val wire: String) {
    VIEWER_LIMIT_EXCEEDED("VIEWER_LIMIT_EXCEEDED"),
    REPEATED_VIEW_INTERRUPTION("REPEATED_VIEW_INTERRUPTION"),
    RECORDING_DEVICE_DETECTED("RECORDING_DEVICE_DETECTED");

    companion object {
        /** Null for a missing or unknown reason. */
        @JvmStatic
        fun ofWire(wire: String?): ProtectedBreachReason? = entries.firstOrNull { it.wire == wire }
    }
}
