// Stand-in for WorkManager's PackageManagerHelper: switches one of the app's components on or off
// through the package manager, without killing the app.
package androidx.work.impl.utils

import android.content.ComponentName
import android.content.pm.PackageManager

object PackageManagerHelper {
    @JvmStatic
    fun setComponentEnabled(packageManager: PackageManager, component: ComponentName, enabled: Boolean) {
        packageManager.setComponentEnabledSetting(
            component,
            if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
    }
}
