/*
 * Bundles many unrelated one-argument functions behind a single Function1, with classId, fixed at
 * construction, choosing the body. The bodies cover PIN-setup state changes, PeekBox line
 * serialisation, digit filtering, image decoding, time formatting, timing logs, no-op screen
 * transitions and navigation back-stack options. Each branch casts p1 to the type it expects, so
 * the caller must pair each classId with a matching argument or a ClassCastException follows. The
 * branches share no state: each returns a new value or changes only the builder it is given. Any
 * id outside 0..28 falls through to the last popUpTo branch.
 */
package app.spirit.messenger.ui

import android.graphics.BitmapFactory
import android.util.Log

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.navigation.NavOptionsBuilder

import app.spirit.messenger.data.`LoadTimeline$Timing` as Timing
import app.spirit.messenger.notify.NotificationStore
import app.spirit.messenger.notify.PeekBox
import app.spirit.ui.screens.onboarding.PinSetupUiState
import app.spirit.ui.screens.wallet.BuyUiState

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.formatTime

// One class for several small lambdas; classId picks which one runs.
class PinChooserLambda0(val classId: Byte) : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    when (classId) {
        0.toByte() -> {
            // Step and code stay as they were; only the error text changes.
            return (p1 as PinSetupUiState).copy(error = "Enter your current PIN.")
        }

        1.toByte() -> {
            // Serialises a peek box into its stored line form.
            val box = p1 as PeekBox
            val field = NotificationStore.FIELD
            // Every token must match FIELD because the line is space-separated. An empty marker is
            // allowed and is written as "-", so it still takes up one field. A failed check throws
            // IllegalArgumentException instead of producing a malformed line.
            require(field.matches(box.mailboxId) && field.matches(box.peekToken) &&
                    (box.marker.isEmpty() || field.matches(box.marker)))
            val routeId = box.routeId
            val routeSecret = box.routeSecret
            // The route is appended only when both id and secret are non-null; if either is null,
            // the line carries no route fields at all.
            val route = if (routeId != null && routeSecret != null) {
                require(field.matches(routeId) && field.matches(routeSecret))
                " $routeId $routeSecret"
            } else {
                ""
            }
            require(box.kind in NotificationStore.KINDS)
            // Kind 'm' is the implicit default and adds nothing. For example, mailbox "a", token
            // "b", an empty marker, no route and kind 'm' give "a b -", while any other allowed
            // kind k gives "a b - @k".
            val kindSuffix = if (box.kind != 'm') " @" + box.kind else ""
            return "${box.mailboxId} ${box.peekToken} ${if (box.marker.isEmpty()) "-" else box.marker}" + route + kindSuffix
        }

        2.toByte() -> {
            val text = p1 as String
            // Keeps only the digits and wraps them in double quotes, so "12-34" becomes "\"1234\""
            // and input with no digits gives two empty quotes. isDigit accepts any Unicode decimal
            // digit, not only ASCII.
            return ("\"" + (buildString {
                for (ch in text) if (ch.isDigit()) append(ch)
            }) + "\"")
        }

