/*
 * Bitmap filters and page detection built on OpenCV. Each public function turns the bitmap into an
 * RGB or gray Mat through toRgb, which first calls load, works on that Mat mostly in place, and
 * converts back through ImageUtils.matToBitmap. Only load synchronizes, on the shared loaded flag.
 */
package com.quavorix.docscanner.sdk.libraries

import android.graphics.Bitmap
import com.quavorix.docscanner.sdk.helpers.ImageUtils
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

object OpenCvHelper {

    /**
     * Stays false while initDebug fails, so each later load tries again.
     */
    private var loaded = false

    @Synchronized
    fun load() {
        if (!loaded) {
            loaded = OpenCVLoader.initDebug()
        }
    }

    fun applyAdaptiveGaussian(bitmap: Bitmap, blockSize: Int): Bitmap {
        return adaptiveThreshold(bitmap, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, blockSize)
    }

    fun applyAdaptiveMean(bitmap: Bitmap, blockSize: Int): Bitmap {
        return adaptiveThreshold(bitmap, Imgproc.ADAPTIVE_THRESH_MEAN_C, blockSize)
    }

    fun convertToGrayScaleBitmap(bitmap: Bitmap): Bitmap {
        return ImageUtils.matToBitmap(toGray(bitmap))
    }

    /**
     * Sharpens by unsharp masking, then stretches the result to the full 0..255 range.
     */
    fun applyClearFilter(bitmap: Bitmap): Bitmap {
        val rgb = toRgb(bitmap)
        val blurred = Mat()
        Imgproc.GaussianBlur(rgb, blurred, Size(0.0, 0.0), 3.0)
        // Computes 1.5 × pixel − 0.5 × blur: a pixel at 100 with a blurred value of 80 becomes
        // 110, so edges gain contrast, and 8-bit results saturate to 0..255. A zero kernel size
        // with sigma 3 lets OpenCV derive the kernel from sigma.
        Core.addWeighted(rgb, 1.5, blurred, -0.5, 0.0, rgb)
        // The minimum and maximum over all channels together are stretched to 0 and 255, so values
        // spanning 20..230 end up spanning 0..255.
        Core.normalize(rgb, rgb, 0.0, 255.0, Core.NORM_MINMAX)
        return ImageUtils.matToBitmap(rgb)
    }

    /**
     * Raises colour contrast: values are scaled by 1.4 around 100, so paper turns whiter and ink darker.
     */
    fun getMagicColored(bitmap: Bitmap): Bitmap {
        val rgb = toRgb(bitmap)
        // Computes 1.4v − 40, which equals 1.4(v − 100) + 100: 200 becomes 240, 50 becomes 30, and
        // 250 saturates at 255. The -1 keeps the Mat's type.
        rgb.convertTo(rgb, -1, 1.4, -40.0)
        return ImageUtils.matToBitmap(rgb)
    }

    /**
     * The four corners are in the bitmap's pixels; PerspectiveTransformation puts them in order.
     */
    fun getScannedBitmap(
        bitmap: Bitmap,
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        x3: Float, y3: Float,
        x4: Float, y4: Float
    ): Bitmap {
        val rgb = toRgb(bitmap)
        val corners = MatOfPoint2f(
            Point(x1.toDouble(), y1.toDouble()), Point(x2.toDouble(), y2.toDouble()),
            Point(x3.toDouble(), y3.toDouble()), Point(x4.toDouble(), y4.toDouble())
        )
        return ImageUtils.matToBitmap(PerspectiveTransformation().transform(rgb, corners))
    }

    /**
     * Returns the four corners of the largest convex four-sided outline covering at least a tenth
     * of the bitmap, or null when there is none.
     */
    fun getPointV2(bitmap: Bitmap): MatOfPoint2f? {
        val edges = toGray(bitmap)
        Imgproc.GaussianBlur(edges, edges, Size(5.0, 5.0), 0.0)
        Imgproc.Canny(edges, edges, 50.0, 150.0)
        // Blur, then Canny with thresholds 50/150, then a 3×3 dilation that closes small gaps so
        // page edges form closed outlines.
        Imgproc.dilate(edges, edges, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0)))
        val contours = ArrayList<MatOfPoint>()
        // RETR_LIST returns every contour flat; the hierarchy Mat is thrown away.
        Imgproc.findContours(edges, contours, Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)

        var best: MatOfPoint2f? = null
        // The threshold starts at a tenth of the bitmap's area (80 000 px² for 1000×800), and each
        // accepted quad raises it to its own area.
        var bestArea = bitmap.width * bitmap.height * 0.1
        for (contour in contours) {
            val curve = MatOfPoint2f(*contour.toArray())
            val approx = MatOfPoint2f()
            // Simplifies each outline with a tolerance of 2% of its perimeter, so a slightly
            // ragged page edge collapses to four vertices.
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true)
            val area = Imgproc.contourArea(approx)
            // Because the comparison is strict, of two quads with equal area the first one found
            // is kept.
            if (approx.total() == 4L && area > bestArea && Imgproc.isContourConvex(MatOfPoint(*approx.toArray()))) {
                best = approx
                bestArea = area
            }
        }
        return best
    }

    private fun adaptiveThreshold(bitmap: Bitmap, method: Int, blockSize: Int): Bitmap {
        val gray = toGray(bitmap)
        // OpenCV needs an odd blockSize greater than 1. A pixel becomes 255 when it is above its
        // neighbourhood's weighted mean minus 10, and 0 otherwise.
        Imgproc.adaptiveThreshold(gray, gray, 255.0, method, Imgproc.THRESH_BINARY, blockSize, 10.0)
        return ImageUtils.matToBitmap(gray)
    }

    private fun toRgb(bitmap: Bitmap): Mat {
        load()
        val mat = Mat()
        Utils.bitmapToMat(bitmap, mat)
        // Utils.bitmapToMat gives RGBA; the alpha channel is dropped here.
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGBA2RGB)
        return mat
    }

    private fun toGray(bitmap: Bitmap): Mat {
        val mat = toRgb(bitmap)
        Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2GRAY)
        return mat
    }
}
