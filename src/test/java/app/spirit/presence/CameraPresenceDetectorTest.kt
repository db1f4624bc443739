package app.spirit.presence

import android.Manifest
import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.params.Face
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowTotalCaptureResult

/** Viewer presence: why detection cannot start, and the primary stage's verdict from face statistics. */
@RunWith(RobolectricTestRunner::class)
class CameraPresenceDetectorTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val owner = object : LifecycleOwner {
        override val lifecycle = object : Lifecycle() {
            override val currentState = State.RESUMED
            override fun addObserver(observer: LifecycleObserver) {}
            override fun removeObserver(observer: LifecycleObserver) {}
        }
    }
    private val verdicts = mutableListOf<ViewingVerdict>()
    private val unavailable = mutableListOf<PresenceUnavailable>()
    private val listener = object : PresenceVerdictListener {
        override fun onVerdict(verdict: ViewingVerdict) { verdicts += verdict }
        override fun onUnavailable(reason: PresenceUnavailable) { unavailable += reason }
    }

    private fun frontCamera(id: String, modes: IntArray, maxFaces: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadow.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, modes)
        shadow.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, maxFaces)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
    }

    private fun capture(vararg scores: Int) {
        val result = ShadowTotalCaptureResult.newTotalCaptureResult()
        val faces = scores.map { Face.Builder().setBounds(Rect(0, 0, 10, 10)).setScore(it).build() }.toTypedArray()
        Shadow.extract<ShadowCaptureResult>(result).set(CaptureResult.STATISTICS_FACES, faces)
        ProcessCameraProvider.getInstance(context).get().completeCapture(
            Shadow.newInstanceOf("android.hardware.camera2.impl.CameraCaptureSessionImpl") as CameraCaptureSession,
            Shadow.newInstanceOf(CaptureRequest::class.java),
            result,
        )
    }

    @Test
    fun detectionNeedsPermissionAndFaceStatistics() {
        frontCamera("1", intArrayOf(CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_OFF), 0)
        CameraPresenceDetector(context, owner, 5).start(listener)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        CameraPresenceDetector(context, owner, 5).start(listener)
        assertEquals(listOf(PresenceUnavailable.Permission, PresenceUnavailable.Unsupported), unavailable)
    }

    @Test
    fun primaryStageCountsFacesByScoreAndThrottles() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        frontCamera("1", intArrayOf(CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE), 4)
        val detector = CameraPresenceDetector(context, owner, 5)
        detector.start(listener)
        // The host's clock starts near zero; a device's has run since boot.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // Scores 30, 60 and 80: three faces, two of them sure (score 50 or more).
        capture(30, 60, 80)
        // Within the 200 ms gap of 5 frames a second: dropped.
        capture(90)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
        capture(70)
        detector.stop()
        capture(90)
        assertEquals(emptyList<PresenceUnavailable>(), unavailable)
        assertEquals(listOf("2/3 Primary", "1/1 Primary"), verdicts.map { "${it.viewers}/${it.possible} ${it.deviceRisk}" })
    }
}
