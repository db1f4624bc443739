// Stand-in for camera-pipe's log gate (androidx.camera.camera2.pipe.core): whether a message of the
// given android.util.Log level would be logged under the tag.
package androidx.camera.camera2.pipe.core

import android.util.Log

fun isLogLevelEnabled(level: Int, tag: String): Boolean = Log.isLoggable(tag, level)
