/*
 * How the conversation screens write a length of time: minutes and zero-padded seconds, as in
 * "0:07" or "12:30".
 */
package app.spirit.ui.screens.conversation

/** [millis] as m:ss; a negative length reads as zero. */
fun duration(millis: Long): String {
    val seconds = millis.coerceAtLeast(0L) / 1000
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}
