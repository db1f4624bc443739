// Stand-in for AndroidX Activity Compose's launcher holder (androidx.activity.compose): it keeps the
// launcher rememberLauncherForActivityResult registered, so leaving the composition can unregister it.
package androidx.activity.compose

import androidx.activity.result.ActivityResultLauncher

class ActivityResultLauncherHolder<I> {
    var launcher: ActivityResultLauncher<I>? = null
}
