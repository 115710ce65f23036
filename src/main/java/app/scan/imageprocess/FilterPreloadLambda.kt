/*
 * Renders small previews of the first eight filter types and stores each one in the ImagesCache
 * singleton, keyed by its FilterType. The original bitmap is scaled once to a 70dp square before
 * the loop, so every filter runs on the small image.
 */
package app.scan.imageprocess

import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.ImagesCache
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment

/**
 * Preload filter previews and save them to ImagesCache singleton
 */
internal class FilterPreloadLambda(
    private val fragment: ImageFilterFragment
) {
    suspend operator fun invoke() {
        val context = fragment.requireContext()
        //scaled down image, 70dp preview size
        val scale = Utils.convertDpToPixel(70f, context).toInt()
        val filterList = FilterType.values()
        val filterBitmap =
            BitmapHelper.scaleBitmap(fragment.originalBitmap!!, scale, scale)
        // FilterType needs at least eight values or the indexing throws; any values after the
        // eighth get no preview.
        for (i in 0 until 8) {
            val filterType = filterList[i]
            val filteredBitmap = Utils.applyFilter(filterType, filterBitmap)
            ImagesCache.getInstance().addImageToWarehouse(filterType, filteredBitmap)
        }
    }
}
