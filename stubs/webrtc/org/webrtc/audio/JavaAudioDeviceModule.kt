// Stand-in for the WebRTC Android library's audio device module (org.webrtc.audio): keeps the
// chosen settings; there is no microphone or speaker behind it.
package org.webrtc.audio

import android.content.Context
import android.media.AudioAttributes

class JavaAudioDeviceModule private constructor(
    val hardwareEchoCanceler: Boolean,
    val hardwareNoiseSuppressor: Boolean,
    val audioAttributes: AudioAttributes?,
) {
    @Volatile var released = false
        private set

    class Builder internal constructor() {
        private var aec = false
        private var ns = false
        private var attributes: AudioAttributes? = null
        fun setUseHardwareAcousticEchoCanceler(use: Boolean): Builder = apply { aec = use }
        fun setUseHardwareNoiseSuppressor(use: Boolean): Builder = apply { ns = use }
        fun setAudioAttributes(attributes: AudioAttributes): Builder = apply { this.attributes = attributes }
        fun createAudioDeviceModule(): JavaAudioDeviceModule = JavaAudioDeviceModule(aec, ns, attributes)
    }

    fun release() { released = true }

    companion object {
        @JvmStatic fun builder(context: Context): Builder = Builder()
    }
}
