/*
 * The sentences the screens show for a failed market or order request. Only the failure's type
 * and code choose the words; a service's own text never reaches the screen, except the messages
 * the app's own steps raise for the user (OrderProblem, UserFacingException, error()).
 */
package app.spirit.messenger.ui

import androidx.tracing.Trace
import app.relay.crypto.PinLayer
import app.spirit.identity.MarketException
import app.spirit.messenger.data.MarketUnavailableException
import app.spirit.messenger.data.OrderProblem
import app.spirit.messenger.data.UserFacingException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The sentence shown for a failed order step. */
fun Trace.orderMessage(e: Throwable): String = when (e) {
    is OrderProblem, is UserFacingException, is IllegalStateException -> e.message ?: "Something went wrong with this order."
    else -> PinLayer.marketMessage(e)
}

/** The sentence shown for a failed market request. */
fun PinLayer.marketMessage(e: Throwable): String = when (e) {
    is IOException -> "Spirit couldn't reach the market. Check your connection and try again."
    is MarketUnavailableException -> "Spirit Services is updating. Please try again in a few minutes."
    is OrderProblem, is UserFacingException, is IllegalStateException -> e.message ?: "Something went wrong. Please try again."
    is MarketException -> when {
        e.code == "not_found" || e.status == 404 -> "This isn't available any more."
        e.code == "rate_limited" || e.status == 429 -> "Too many tries. Please wait a moment and try again."
        e.status in 500..599 -> "Spirit Services had a problem. Please try again."
        else -> "That didn't work. Please try again."
    }
    else -> "Something went wrong. Please try again."
}

fun Throwable.orderMessage(): String = Trace.orderMessage(this)

fun Throwable.marketMessage(): String = PinLayer.marketMessage(this)

/**
 * When an order's deadline falls, as the dashboard shows it after its label ("Accept by 14:30"):
 * the time alone on the same day, the weekday and time within a week, else the date.
 */
fun Trace.orderTime(at: Long, now: Long): String {
    val day = SimpleDateFormat("yyyyMMdd", Locale.ROOT)
    val pattern = when {
        day.format(Date(at)) == day.format(Date(now)) -> "HH:mm"
        at > now && at - now < 6 * 86_400_000L -> "EEE HH:mm"
        else -> "d MMM"
    }
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(at))
}
