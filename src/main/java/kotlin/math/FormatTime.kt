/*
 * The app's time formatter that R8 placed under kotlin.math (PinChooserLambda0 imports it from
 * there): the clock time of an epoch-millisecond stamp. The file compiles to kotlin.math.FormatTimeKt,
 * which the stdlib doesn't have.
 */
package kotlin.math

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** This epoch-millisecond stamp as hours and minutes in the device's zone, e.g. "09:05". */
fun Long.formatTime(): String =
    DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(this))
