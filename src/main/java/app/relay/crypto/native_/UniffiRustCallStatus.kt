/*
 * Mirrors a native call status, a one-byte code plus an error buffer, which the three checks below
 * classify; create fills a by-value instance with the given fields.
 */
package app.relay.crypto.native_

import com.sun.jna.Structure

@Structure.FieldOrder("code", "error_buf")
internal open class UniffiRustCallStatus : Structure() {
    @JvmField var code: Byte = 0

    @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

    val isSuccess: Boolean
        get() = code.toInt() == 0
    val isError: Boolean
        get() = code.toInt() == 1

    /**
     * A code other than 0, 1 or 2 makes all three checks false.
     */
    val isPanic: Boolean
        get() = code.toInt() == 2

    class ByValue: UniffiRustCallStatus(), Structure.ByValue

    internal companion object {
        fun create(code: Byte, error_buf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue {
            val callStatus = UniffiRustCallStatus.ByValue()
            callStatus.code = code
            callStatus.error_buf = error_buf
            return callStatus
        }
    }
}
