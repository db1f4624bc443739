// Stand-in for ML Kit's input image (com.google.mlkit.vision.common.InputImage): a camera frame
// with the rotation that makes it upright.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(val mediaImage: Image?, val rotationDegrees: Int) {
    companion object {
        @JvmStatic fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage = InputImage(image, rotationDegrees)
    }
}
