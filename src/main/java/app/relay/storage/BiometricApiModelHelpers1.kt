/*
 * Wraps single API 28 platform setters: StrongBox-backed and unlocked-device-only Keystore keys,
 * software-allocated image decoding and ringtone looping.
 */
package app.relay.storage

import android.graphics.ImageDecoder
import android.media.Ringtone
import android.security.keystore.KeyGenParameterSpec

internal object BiometricApiModelHelpers1 {
    fun enableStrongBox(builder: KeyGenParameterSpec.Builder) {
        builder.setIsStrongBoxBacked(true)
    }

    fun useSoftwareAllocator(decoder: ImageDecoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
    }

    fun loopRingtone(ringtone: Ringtone) {
        ringtone.setLooping(true)
    }

    /**
     * BiometricKeys.enrollCipher calls this only when SDK_INT is at least 28.
     */
    fun requireUnlockedDevice(builder: KeyGenParameterSpec.Builder) {
        builder.setUnlockedDeviceRequired(true)
    }
}
