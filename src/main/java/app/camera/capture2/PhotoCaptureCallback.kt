package app.camera.capture2

import android.hardware.Camera
import io.fotoapparat.result.Photo
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * Stores the photo delivered by the framework and releases the latch
 * the capture is waiting on.
 */
class PhotoCaptureCallback(
    val result: AtomicReference<Photo?>,
    val rotation: Int,
    val latch: CountDownLatch
) : Camera.PictureCallback {

    override fun onPictureTaken(data: ByteArray, camera: Camera?) {
        // The photo is stored before the latch opens, so a thread returning from await sees it.
        result.set(Photo(data, rotation))
        latch.countDown()
    }
}
