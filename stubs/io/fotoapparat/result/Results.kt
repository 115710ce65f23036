// Stands in for io.fotoapparat's results (written from the SDK's callers): a photo's JPEG, its bitmap, and results delivered on the main thread.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import app.camera.thread.FunctionThunk

class Photo(val encodedImage: ByteArray, val rotationDegrees: Int)

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

class PendingResult<T>(private val value: T?) {
    fun whenAvailable(callback: (T?) -> Unit) {
        Handler(Looper.getMainLooper()).post(Runnable(FunctionThunk { callback(value) }))
    }
}

class PhotoResult(private val photo: Photo?) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(photo?.let { p ->
        BitmapFactory.decodeByteArray(p.encodedImage, 0, p.encodedImage.size)?.let { BitmapPhoto(it, p.rotationDegrees) }
    })
}
