// Stand-in for CameraX's InitializationException (androidx.camera.core): a camera that could not be
// set up.
package androidx.camera.core

class InitializationException(cause: Throwable?) : Exception(cause)
