/*
 * Lists the outcomes of a PIN change as a sealed set, so a when over them can be exhaustive.
 */
package app.spirit.messenger.data

/**
 * Результат смены PIN. Не бросаем исключение: «неверный PIN» — обычный исход,
 * а не ошибка. [Wiped] значит, что данные стёрты.
 */
sealed interface ChangePinResult {
    /**
     * Success carries no data, so one object stands for it.
     */
    data object Changed : ChangePinResult
    /** Неверный текущий PIN. [remaining] — сколько попыток осталось, если известно. */
    data class Wrong(val waitMs: Long, val remaining: Int?) : ChangePinResult
    /** Нужно подождать [waitMs] мс. */
    data class Wait(val waitMs: Long) : ChangePinResult
    data object Wiped : ChangePinResult
}
