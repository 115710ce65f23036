// Stands in for ML Kit's InputImage: a bitmap and the rotation that makes it upright.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotation: Int) {

    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotation: Int) = InputImage(bitmap, rotation)
    }
}
