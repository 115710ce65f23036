/*
 * Turns a captured photo into a saved image file, then hands the result to the fragment on the
 * main thread. The original bitmap is rotated, passed through the fragment's modification hook and
 * written to the file the fragment names. Then either the preview screen opens, or the capture
 * callback fires and the camera and autofocus are started again.
 */
package app.camera.capture

import androidx.lifecycle.lifecycleScope
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment
import io.fotoapparat.result.BitmapPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PhotoProcessingTask(
    val photo: BitmapPhoto,
    val callback: BaseCameraCaptureFragment.PhotoCapturedHandler,
    val originalPhoto: BitmapPhoto
) {

    lateinit var scope: CoroutineScope

    fun execute() {
        // The reported rotation is negated, so a photo reported at 90 degrees is rotated by -90.
        val rotated = BitmapHelper.rotateBitmap(
            originalPhoto.bitmap,
            -photo.rotationDegrees.toFloat()
        )
        val modifiedBitmap =
            callback.fragment.modifyCapturedImageIfAny(
                rotated,
                photo.rotationDegrees.toFloat()
            )
        val imageFile = callback.fragment.getImageSaveFileName()
        Utils.saveImage(
            modifiedBitmap,
            imageFile
        )

        if (callback.fragment.cameraConfig?.isShowCapturePreview == true) {
            callback.fragment.lifecycleScope.launch(Dispatchers.Main) {
                callback.fragment.openPreviewActivity(imageFile)
                callback.listener.showProgress(false)
            }
        } else {
            // Only this branch calls fotoapparat.start() and startAutoFocus().
            callback.fragment.lifecycleScope.launch(Dispatchers.Main) {
                callback.fragment.onImageCaptured(imageFile)
                callback.listener.showProgress(false)
                callback.fragment.fotoapparat.start()
                callback.fragment.focusView.startAutoFocus()
            }
        }
    }
}
