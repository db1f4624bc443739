/*
 * Suspend PIN check that asks the app session to confirm the PIN and falls back to a wrong result
 * built from 0L and null.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.PinCheckResult

class SpiritModeRoutesPinCheck(
    private val lock: AppSession?,
    private val classId: Byte,
) :
    suspend (CharArray) -> Any? {
    // Without a session the PIN counts as wrong.
    override suspend fun invoke(pin: CharArray): Any? {
        val pinCheckResultConfirmPin = lock?.confirmPin(pin)
        // The fallback covers both a null session and a null result from confirmPin.
        return pinCheckResultConfirmPin ?: PinCheckResult.Wrong(0L, null)
    }
}
