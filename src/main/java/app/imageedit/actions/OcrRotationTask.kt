/*
 * Orients a page bitmap before handing it to the activity's save-and-filter step. A portrait
 * bitmap is first turned 90 degrees. Then the region at the form logo position is cropped and read
 * by text recognition. If the text matches the expected logo text poorly, the page is turned a
 * further 180 degrees. With no expected logo text, recognition is skipped.
 */
package app.imageedit.actions

import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.quavorix.docscanner.sdk.helpers.ImageUtils
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.libraries.CustomizedFormDetector
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity
import kotlinx.coroutines.CoroutineScope

class OcrRotationTask(
    val activity: ImageEditActivity,
    val bitmap: Bitmap?
) {

    lateinit var scope: CoroutineScope

    fun execute() {
        var rotation = 0
        // A 1000x2000 bitmap gets 90. A square or landscape bitmap keeps 0.
        if (bitmap!!.height > bitmap.width) {
            rotation = 90
        }
        var rotatedBitmap = ImageUtils.rotateBitmap(bitmap, rotation)
        // The input is recycled here, so only rotatedBitmap and cropBitmap are used from this
        // point on.
        bitmap.recycle()

        val cropBitmap = CustomizedFormDetector.crop(rotatedBitmap, activity.formLogoPosition)

        if (activity.logoText == null || activity.logoText!!.isEmpty()) {
            activity.saveAndOpenFilterFragment(rotatedBitmap)
            return
        }
        val image = InputImage.fromBitmap(cropBitmap, 0)
        val recognizer = TextRecognition.getClient()
        recognizer.process(image)
            .addOnSuccessListener { visionText ->
                val detectedText = visionText.text
                val probability = Utils.getTextMatchingProbability(detectedText, activity.logoText!!)

                // A poor match with the expected text means the page is upside down
                if (probability < 0.8) {
                    rotatedBitmap = ImageUtils.rotateBitmap(rotatedBitmap, 180)
                }

                activity.saveAndOpenFilterFragment(rotatedBitmap)
                cropBitmap.recycle()
            }
            .addOnFailureListener {
                // If recognition fails, the page is saved with only the portrait turn applied.
                activity.saveAndOpenFilterFragment(rotatedBitmap)
                cropBitmap.recycle()
            }
    }
}
