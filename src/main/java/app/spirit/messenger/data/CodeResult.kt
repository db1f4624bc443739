/*
 * Either a sent code's verification id or a failure message.
 */
package app.spirit.messenger.data

sealed interface CodeResult {
    data class Sent(val verificationId: String) : CodeResult
    data class Failed(val message: String) : CodeResult
}
