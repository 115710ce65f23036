package com.quavorix.docscanner.sdk.helpers

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.quavorix.docscanner.sdk.enums.FilterType
import scanner.cache.FilterBitmapCache

/**
 * Keeps the filter-preview bitmaps, and tells ImageCacheObserver's watchers when one arrives.
 */
class ImagesCache private constructor() {

    // A kilobyte budget of an eighth of the heap, as FilterBitmapCache.sizeOf counts kilobytes.
    private val cache = FilterBitmapCache(this, (Runtime.getRuntime().maxMemory() / 1024 / 8).toInt())
    private val dataChangeObserver = MutableLiveData<Boolean>()

    fun addImageToWarehouse(filterType: FilterType, bitmap: Bitmap) {
        cache.put(filterType, bitmap)
        dataChangeObserver.postValue(true)
    }

    fun getImageFromWarehouse(filterType: FilterType): Bitmap? = cache.get(filterType)

    fun clearCache() {
        cache.evictAll()
    }

    fun getDataChangeObserver(): MutableLiveData<Boolean> = dataChangeObserver

    companion object {
        private val holder by lazy { ImagesCache() }

        @JvmStatic
        fun getInstance(): ImagesCache = holder
    }
}
