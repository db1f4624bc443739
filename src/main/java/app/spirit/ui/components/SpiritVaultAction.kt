/*
 * Shared top-level lambdas for UI code: a backdrop drawing block, semantics blocks, list item key
 * selectors and no-op callbacks. Each is a single instance, so every caller passing one passes the
 * same object. The backdrop paints four full-size rects in order, and each later layer draws over
 * the earlier ones: base gradient, side tints, then the two white radial glows.
 */
package app.spirit.ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion

import app.spirit.ui.screens.contacts.RequestUi
import app.spirit.ui.screens.conversation.ChatLockForm
import app.spirit.ui.screens.conversation.MessageUi
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritGradients

// Base vertical gradient, tinted side edges, then two soft white glows.
internal val drawAtmosphericBackdrop: DrawScope.() -> Unit = {
    drawRect(Brush.verticalGradient(SpiritGradients.background))
    drawRect(
        brush = Brush.horizontalGradient(
            colorStops = *arrayOf(
                0f to SpiritColors.backgroundSide,
                0.22f to Color.Transparent,
                0.78f to Color.Transparent,
                1f to SpiritColors.backgroundSide.copy(alpha = 0.6f),
            ),
        ),
    )
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.95f),
                Color.Transparent,
            ),
            center = Offset(size.width * 0.9f, -size.height * 0.04f),
            radius = size.width * 1.2f,
        ),
    )
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.9f),
                Color.Transparent,
            ),
            center = Offset(size.width / 2f, size.height * 0.44f),
            radius = size.width * 0.75f,
        ),
    )
}

/**
 * Marks the node as a heading, so accessibility services can jump between headings.
 */
internal val headingSemantics: SemanticsPropertyReceiver.() -> Unit = { heading() }

/**
 * For callers that must pass a semantics block but add no properties.
 */
internal val emptySemantics: SemanticsPropertyReceiver.() -> Unit = {}

/**
 * Polite mode lets accessibility services announce content changes without interrupting speech
 * already in progress.
 */
internal val liveRegionSemantics: SemanticsPropertyReceiver.() -> Unit = {
    liveRegion = LiveRegionMode.Polite
}

/**
 * Gives the node a fixed spoken description stating that the front camera is in use.
 */
internal val protectedViewingSemantics: SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "Protected viewing is using the front camera"
}

/**
 * Uses only the request's requestId as its identity, so two requests with equal ids get the same
 * key.
 */
internal val requestKey: (RequestUi) -> Any = { it.requestId }

/**
 * Uses only the message id as its identity.
 */
internal val messageKey: (MessageUi) -> Any = { it.id }

/**
 * No-op handlers for callers that must supply a callback but ignore its value.
 */
internal val ignoreChatLockForm: (ChatLockForm) -> Unit = {}

internal val ignoreText: (String) -> Unit = {}

internal val ignoreToggle: (Boolean) -> Unit = {}
