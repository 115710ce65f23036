/*
 * Computes a map of edge points for a bitmap, keyed by Int. When customizeFormDetector is set, it
 * tries CustomizedFormDetector first. If that returns null or a false flag, it posts work to the
 * main thread that marks auto crop as failed and shows the retry dialog. Only a missing map falls
 * back to the fragment's getEdgePoints. A final width check replaces results that are too narrow
 * with default points.
 */
package app.scan.imageprocess

import android.graphics.Bitmap
import android.graphics.PointF
import androidx.lifecycle.lifecycleScope
import com.quavorix.docscanner.sdk.libraries.CustomizedFormDetector
import com.quavorix.docscanner.sdk.ui.ImageEditFragment
import com.quavorix.docscanner.sdk.ui.activity.EditFragmentToActivityCommunicator
import java.util.concurrent.Callable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class EdgeDetectCallable(
    private val fragment: ImageEditFragment,
    private val bitmap: Bitmap
) : Callable<Map<Int, PointF>> {

    override fun call(): Map<Int, PointF> {

        var map =
            if (fragment.customizeFormDetector) {
                val returnData =
                    CustomizedFormDetector.detectForm(bitmap, fragment.aspectRatio)
                if (returnData == null || !returnData.second) {
                    // The main-thread block is launched, not awaited, so call() returns without
                    // waiting for it. The dialog is shown only if rotate wasn't clicked, the
                    // activity implements the communicator, and the scan options supply dialog
                    // options.
                    fragment.lifecycleScope.launch(Dispatchers.Main) {
                        // mark auto crop as failed and let the activity show the retry dialog
                        if (!fragment.rotateBtnClicked
                            && fragment.activity is EditFragmentToActivityCommunicator
                        ) {
                            fragment.isAutoCropFailed = true
                            val editActivityCommunicator =
                                fragment.activity as EditFragmentToActivityCommunicator
                            editActivityCommunicator.showRetryDialog(
                                fragment.customScanOption?.scanErrorAlertDialogOptions ?: return@launch
                            )
                        }
                    }
                }
                // A false flag still returns whatever map came back; only a null map falls through
                // to getEdgePoints.
                returnData?.first
            } else {
                fragment.getEdgePoints(bitmap)
            }
        if (map == null) {
            map = fragment.getEdgePoints(bitmap)
        }
        // Keys 0 and 1 must both be present. For example, x values of 100 and 240 differ by 140,
        // which is under 150, so default points replace the map.
        return if (map[1]!!.x - map[0]!!.x < 150) {
            // detected area too narrow, fall back to default points
            fragment.createDefaultPoints(bitmap)
        } else map
    }
}
