// Stands in for the camera hardware behind io.fotoapparat (written from the SDK's callers): a plain device whose picture and preview frames a test or the example supplies.
package io.fotoapparat.hardware

import android.graphics.Bitmap
import android.hardware.Camera
import app.camera.preview.PreviewFrameCallback
import io.fotoapparat.capability.Capabilities
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.hardware.metering.FocalRequest
import io.fotoapparat.hardware.orientation.OrientationState
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.Zoom
import java.io.ByteArrayOutputStream

class CameraDevice(val lensPosition: LensPosition) {
    val sensorOrientation = 90
    val capabilities = Capabilities(
        zoom = Zoom.VariableZoom(maxZoom = 30),
        flashModes = setOf(Flash.Off, Flash.On, Flash.Auto, Flash.Torch),
        focusModes = setOf(FocusMode.Auto, FocusMode.ContinuousFocusPicture),
        exposureCompensationRange = 0..80,
        previewFpsRanges = setOf(FpsRange(15000, 30000), FpsRange(30000, 30000)),
        pictureResolutions = setOf(Resolution(4000, 3000), Resolution(3840, 2160)),
        previewResolutions = setOf(Resolution(640, 480), Resolution(1440, 1080), Resolution(1920, 1080))
    )
    var flash = Flash.Off
    var focusMode = FocusMode.Auto
    var exposure = 0
    var zoom = 0
    var previewFpsRange = capabilities.previewFpsRanges.first()
    var pictureResolution = capabilities.pictureResolutions.first()
    var previewResolution = capabilities.previewResolutions.first()
    var displayOrientation = 0
    var focalRequest: FocalRequest? = null
    var previewCallback: PreviewFrameCallback? = null

    /** The image the sensor returns on every takePicture; none makes the capture fail. */
    var picture: Bitmap? = null

    fun setDisplayOrientation(state: OrientationState) {
        displayOrientation = (sensorOrientation - state.screenOrientation + 360) % 360
    }

    fun autoFocus(callback: Camera.AutoFocusCallback) {
        callback.onAutoFocus(true, null)
    }

    fun takePicture(callback: Camera.PictureCallback) {
        val jpeg = ByteArrayOutputStream()
        (picture ?: throw CameraException("No picture was supplied to the camera"))
            .compress(Bitmap.CompressFormat.JPEG, 95, jpeg)
        callback.onPictureTaken(jpeg.toByteArray(), null)
    }

    /** Delivers one preview frame while the preview runs and returns once it has been dispatched. */
    fun pushFrame(data: ByteArray) {
        previewCallback?.run {
            onPreviewFrame(data, null)
            previewStream.awaitFrames()
        }
    }
}
