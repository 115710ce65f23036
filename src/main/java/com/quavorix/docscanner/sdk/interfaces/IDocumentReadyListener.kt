/*
 * Callbacks for a nullable list of result files, or for the user cancelling.
 */
package com.quavorix.docscanner.sdk.interfaces

import java.io.File
import java.util.ArrayList

interface IDocumentReadyListener {
    fun onDocumentReady(files: ArrayList<File>?)
    fun onUserCancelled()
}
