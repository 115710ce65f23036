/*
 * Gives views, through a ViewModel, the Boolean LiveData returned by ImagesCache's
 * getDataChangeObserver.
 */
package com.quavorix.docscanner.sdk.helpers

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ImageCacheObserver : ViewModel() {

    fun getObserver(): MutableLiveData<Boolean> {
        return ImagesCache.getInstance().getDataChangeObserver()
    }
}
