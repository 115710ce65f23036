/*
 * Single callback that receives a Bitmap, which may be null, once cropping finishes.
 */
package com.quavorix.docscanner.sdk.interfaces

import android.graphics.Bitmap

interface ICroppedImageReadyListener {
    fun onCroppedImageReady(bitmap: Bitmap?)
}
