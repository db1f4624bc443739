// Stand-in for CameraX's DeferrableSurface (androidx.camera.core.impl): a camera surface that stays open
// while it is in use; the app's merged lambda (SpiritLogoLambda9 id 1) hands each surface of a finished
// request back by decrementing its use count.
package androidx.camera.core.impl

open class DeferrableSurface {
    /** A surface that was closed can't be taken into use again. */
    class SurfaceClosedException(message: String, val deferrableSurface: DeferrableSurface) : Exception(message)

    var useCount = 0
        private set

    fun incrementUseCount() { useCount++ }

    fun decrementUseCount() {
        check(useCount > 0) { "use count of $this is already 0" }
        useCount--
    }
}
