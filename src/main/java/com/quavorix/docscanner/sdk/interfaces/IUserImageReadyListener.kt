/*
 * Delivers a non-null Bitmap with an optional file name, or a user cancellation.
 */
package com.quavorix.docscanner.sdk.interfaces

import android.graphics.Bitmap

interface IUserImageReadyListener {
    fun onImageReady(bitmap: Bitmap, fileName: String?)
    fun onUserCanceled()
}
