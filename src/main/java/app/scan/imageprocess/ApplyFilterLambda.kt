/*
 * Builds the edited image for an ImageFilterFragment and returns it to the fragment on the main
 * thread. If brightness and contrast are both at their defaults, the preview filter selected in
 * the adapter is applied; otherwise only contrast and brightness are adjusted. The two paths never
 * combine. Either result then goes through the fragment's custom form constraints before the
 * progress bar is hidden and the listener is called.
 */
package app.scan.imageprocess

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.quavorix.customview.ColorControllerView
import com.quavorix.docscanner.sdk.helpers.ImageUtils
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ApplyFilterLambda(
    private val fragment: ImageFilterFragment
) {
    suspend operator fun invoke() {
        // Contrast is passed as a ratio to its default and brightness as an offset from its
        // default, so the default values mean no change.
        val filteredImage: Bitmap = if (fragment.crntBrightness == ColorControllerView.DEFAULT_BRIGHTNESS && fragment.crntContrast == ColorControllerView.DEFAULT_CONTRAST) {
            val filterType = fragment.previewAdapter!!.selectedPreviewFilter
            Utils.applyFilter(filterType, fragment.originalBitmap!!)
        } else {
            BitmapHelper.changeBitmapContrastBrightness(
                fragment.originalBitmap!!, fragment.crntContrast / ColorControllerView.DEFAULT_CONTRAST,
                fragment.crntBrightness - ColorControllerView.DEFAULT_BRIGHTNESS
            )
        }

        val finalImage = fragment.checkAndApplyCustomFormConstraints(filteredImage)

        val yuv = ImageUtils.calculateYUV(finalImage!!)
        Log.d(
            "ImageFilterFragment",
            "YUV: A4 Brightness" + yuv[0]
        )


        //get back on main thread
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            fragment.hideProgressBar()
            // The file name is read from the fragment arguments and may be null; the listener
            // receives it unchanged.
            val editedImageFile = fragment.arguments?.getString("image_file")
            if (finalImage != null) {
                fragment.userImageReadyListener?.onImageReady(finalImage, editedImageFile)
            }
        }
    }

}
