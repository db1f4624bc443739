// Stand-in for CameraX's ExtraSupportedSurfaceCombinationsQuirk (androidx.camera.camera2.compat.quirk):
// the device models whose cameras take extra LEVEL_3 stream configurations. No device is listed here.
package androidx.camera.camera2.compat.quirk

object ExtraSupportedSurfaceCombinationsQuirk {
    @JvmField val SUPPORT_EXTRA_LEVEL_3_CONFIGURATIONS_GOOGLE_MODELS: Set<String> = emptySet()
    @JvmField val SUPPORT_EXTRA_LEVEL_3_CONFIGURATIONS_SAMSUNG_MODELS: Set<String> = emptySet()
}
