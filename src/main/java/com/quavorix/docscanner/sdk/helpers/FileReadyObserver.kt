/*
 * Keeps one lazily created LiveData file list that observers get and producers update; clean drops
 * it, so the next request creates a new one.
 */
package com.quavorix.docscanner.sdk.helpers

import androidx.lifecycle.MutableLiveData
import java.io.File

object FileReadyObserver {
    private var fileListData: MutableLiveData<ArrayList<File>>? = null

    fun getFileListObserver(): MutableLiveData<ArrayList<File>> {

        if (fileListData == null) {
            fileListData = MutableLiveData()
        }

        return fileListData!!
    }

    fun postValue(files: ArrayList<File>?) {
        // The value is dropped until a LiveData exists; it is set directly, so this must run on
        // the main thread.
        if (fileListData != null) {
            fileListData!!.value = files
        }
    }

    fun clean() {
        fileListData = null
    }

}
