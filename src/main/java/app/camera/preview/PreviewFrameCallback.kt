/*
 * Every preview frame's raw bytes go to the stream for background processing; the camera argument
 * is never read.
 */
package app.camera.preview

import android.hardware.Camera
import io.fotoapparat.preview.PreviewStream

/**
 * Forwards camera-framework's preview-frame callback to the [PreviewStream].
 */
class PreviewFrameCallback(
    val previewStream: PreviewStream
) : Camera.PreviewCallback {

    override fun onPreviewFrame(data: ByteArray, camera: Camera?) {
        previewStream.dispatchFrameOnBackgroundThread(data)
    }
}
