/*
 * Pairs a username with its QR code, held as a nullable list of module rows, plus an optional
 * error message.
 */
package app.spirit.ui.screens.contacts

/**
 * `toString` is overridden so the QR code's modules never show up in
 * logs; only the username is printed.
 */
data class MyQrUiState(
    val username: String,
    val modules: List<BooleanArray>?,
    val error: String?,
) {
    override fun toString(): String = "MyQrUiState(@$username, code redacted)"
}
