/*
 * Stateless helpers for an image-scanning SDK, all kept as static members of a companion object
 * with no shared mutable state. It encodes bitmaps to JPEG files, with an option to patch density
 * bytes into the header. It also finds and cleans app storage folders, applies filters through
 * OpenCvHelper or Android colour matrices, converts dp to pixels, puts usable screen size into a
 * Bundle, and scores text against a template. The only internal dependencies are applyFilter
 * calling applyColorMatrix and getWidowHeightWidth calling convertDpToPixel.
 */
package com.quavorix.docscanner.sdk.helpers

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.libraries.OpenCvHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class Utils {
    companion object {
        const val SCAN_MODE = "scan_mode"
        const val PHOTO_PREVIEW_REQUEST = 4
        const val SDK_NOT_INIT_ERROR = "MobScannerSDK not initialized. Call MobScannerSDK.init() from Application class to use the SDK"

        const val EXTRA_FILES = "files"
        const val IMAGE_FILE_NAME = "image_file"
        const val IMAGE_DIR_NAME = "dir_name"
        const val IMAGE_FROM_GALLERY = "img_from_gallery"
        const val ASPECT_RATIO = "aspect_ratio"
        const val CUSTOMIZE_FORM = "customizeFormDetector"
        const val FORM_LOGO_POS = "formlogopos"
        const val FORM_LOGO_RES = "formlogores"
        const val FORM_PREFFERED_WIDTH = "formprefwidth"
        const val FORM_PREF_RES_DPI = "FormPreferredResolutionInDPI"
        const val FORM_PREF_BRIGHTNE_RANGE = "FormPreferredBrightnessRange"
        const val FORM_LOGO_TEXT = "formlogotext"
        const val FORM_JPEG_QUALITY = "formjpegquality"
        const val CUSTOM_FORM_SCAN_OPTIONS = "formscanerror"
        const val CAMERA_TOAST_MSG = "cameratoast"
        const val SHOW_GALLERY_ICON = "show_gallery_icon"

        /**
         * Returns null when fileName is null or when compressing or writing throws. Otherwise it
         * returns the written file. Any existing file at the path is deleted first, and missing
         * parent folders are created. mkdirs and createNewFile run before the try block, so
         * exceptions they throw reach the caller instead of producing null.
         */
        fun saveImage(
            finalBitmap: Bitmap,
            fileName: String?,
            format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
            jpegQuality: Int = 100,
            dpiValue: Int = 0
        ): File? {

            if (fileName == null) return null

            val file = File(fileName)
            if (file.exists())
                file.delete()

            if (file.parentFile != null && !file.parentFile!!.exists())
                file.parentFile!!.mkdirs()

            file.createNewFile()

            val bitmapOutputImageByte = ByteArrayOutputStream()
            try {

                // The whole image is compressed into memory first, so the header bytes can be
                // patched before anything reaches disk.
                finalBitmap.compress(format, jpegQuality, bitmapOutputImageByte)
                val imageData: ByteArray = bitmapOutputImageByte.toByteArray()

                // Write the density into the JFIF header (units = dots per inch, X and Y density)
                if (dpiValue > 0) {
                    imageData[13] = 1
                    // Each density is stored big-endian in two bytes: for 300 dpi the high byte is
                    // 300 shr 8 = 1 and the low byte is 300 and 0xFF = 44.
                    imageData[14] = (dpiValue shr 8).toByte()
                    imageData[15] = (dpiValue and 0x00ff).toByte()
                    imageData[16] = (dpiValue shr 8).toByte()
                    imageData[17] = (dpiValue and 0x00ff).toByte()
                }
                //write the bytes in file
                FileOutputStream(file).use { fos -> fos.write(imageData) }

            } catch (e: Exception) {
                e.message?.let { Log.e("Exception", it) }
                return null
            }
            return file
        }

        /**
         * Builds a name from the folder's entry count and the clock, writes a quality-100 JPEG
         * there, and returns its absolute path, or null if writing fails. The context parameter is
         * not read.
         */
        fun saveImage(finalBitmap: Bitmap, context: Context, dirName: String): String? {
            val myDir: File = File(dirName)
            if (!myDir.exists()) myDir.mkdirs()

            //check existing files in this directory
            Log.i("Utils", "dirName- $dirName")
            // If listFiles returns null the count stays 0, giving the prefix "000". Otherwise the
            // new image is numbered one past the current entry count.
            var fileCount = 0
            val files = myDir.listFiles()
            if (files != null) {
                fileCount = files.size
                fileCount += 1
                Log.i("Utils", "file count - $fileCount")
            }
            var count = ""
            // Pads to three digits: 4 existing entries give 5 and "005", and 41 give 42 and "042".
            // At 100 or more, count stays empty and the name holds two adjacent dashes.
            if (fileCount < 10) {
                count = "00" + fileCount
            } else if (fileCount < 100) {
                count = "0$fileCount"
            }

            // The suffix is the last four digits of the current millisecond time: 1712345678123 %
            // 10000 = 8123, giving for example "Image-005-8123.jpg".
            var fileName =
                "Image" + "-" + count + "-" + String.format("%04d", System.currentTimeMillis() % 10000) + ".jpg"

            val file = File(myDir, fileName)
            if (file.exists()) file.delete()
            try {
                val bitmapOutputImageByte = ByteArrayOutputStream()
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapOutputImageByte)
                val imageData: ByteArray = bitmapOutputImageByte.toByteArray()
                FileOutputStream(file).use { out -> out.write(imageData) }

                return file.absolutePath
            } catch (e: Exception) {
                Log.i("Utils", "exception- " + e.message)
                e.message?.let { Log.e("Exception", it) }
                return null
            }
        }

        /**
         * Appends the root_folder string resource to the app-specific external files directory.
         * The !! throws if that directory is unavailable. Nothing is created here.
         */
        fun getRootDir(context: Context): String {
            return context.getExternalFilesDir(null)!!
                .absolutePath + "/" + context.getString(R.string.root_folder)
        }

        /**
         * Returns the "temp" folder under the app-specific external files directory, creating it
         * first if it does not exist.
         */
        fun getTempFolder(context: Context): File {
            val folder =
                File(context.getExternalFilesDir(null)!!.absolutePath + "/temp")
            if (!folder.exists()) {
                folder.mkdirs()
            }
            return folder
        }

        fun isExternalStorageWritable(): Boolean {
            val state = Environment.getExternalStorageState()
            // True only for the fully mounted state; a read-only mount gives false.
            return Environment.MEDIA_MOUNTED == state
        }

        /**
         * Deletes depth-first so each folder is empty before its own delete call. It stops and
         * returns false at the first child that cannot be removed. A plain file skips the loop and
         * is deleted directly.
         */
        fun deleteDirectory(dir: File): Boolean {

            if (dir.isDirectory) {

                val children = dir.listFiles()

                if (children != null) {

                    for (child in children) {

                        val success = deleteDirectory(child)
                        if (!success) {
                            return false
                        }
                    }
                }
            }

            println("removing file or directory : " + dir.name)
            return dir.delete()

        }

        fun convertDpToPixel(dp: Float, context: Context): Float {
            val resources: Resources = context.resources
            val metrics: DisplayMetrics = resources.displayMetrics
            // Scales by densityDpi over the 160-dpi baseline: 44 dp on a 480-dpi screen becomes 44
            // × 3 = 132 px.
            val px = dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
            return px
        }

        /**
         * Dispatches on the filter type. The OpenCV-based types delegate to OpenCvHelper with a
         * fixed argument of 9 for the two adaptive ones. The matrix-based types go through
         * applyColorMatrix. Any other type returns the same bitmap instance untouched.
         */
        fun applyFilter(filterType: FilterType, bitmap: Bitmap): Bitmap {
            return when (filterType) {
                FilterType.BW1 -> {
                    OpenCvHelper.applyAdaptiveGaussian(bitmap, 9)
                }
                FilterType.BW2 -> {
                    OpenCvHelper.applyAdaptiveMean(bitmap, 9)
                }
                FilterType.GREY_SCALE -> {
                    // apply gray filter
                    OpenCvHelper.convertToGrayScaleBitmap(bitmap)
                }
                FilterType.CLEAR -> {
                    // apply clear filter
                    OpenCvHelper.applyClearFilter(bitmap)
                }
                FilterType.AUTO -> {
                    // apply magic color filter
                    OpenCvHelper.getMagicColored(bitmap)
                }
                FilterType.EXPOSURE -> {
                    // Each colour channel is multiplied by 1.5 and offset by 1 on the 0–255 scale,
                    // so a value of 100 becomes 151. Alpha passes through unchanged.
                    val colorMatrix = ColorMatrix()
                    colorMatrix.set(
                        floatArrayOf(
                            1.5F, 0F, 0F, 0F, 1F,
                            0F, 1.5F, 0F, 0F, 1F,
                            0F, 0F, 1.5F, 0F, 1F,
                            0F, 0F, 0F, 1F, 0F
                        )
                    )
                    Utils.applyColorMatrix(bitmap, colorMatrix)
                }
                FilterType.BW -> {
                    val fadeMatrix = ColorMatrix()
                    // Zero saturation maps every pixel to its luminance, leaving a grey image.
                    fadeMatrix.setSaturation(0.0F)
                    Utils.applyColorMatrix(bitmap, fadeMatrix)
                }
                else -> bitmap
            }
        }

        /**
         * Draws the source through the filter into a new ARGB_8888 bitmap of the same size. A null
         * matrix leaves the paint without a filter, so the result is a plain copy. The returned
         * bitmap is a further mutable copy of the drawn one.
         */
        fun applyColorMatrix(originalBitmap: Bitmap, colorMatrix: ColorMatrix?): Bitmap {
            val bitmap = Bitmap.createBitmap(
                originalBitmap.width, originalBitmap.height, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            val paint = Paint()
            val colorMatrixColorFilter: ColorMatrixColorFilter? =
                colorMatrix?.let { ColorMatrixColorFilter(it) }
            paint.colorFilter = colorMatrixColorFilter
            canvas.drawBitmap(originalBitmap, 0f, 0f, paint)
            return bitmap.copy(bitmap.config, true)
        }

        fun changeBitmapContrastBrightness(
            bmp: Bitmap,
            contrast: Float,
            brightness: Float
        ): Bitmap {
            // Each output channel is contrast × input + brightness, with alpha kept. With contrast
            // 1.2 and brightness 10, a channel value of 100 becomes 130.
            val cm = ColorMatrix(
                floatArrayOf(
                    contrast,
                    0f,
                    0f,
                    0f,
                    brightness,
                    0f,
                    contrast,
                    0f,
                    0f,
                    brightness,
                    0f,
                    0f,
                    contrast,
                    0f,
                    brightness,
                    0f,
                    0f,
                    0f,
                    1f,
                    0f
                )
            )
            // Unlike applyColorMatrix, the target keeps the source bitmap's own config.
            val ret =
                Bitmap.createBitmap(bmp.width, bmp.height, bmp.config)
            val canvas =
                Canvas(ret)
            val paint =
                Paint()
            paint.setColorFilter(ColorMatrixColorFilter(cm))
            canvas.drawBitmap(bmp, 0f, 0f, paint)
            return ret
        }

        /**
         * Round-trips the bitmap through a quality-100 JPEG file and returns the decoded, mutable
         * copy. On a file error the input bitmap is returned as it was.
         */
        fun convertToMutable(imgIn: Bitmap, context: Context): Bitmap {

            var imgIn = imgIn
            try {
                // temporary file holding the JPEG-encoded bitmap
                val file = File(
                    context.getExternalFilesDir(null)!!.absolutePath
                            + "temp.tmp"
                )

                val bitmapOutputImageByte = ByteArrayOutputStream()
                imgIn.compress(Bitmap.CompressFormat.JPEG, 100, bitmapOutputImageByte)
                val imageData: ByteArray = bitmapOutputImageByte.toByteArray()
                FileOutputStream(file).use { out -> out.write(imageData) }

                //load it back from temporary, as a bitmap that can be drawn on
                imgIn = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inMutable = true })

                //delete the temp file
                file.delete()
            } catch (e: FileNotFoundException) {
                e.message?.let { Log.e("Exception", it) }
            } catch (e: IOException) {
                e.message?.let { Log.e("Exception", it) }
            }

            return imgIn
        }


        /**
         * Writes the full real display size into the given Bundle under "Height" and "Width". The
         * height has a 44 dp header subtracted after conversion to pixels. On a 2400-pixel-tall
         * screen at 420 dpi, 44 dp is 115.5 px, truncated to 115, so "Height" is 2285.
         */
        fun getWidowHeightWidth(intent: Bundle, applicationContext: Activity) {
            val displayMetrics: DisplayMetrics = DisplayMetrics()
            val headerSize: Float = 44f

            val pixelSizeOfHeader: Float = convertDpToPixel(headerSize, applicationContext)
            // getRealMetrics includes system bar areas, so the measured height is the whole
            // physical display.
            applicationContext.getWindowManager().getDefaultDisplay()
                .getRealMetrics(displayMetrics)
            val heightPixels: Int = displayMetrics.heightPixels
            val widthPixels: Int = displayMetrics.widthPixels


            intent.putInt("Height", heightPixels - pixelSizeOfHeader.toInt())
            intent.putInt("Width", widthPixels)
        }

        fun getApplicationName(context: Context): String? {
            // Reads the application label declared for the app and turns it into a string.
            return context.applicationInfo.loadLabel(context.packageManager).toString()
        }

        /**
         * Returns the fraction of template characters that occur anywhere in text, ignoring case.
         * Order and repeats are not checked, so text "Form" against template "FORM1" matches F, O,
         * R and M but not 1, giving 4 / 5 = 0.8.
         */
        fun getTextMatchingProbability(text: String, templateStr: String): Double {

            // An empty text short-circuits to 0.0. An empty template with non-empty text divides 0
            // by 0.0, which gives NaN.
            if (text.isEmpty())
                return 0.0

            var count = 0
            val maxLength = templateStr.length

            templateStr.indices.forEach { index ->
                if (text.contains(templateStr[index], true))
                    count++
            }

            return (count) / maxLength.toDouble()
        }

    }
}
