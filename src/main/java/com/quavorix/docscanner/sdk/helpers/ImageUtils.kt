package com.quavorix.docscanner.sdk.helpers

import android.graphics.Bitmap
import com.quavorix.docscanner.sdk.libraries.OpenCvHelper
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

object ImageUtils {

    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap, degrees: Int): Bitmap {
        return BitmapHelper.rotateBitmap(bitmap, degrees.toFloat())
    }

    /**
     * Mean Y, U and V of the bitmap, each on 0..255; element 0 is the brightness.
     */
    @JvmStatic
    fun calculateYUV(bitmap: Bitmap): DoubleArray {
        val mat = bitmapToMat(bitmap)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2YUV)
        return Core.mean(mat).`val`.copyOf(3)
    }

    /**
     * Gives a 4-channel BGRA Mat: the BGR order OpenCV's functions expect, with the four channels of
     * org.opencv.android.Utils.bitmapToMat that CustomizedFormDetector relies on.
     */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap): Mat {
        OpenCvHelper.load()
        val mat = Mat()
        Utils.bitmapToMat(bitmap, mat)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2BGRA)
        return mat
    }

    /**
     * Takes a gray, RGB or RGBA Mat, as org.opencv.android.Utils.matToBitmap does.
     */
    @JvmStatic
    fun matToBitmap(mat: Mat): Bitmap {
        val bitmap = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(mat, bitmap)
        return bitmap
    }
}
