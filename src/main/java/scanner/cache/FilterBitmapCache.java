package scanner.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

import com.quavorix.docscanner.sdk.enums.FilterType;
import com.quavorix.docscanner.sdk.helpers.ImagesCache;

public class FilterBitmapCache extends LruCache<FilterType, Bitmap> {

    /**
     * @param maxSize for caches that do not override {@link #sizeOf}, this is
     *                the maximum number of entries in the cache. For all other caches,
     *                this is the maximum sum of the sizes of the entries in this cache.
     */
    public FilterBitmapCache(ImagesCache outer, int maxSize) {
        super(maxSize);

    }

    /**
     * Entry size is in kilobytes, so maxSize is a kilobyte budget. For example, rowBytes 4000 ×
     * height 1000 = 4,000,000 / 1024 = 3906. Integer division counts bitmaps under 1 KB as 0.
     */
    @Override
    public int sizeOf(FilterType key, Bitmap bitmap) {

        // The cache size will be measured in kilobytes rather than
        // number of items.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;

    }
}
