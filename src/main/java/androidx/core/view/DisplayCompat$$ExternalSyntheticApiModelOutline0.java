/*
 * The app's API outline R8 left under this library name: the Android 12 (API 31) window call the
 * protected viewers make, hiding other apps' overlay windows while protected media is on screen (m)
 * and allowing them again when the viewer leaves (m$1).
 */
package androidx.core.view;

import android.view.Window;

public final class DisplayCompat$$ExternalSyntheticApiModelOutline0 {
    private DisplayCompat$$ExternalSyntheticApiModelOutline0() {}

    public static void m(Window window) {
        window.setHideOverlayWindows(true);
    }

    public static void m$1(Window window) {
        window.setHideOverlayWindows(false);
    }
}
