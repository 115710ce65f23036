/*
 * Implementer callbacks for nullable result files, loader visibility, an edited file string with
 * its index, errors and load-for-edit notices.
 */
package com.quavorix.docscanner.sdk.interfaces

import java.io.File
import java.util.ArrayList

interface IMobScannerSdkCallback {
    fun onDocumentReady(files: ArrayList<File>?)
    fun showUILoader(show: Boolean)
    fun onImageEdited(file:String,index:Int)
    fun onError()
    fun onImageLoadedForEdit(index: Int)
}
