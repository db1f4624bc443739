/*
 * Supplies a camera presence detector, as the chat driver's presence source (form 0) or wrapped in
 * Result (form 1), only when the CAMERA permission check returns 0, which Android defines as
 * granted. The detector runs at the default protected media frame rate and otherwise returns null.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import app.spirit.messenger.protectedmedia.ProtectedMediaConfig
import app.spirit.presence.CameraPresenceDetector
import app.spirit.messenger.spiritmode.CameraPresenceSource
import com.google.zxing.Result

class SpiritModeRoutesLambda43(
    private val context: Context,
    private val owner: LifecycleOwner,
    private val classId: Byte,
) :
    Function0<Any?> {
    override fun invoke(): Any? {
        if (context.checkSelfPermission("android.permission.CAMERA") == 0) {
            val detector = CameraPresenceDetector(context, owner, ProtectedMediaConfig.DEFAULT.framesPerSecond)
            // Form 0 feeds the Spirit chat driver; form 1 the protected v2 viewer, which holds the detector in a Result.
            return if (classId.toInt() == 0) CameraPresenceSource(detector) else Result(detector)
        } else {
            return null
        }
    }
}
