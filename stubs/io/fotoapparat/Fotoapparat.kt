// Stands in for io.fotoapparat's Fotoapparat (written from the SDK's callers): runs the device's selected camera with the given configuration.
package io.fotoapparat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import app.camera.capture2.PhotoCaptureCallback
import app.camera.errors.ErrorNotifier
import app.camera.errors.ErrorOwner
import app.camera.focus.FocusOnPointAction
import app.camera.focus.FocusOwner
import app.camera.orientation.DisplayOrientationAction
import app.camera.orientation.OrientationOwner
import app.camera.preview.PreviewFrameCallback
import app.camera.resolution.filter.ResolutionAreaFilter
import io.fotoapparat.capability.Capabilities
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.hardware.CameraDevice
import io.fotoapparat.hardware.Device
import io.fotoapparat.hardware.orientation.OrientationState
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.Zoom
import io.fotoapparat.preview.PreviewStream
import io.fotoapparat.result.PendingResult
import io.fotoapparat.result.Photo
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.routine.focus.focus
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

class Fotoapparat(
    private val context: Context,
    view: CameraView,
    focusView: FocusView,
    private val lensPosition: (Iterable<LensPosition>) -> LensPosition?,
    scaleType: ScaleType,
    private val cameraConfiguration: CameraConfiguration,
    private val logger: Logger,
    cameraErrorCallback: (CameraException) -> Unit
) : ErrorOwner, FocusOwner, OrientationOwner {

    override val onError = cameraErrorCallback
    override val camera = Device
    private var opened: CameraDevice? = null
    private var flashMode = cameraConfiguration.flashMode
    private var exposureCompensation = cameraConfiguration.exposureCompensation

    init {
        focusView.focalPointListener = { request -> if (opened != null) FocusOnPointAction(this, request).invoke() }
    }

    val capabilities: PendingResult<Capabilities>
        get() = PendingResult(opened?.capabilities)

    /**
     * Selects and configures the camera synchronously on the calling thread, whereas the library's
     * start opens the camera on its own background executor.
     */
    fun start() {
        val lens = lensPosition(camera.cameras.map { it.lensPosition })
        val selected = camera.cameras.firstOrNull { it.lensPosition == lens }
            ?: return notifyError(CameraException("No camera for the selected lens position"))
        camera.selectedCamera = selected
        val supported = selected.capabilities
        cameraConfiguration.focusMode(supported.focusModes)?.let { selected.focusMode = it }
        cameraConfiguration.previewFpsRange(supported.previewFpsRanges)?.let { selected.previewFpsRange = it }
        cameraConfiguration.pictureResolution(supported.pictureResolutions)?.let { selected.pictureResolution = it }
        supported.previewResolutions.filter(ResolutionAreaFilter(selected.pictureResolution))
            .maxByOrNull { it.area }?.let { selected.previewResolution = it }
        apply(selected)
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        DisplayOrientationAction(this, OrientationState(rotation * 90)).invoke()
        selected.previewCallback = PreviewFrameCallback(PreviewStream(cameraConfiguration, selected.previewResolution))
        opened = selected
        logger.log("Camera started: $lens")
    }

    fun stop() {
        opened?.previewCallback = null
        opened = null
        logger.log("Camera stopped")
    }

    fun setZoom(level: Float) {
        val device = opened ?: return
        (device.capabilities.zoom as? Zoom.VariableZoom)?.let { device.zoom = (level * it.maxZoom).roundToInt() }
    }

    fun updateConfiguration(update: UpdateConfiguration) {
        update.flashMode?.let { flashMode = it }
        update.exposureCompensation?.let { exposureCompensation = it }
        opened?.let { apply(it) }
    }

    fun autoFocus(): Fotoapparat {
        if (opened != null) camera.focus()
        return this
    }

    /**
     * Blocks the caller until the capture callback counts the latch down, and returns a result
     * that already holds the photo. The library instead returns at once and captures on its
     * executor.
     */
    fun takePicture(): PhotoResult {
        val result = AtomicReference<Photo?>()
        try {
            val device = opened ?: throw CameraException("Camera is not started")
            val latch = CountDownLatch(1)
            device.takePicture(PhotoCaptureCallback(result, (360 - device.displayOrientation) % 360, latch))
            latch.await()
        } catch (e: CameraException) {
            notifyError(e)
        }
        return PhotoResult(result.get())
    }

    private fun apply(device: CameraDevice) {
        flashMode(device.capabilities.flashModes)?.let { device.flash = it }
        exposureCompensation?.invoke(device.capabilities.exposureCompensationRange)?.let { device.exposure = it }
    }

    private fun notifyError(error: CameraException) {
        logger.log("Camera error: ${error.message}")
        Handler(Looper.getMainLooper()).post(Runnable(ErrorNotifier(this, error)))
    }
}
