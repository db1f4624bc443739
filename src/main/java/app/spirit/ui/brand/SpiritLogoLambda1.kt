/*
 * Holds many unrelated one-argument callbacks in one class, and the `id` byte chosen at
 * construction decides which body `invoke` runs. The bodies cover semantics setup, navigation
 * option setup, view model creation, hex formatting of a byte, a graphics layer tweak and two draw
 * routines. Each body casts `p1` to the receiver type it expects, so a wrong argument type throws
 * `ClassCastException` at the cast. Most bodies return `Unit`, but ids 5 and 7 return a view model
 * and ids 9 and 10 return a string.
 */
package app.spirit.ui.brand

import androidx.compose.ui.graphics.ReusableGraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.navigation.NavOptionsBuilder

import app.spirit.messenger.ui.OnboardingViewModel
import app.spirit.ui.components.patch
import app.spirit.ui.theme.SpiritColors

/** Packs two floats into one long, the first in the high 32 bits. */
private fun packFloats(first: Float, second: Float): Long =
    (first.toRawBits().toLong() shl 32) or (second.toRawBits().toLong() and 0xffffffffL)

/** Several one-argument lambdas sharing one class; [id] selects the body. */
class SpiritLogoLambda1(val id: Byte) : Function1<Any?, Any?> {

    // Ids with no branch of their own, such as 14 to 18, 20, 25, anything above 27 or any negative
    // byte, reach the `else` branch, which only checks that the argument is a semantics receiver.
    override fun invoke(p1: Any?): Any? {
        when (id.toInt()) {
            // Ids 0 and 13 both mark the node as a heading and give it the brand name as its
            // content description.
            0, 13 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                receiver.heading()
                receiver.contentDescription = "Spirit Messenger"
                return Unit
            }
            1, 2 -> {
                // This uses the default `popUpTo` options with the "chats" route, and ids 1 and 2
                // share it.
                NavOptionsBuilder.`popUpTo$default`(p1 as NavOptionsBuilder, "chats")
                return Unit
            }
            // This only turns on single-top launching and does not touch any pop-up settings.
            3, 11, 12 -> {
                (p1 as NavOptionsBuilder).launchSingleTop = true
                return Unit
            }
            4 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                receiver.liveRegion = LiveRegionMode.Polite
                return Unit
            }
            5, 7 -> {
                // The extras are cast only to check their type and are then ignored, so every call
                // builds a fresh `OnboardingViewModel`.
                p1 as CreationExtras
                return OnboardingViewModel()
            }
            6 -> {
                // Unlike id 8, this branch sets the "login" pop-up fields one by one: the route,
                // an id of -1, and `inclusive` and `saveState` both false.
                val builder = p1 as NavOptionsBuilder
                builder.setPopUpToRoute("login")
                builder.`setPopUpToId$navigation_common`(-1)
                builder.inclusive = false
                builder.saveState = false
                return Unit
            }
            8 -> {
                NavOptionsBuilder.`popUpTo$default`(p1 as NavOptionsBuilder, "login")
                return Unit
            }
            9, 10 -> {
                // Two-digit lowercase hex of a byte
                return String.format("%02x", p1 as Byte)
            }
            19 -> {
                val scope = p1 as ReusableGraphicsLayerScope
                // The bit is ORed into `mutatedFields` only when the flag changes from false, so a
                // second call leaves both fields as they are.
                if (!scope.compositingStrategy) {
                    scope.mutatedFields = scope.mutatedFields or 0x8000
                    scope.compositingStrategy = true
                }
                return Unit
            }
            21 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                receiver.contentDescription = "Record a voice message"
                return Unit
            }
            22 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                receiver.contentDescription = "Send"
                return Unit
            }
            23 -> {
                // Thin vertical edge line along the left side
                val scope = p1 as DrawScope
                // This converts 3 Dp to pixels with the scope's density, so at density 2 the line
                // is 6 px wide.
                val edgeWidth = scope.toPx_0680j_4(3.0f)
                // The packed size holds the width in its high 32 bits and the height in its low 32
                // bits. For a 100 by 40 size, masking the low half gives 40f.
                val height = Float.fromBits((scope.getSize_NH_jbRc() and 0xffffffffL).toInt())
                DrawScope.`drawRect_n_J9OG0$default`(
                    scope, SpiritColors.cyanEdge, 0L, packFloats(edgeWidth, height), 122
                )
                return Unit
            }
            24 -> {
                val scope = p1 as DrawScope
                val width = Float.fromBits((scope.getSize_NH_jbRc() shr 32).toInt())
                val height = Float.fromBits((scope.getSize_NH_jbRc() and 0xffffffffL).toInt())
                // All positions are fractions of the current size. With a width of 200, the first
                // two patches get a radius of 96 and the first is placed at 24 across.
                val radius = 0.48f * width
                scope.patch(
                    SpiritColors.mistBlue, 0.12f * width, 0.15f * height, radius
                )
                scope.patch(
                    SpiritColors.mistCyan, 0.88f * width, 0.2f * height, radius
                )
                // The third patch uses `lowerRadius` both for its horizontal position and its
                // radius, and its vertical value of 1.05 times the height lies past the bottom
                // edge.
                val lowerRadius = 0.55f * width
                scope.patch(
                    SpiritColors.mistGreen, lowerRadius, height * 1.05f, lowerRadius
                )
                return Unit
            }
            26, 27 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                receiver.heading()
                return Unit
            }
            else -> {
                p1 as SemanticsPropertyReceiver
                return Unit
            }
        }
    }
}
