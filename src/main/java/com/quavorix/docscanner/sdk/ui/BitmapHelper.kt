/*
 * Rotates, fits and decodes bitmaps; the contrast and brightness change is handed to Utils.
 */
package com.quavorix.docscanner.sdk.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.quavorix.docscanner.sdk.helpers.Utils

object BitmapHelper {

    fun rotateBitmap(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // Bitmap filtering is on, and any angle that is not a multiple of 90 enlarges the bounds.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Scales to fit inside width x height, keeping the aspect ratio.
     */
    fun scaleBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
        // Takes the smaller ratio: 4000×3000 fitted into 1000×1000 gives 0.25, so 1000×750.
        // coerceAtLeast(1) stops a very thin bitmap from rounding down to zero pixels.
        val scale = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        return Bitmap.createScaledBitmap(
            bitmap, Math.round(bitmap.width * scale).coerceAtLeast(1),
            Math.round(bitmap.height * scale).coerceAtLeast(1), true
        )
    }

    fun decodeBitmap(path: String): Bitmap = BitmapFactory.decodeFile(path)

    fun changeBitmapContrastBrightness(bmp: Bitmap, contrast: Float, brightness: Float): Bitmap =
        Utils.changeBitmapContrastBrightness(bmp, contrast, brightness)
}
