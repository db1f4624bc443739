/*
 * Listens on a WebRTC data channel and turns short ASCII messages that exactly match an entry of
 * CallSdp.CONTROL_WORDS into work launched on the coordinator's scope, with the matched word
 * passed along.
 */
package app.spirit.calls

import app.spirit.messenger.calls.CallCoordinator
import app.spirit.messenger.data.`AppSession$refresh$2`

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.webrtc.DataChannel

/** Forwards short text control words from the data channel to the engine's listener. */
class ChannelObserver(val engine: WebRtcAudioEngine) : DataChannel.Observer {
    /**
     * Changes to the buffered amount and to the channel state need no handling.
     */
    override fun onBufferedAmountChange(previous: Long) {}
    override fun onStateChange() {}
    override fun onMessage(buffer: DataChannel.Buffer) {
        // Control words are short ASCII text; binary or longer messages are ignored.
        if (buffer.binary || buffer.data.remaining() > 16) return
        // Reads all remaining bytes, at most 16 here, and moves the buffer's position. An unknown
        // word, or a missing listener, drops the message.
        val text = ByteArray(buffer.data.remaining())
        buffer.data.get(text)
        val word = text.toString(Charsets.US_ASCII)
        if (word in CallSdp.CONTROL_WORDS) {
            engine.listener?.let { listener ->
                val coordinator = listener.text as CallCoordinator
                coordinator.scope.launch(
                    block = `AppSession$refresh$2`(
                        coordinator,
                        listener.resultMetadata as AudioCallEngine,
                        word,
                        null,
                        5.toByte(),
                    ) as suspend CoroutineScope.() -> Unit,
                )
            }
        }
    }
}
