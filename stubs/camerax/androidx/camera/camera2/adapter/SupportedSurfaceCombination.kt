// Stand-in for CameraX's camera2 adapter check of stream combinations (device side): the host
// camera here has no stream-combination limits, so every requested combination is supported.
package androidx.camera.camera2.adapter

class SupportedSurfaceCombination {
    class FeatureSettings

    fun checkSupported(
        featureSettings: FeatureSettings,
        surfaceConfigs: List<*>,
        dynamicRanges: Map<*, *>,
        newUseCaseConfigs: List<*>,
        useCasesPriorityOrder: List<*>,
    ): Boolean = true
}
