/*
 * Closed set of outcomes for a scanned QR; Mismatch carries nothing, and the others carry a
 * username or message.
 */
package app.spirit.messenger.data

sealed interface QrResult {
    data class Verified(val username: String) : QrResult
    data class RequestSent(val username: String) : QrResult
    data object Mismatch : QrResult
    data class Invalid(val message: String) : QrResult
    data class Failed(val message: String) : QrResult
}
