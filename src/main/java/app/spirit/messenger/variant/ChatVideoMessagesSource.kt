/*
 * A chat video chosen or recorded for sending: R8 left its class as ChatVideoMessages$source$1
 * (frames, discard); preparing cuts the clip the chat sends into its work directory.
 */
package app.spirit.messenger.variant

import app.spirit.messenger.data.VideoPrep
import app.spirit.messenger.ui.PreparedVideo

typealias ChatVideoMessagesSource = `ChatVideoMessages$source$1`

/** The clip of at most 30 seconds from [startMs], as the chat sends it. */
fun ChatVideoMessagesSource.prepare(startMs: Long): PreparedVideo =
    VideoPrep.prepareForChat(context, uri, startMs, workDir)
