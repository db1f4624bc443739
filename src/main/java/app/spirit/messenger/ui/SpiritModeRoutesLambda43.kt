/*
 * Supplies a camera presence detector, wrapped in Result, only when the CAMERA permission check
 * returns 0, which Android defines as granted. The detector runs at the default protected media
 * frame rate and otherwise returns null.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.spirit.messenger.protectedmedia.ProtectedMediaConfig
import app.spirit.presence.CameraPresenceDetector
import app.spirit.messenger.spiritmode.CameraPresenceSource

class SpiritModeRoutesLambda43(
    private val context: Context,
    private val owner: LifecycleOwner,
    private val classId: Byte,
) :
    Function0<Any?> {
    override fun invoke(): Any? {
        if (context.checkSelfPermission("android.permission.CAMERA") == 0) {
            return CameraPresenceSource(CameraPresenceDetector(context, owner, ProtectedMediaConfig.DEFAULT.framesPerSecond))
        } else {
            return null
        }
    }
}
