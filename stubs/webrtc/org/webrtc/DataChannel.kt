// Stand-in for the WebRTC Android library's data channel (org.webrtc.DataChannel): once its peer
// connection is connected, sent buffers reach the twin channel of the other peer in this process.
package org.webrtc

import java.nio.ByteBuffer

class DataChannel internal constructor(private val label: String, val ordered: Boolean) {
    class Init { @JvmField var ordered: Boolean = true }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previous: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var observer: Observer? = null
    @Volatile private var state = State.CONNECTING
    @Volatile internal var twin: DataChannel? = null

    fun label(): String = label
    fun state(): State = state
    fun registerObserver(observer: Observer) { this.observer = observer }
    fun unregisterObserver() { observer = null }

    fun send(buffer: Buffer): Boolean {
        val other = twin
        if (state != State.OPEN || other == null) return false
        val copy = ByteBuffer.allocate(buffer.data.remaining()).put(buffer.data.duplicate())
        copy.flip()
        PeerConnection.post { if (other.state == State.OPEN) other.observer?.onMessage(Buffer(copy, buffer.binary)) }
        return true
    }

    fun close() {
        if (state == State.CLOSED) return
        changeState(State.CLOSED)
        twin?.let { other -> PeerConnection.post { other.changeState(State.CLOSED) } }
    }

    fun dispose() { observer = null }

    internal fun changeState(next: State) {
        if (state == next) return
        state = next
        observer?.onStateChange()
    }
}