        3.toByte() -> {
            val bytes = p1 as ByteArray
            // decodeByteArray returns null for bytes it can't decode, and runCatching turns
            // anything thrown into null, so the caller gets either an ImageBitmap or null.
            return runCatching <ImageBitmap?> {BitmapFactory.decodeByteArray(bytes,
                    0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }

        4.toByte() -> {
            val bytes = p1 as ByteArray
            // Decodes exactly as branch 3 does.
            return runCatching <ImageBitmap?> {BitmapFactory.decodeByteArray(bytes,
                    0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }

        5.toByte() -> {
            // Clears both the creating flag and the error and leaves every other field unchanged.
            return (p1 as BuyUiState).copy(creating = false, error = null)
        }

        6.toByte() -> {
            // Empties the delivery text and clears creating, but leaves any error in place.
            return (p1 as BuyUiState).copy(deliveryDisplay = "", creating = false)
        }

        7.toByte() -> {
            return (p1 as Long).formatTime()
        }

        8.toByte() -> {
            return (p1 as Long).formatTime()
        }

        9.toByte() -> {
            // Logs the Timing's toString at info level and returns Unit.
            Log.i("SpiritTiming", (p1 as Timing).toString())
            return Unit
        }

        10.toByte() -> {
            // Returning None here and in branches 11 to 13 makes navigation swap screens with no
            // enter or exit animation.
            return EnterTransition.None
        }

        11.toByte() -> {
            return ExitTransition.None
        }

        12.toByte() -> {
            return EnterTransition.None
        }

        13.toByte() -> {
            return ExitTransition.None
        }

        14.toByte() -> {
            return (p1 as Long).formatTime()
        }

        15.toByte() -> {
            // Strips leading and trailing characters that Char.isWhitespace accepts.
            return (p1 as String).trim().toString()
        }

        16.toByte() -> {
            // Goes back to step 1 with the code and error cleared.
            return (p1 as PinSetupUiState).copy(stage = 1, pin = "",
                    error = null)
        }

        17.toByte() -> {
            return (p1 as PinSetupUiState).copy(error = "Use at least 6 digits.")
        }

        18.toByte() -> {
            return (p1 as PinSetupUiState).copy(error = "That PIN is too easy to guess. Try another.")
        }

        19.toByte() -> {
            // Moves to step 2 with the code cleared, so the second entry starts empty.
            return (p1 as PinSetupUiState).copy(stage = 2, pin = "", error = null)
        }

        20.toByte() -> {
            // After a mismatch, returns to step 1 with the code cleared, so both entries must be
            // typed again.
            return (p1 as PinSetupUiState).copy(stage = 1, pin = "",
                    error = "The PINs didn't match. Choose a PIN again.")
        }

        21.toByte() -> {
            // Formats epoch millis as day and short month in the device's current zone and locale.
            // For example, 0 gives "1 Jan" in UTC but "31 Dec" in zones west of UTC.
            return DateTimeFormatter.ofPattern("d MMM").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(p1 as Long))
        }

        22.toByte() -> {
            val builder = p1 as NavOptionsBuilder
            // Pops entries up to and including services/shop and discards their saved state, so
            // that screen can't be restored later.
            builder.popUpTo("services/shop") {
                inclusive = true
                saveState = false
            }
            return Unit
        }

        23.toByte() -> {
            val builder = p1 as NavOptionsBuilder
            builder.popUpTo("services/sell") {
                inclusive = true
                saveState = false
            }
            return Unit
        }

        24.toByte() -> {
            val builder = p1 as NavOptionsBuilder
            // chats stays on the stack because the pop is not inclusive, and the state of the
            // popped entries is saved. launchSingleTop prevents a second copy of the target on
            // top, and restoreState brings back any state saved for it earlier.
            builder.popUpTo("chats") {
                saveState = true
            }
            builder.launchSingleTop = true
            builder.restoreState = true
            return Unit
        }

        25.toByte() -> {
            val builder = p1 as NavOptionsBuilder
            builder.popUpTo("backup/new") {
                inclusive = true
                saveState = false
            }
            return Unit
        }

        26.toByte() -> {
            val builder = p1 as NavOptionsBuilder
            builder.popUpTo("backup/check") {
                inclusive = true
                saveState = false
            }
            return Unit
        }

        27.toByte() -> {
            val builder = p1 as NavOptionsBuilder
            // Unlike branch 24, this removes chats itself and keeps no state.
            builder.popUpTo("chats") {
                inclusive = true
                saveState = false
            }
            return Unit
        }

        28.toByte() -> {
            val builder = p1 as NavOptionsBuilder
            builder.popUpTo("backup/change") {
                inclusive = true
                saveState = false
            }
            return Unit
        }

        else -> {
            // Runs for every classId not matched above, not only 29.
            val builder = p1 as NavOptionsBuilder
            builder.popUpTo("backup/enable") {
                inclusive = true
                saveState = false
            }
            return Unit
        }
    }
  }
}
