/*
 * Models the outcomes of starting biometric setup after a PIN check: wait, wrong PIN, PIN accepted
 * with a PinGuard ticket, data wiped, or failure with a message. The interface is not sealed, so a
 * when over it needs an else branch.
 */
package app.spirit.messenger.data

import app.relay.storage.PinGuard

/**
 * Результат начала настройки биометрии.
 */
interface BiometricSetupStart {
    /** Нужно подождать [waitMs] мс. */
    class Wait(val waitMs: Long) : BiometricSetupStart {
        /**
         * Wait, Wrong and Failed define equality by hand, so two instances with the same fields
         * are equal; Prompt does not, so it compares by identity.
         */
        override fun equals(other: Any?) = other is Wait && waitMs == other.waitMs
        override fun hashCode() = waitMs.hashCode()
        override fun toString() = "Wait(waitMs=$waitMs)"
    }

    /** Неверный PIN; [remaining] — сколько попыток осталось, если известно. */
    class Wrong(val waitMs: Long, val remaining: Int?) : BiometricSetupStart {
        override fun equals(other: Any?) =
            other is Wrong && waitMs == other.waitMs && remaining == other.remaining
        override fun hashCode(): Int {
            var r = waitMs.hashCode()
            r = 31 * r + (remaining?.hashCode() ?: 0)
            return r
        }
        override fun toString() = "Wrong(waitMs=$waitMs, remaining=$remaining)"
    }

    /** PIN принят; [ticket] используется для дальнейшей настройки. */
    class Prompt(val ticket: PinGuard) : BiometricSetupStart

    /** Данные стёрты. */
    data object Wiped : BiometricSetupStart

    /**
     * Reports a failure by its text; equality and hash depend only on the message.
     */
    class Failed(val message: String) : BiometricSetupStart {
        override fun equals(other: Any?) = other is Failed && message == other.message
        override fun hashCode() = message.hashCode()
        override fun toString() = "Failed(message=$message)"
    }
}
