/*
 * Provides the shared camera-screen logic for a fragment whose subclasses supply the preview view,
 * focus view, optional grid overlay, file naming and bitmap post-processing. onCreate requires an
 * initialised SDK and attaches a frame processor to the chosen Camera's configuration;
 * onActivityCreated then builds the Fotoapparat instance, so it must run before onStart, which
 * starts the camera, waits for capabilities and wires exposure scrolling, grid visibility and
 * autofocus, all undone in onStop. capturePicture takes an autofocused shot whose bitmap goes to
 * PhotoCapturedHandler, which stops the camera and runs PhotoProcessingTask off the main thread.
 * Flash mode is persisted in preferences and only applied once the device's supported modes are
 * known.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.camera.capture.CapabilitiesCallback
import app.camera.capture.PhotoProcessingTask
import app.camera.capture.VerticalScrollReference
import com.quavorix.docscanner.sdk.MobScannerSDK
import com.quavorix.docscanner.sdk.camera.ICameraControl
import com.quavorix.docscanner.sdk.camera.ICameraControlListener
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.helpers.PreferenceProvider
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.activity.CapturePreviewActivity
import com.quavorix.docscanner.sdk.ui.view.GridLinesLayout
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.UpdateConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.logcat
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.parameter.Zoom
import io.fotoapparat.preview.Frame
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.manualExposure
import io.fotoapparat.selector.single
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseCameraCaptureFragment : Fragment(),
    ICameraControl {

    /**
     * Created in onActivityCreated; onStart, onStop, zoom and capture all read it, so calling them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var fotoapparat: Fotoapparat
    /**
     * Defaults to the back lens; its configuration is a singleton shared by every fragment using
     * the same lens.
     */
    var cameraPosition: Camera = Camera.Back

    val logTag : String = "CameraCaptureFragment"
    /**
     * Kept within 0..1 by scaleZoom and sent to Fotoapparat as a relative zoom.
     */
    var zoomLevel = 0f
    lateinit var cameraZoom: Zoom.VariableZoom
    /**
     * Taken from the activity in onActivityCreated, replaced by each capturePicture call and
     * cleared in onDestroyView, so callbacks after that reach no listener.
     */
    internal var captureListener: ICameraControlListener? = null
        private set
    private val dateFormatPattern = "yyyy-MM-dd-HH-mm-ss-SSS"
    /**
     * Locale.US keeps the formatted digits ASCII whatever the device locale.
     */
    var simpleDateFormat = SimpleDateFormat(dateFormatPattern, Locale.US)
    var preferences: PreferenceProvider? = null
    /**
     * Counts capture requests, not successful photos: it is incremented before the bitmap is known
     * to exist.
     */
    var captureCount = 0

    /**
     * While null, onVerticalScroll never applies a value, because the contains check yields null
     * rather than true.
     */
    internal var exposureCompRange: IntRange? = null
    /**
     * While null, updateFlashMode ignores every request.
     */
    internal var flashModes: Set<Flash>? = null
    /**
     * Starts Off even when another mode is stored; only updateFlashMode changes it.
     */
    private var currentFlash: Flash = Flash.Off
    abstract val camera: CameraView
    abstract val focusView: FocusView
    abstract val gridLines: GridLinesLayout?
    abstract fun getImageSaveFileName(): String

    /**
     * Called for each preview frame by the processor installed in onCreate and onStart; it does
     * nothing unless overridden.
     */
    open fun onFrameReceived(frame: Frame) {

    }

    abstract fun onImageCaptured(fileName: String)

    abstract fun modifyCapturedImageIfAny(bitmap: Bitmap, scaleFactor: Float): Bitmap

    /**
     * Returns the pattern text, not the formatter.
     */
    val format: String
        get() = dateFormatPattern

    /**
     * A missing preference store, missing key or unrecognised string all fall through to
     * Flash.Off; matching uses each mode's toString, the same form updateFlashMode writes.
     */
    fun loadFlashMode() : Flash {
        val mode = preferences?.getStringPreference(
            FLASH_MODE_PREFERENCE_KEY, Flash.Off.toString()
        )

        when (mode) {
            Flash.On.toString() -> {
                return Flash.On
            }
            Flash.Auto.toString() -> {
                return Flash.Auto
            }
            Flash.Torch.toString() -> {
                return Flash.Torch
            }
            else -> {
                return Flash.Off
            }
        }
    }

    /**
     * Applies a pinch scale factor to the zoom level, as long as the result stays within 0..1
     */
    internal fun scaleZoom(scaleFactor: Float) {
        // Turns the pinch factor into a signed step: 0.9 gives -0.1, 1.2 gives +0.2.
        val delta = if (scaleFactor < 1) {
            -1 * (1 - scaleFactor)
        } else {
            scaleFactor - 1
        }
        val newZoom = zoomLevel + delta
        // Out-of-range results are dropped, not clamped: at 0.95 a factor of 1.1 gives 1.05, so
        // the zoom stays at 0.95.
        if (newZoom >= 0 && newZoom <= 1) {
            zoomLevel = newZoom
            fotoapparat.setZoom(zoomLevel)
        }
    }

    internal fun pointerChanged(fingerCount: Int) {
        // Pointer count changes need no handling here
    }

    /**
     * Turns a vertical scroll into a manual exposure correction value, ignoring changes below one step
     */
    internal fun onVerticalScroll(factor: Float) {
        val maxExposure = 80.0f
        val minExposure = 0.0f
        val exposureSpan = 80.0f
        // A scroll factor moves the value by up to 160 units per unit of factor: from 5, a factor
        // of 0.05 gives 5 + 8 = 13.
        var newValue = Camera.getCurrentExposureCorrVal() + factor * exposureSpan * 2.0f
        if (newValue < minExposure) {
            newValue = minExposure
        }
        if (newValue > maxExposure) {
            newValue = maxExposure
        }
        // 80 / 50 / 2 = 0.8, so moves smaller than 0.8 from the current value are ignored.
        val threshold = exposureSpan / 50 / 2
        // From a current value of 5, a computed 5.5 keeps 5, while 13.7 truncates to 13.
        val exposureValue = if (newValue >= Camera.getCurrentExposureCorrVal() - threshold
            && newValue <= Camera.getCurrentExposureCorrVal() + threshold
        ) {
            Camera.getCurrentExposureCorrVal()
        } else {
            newValue.toInt()
        }
        // The value is stored on Camera before the update so later scrolls and fragments start
        // from it.
        if (exposureValue != Camera.getCurrentExposureCorrVal()
            && exposureCompRange?.contains(exposureValue) == true
        ) {
            Camera.setCurrentExposureCorrVal(exposureValue)
            fotoapparat.updateConfiguration(
                UpdateConfiguration(exposureCompensation = manualExposure(exposureValue))
            )
        }
    }

    override fun onStart() {
        super.onStart()
        fotoapparat.start()
        // onStop cleared the frame processor, so it is set again for a restarted camera.
        cameraPosition.configuration.frameProcessor = { onFrameReceived(it) }

        // The capabilities bring the flash modes, which the stored flash mode needs whether or
        // not zoom is enabled; CapabilitiesCallback wires pinch zoom only when it is.
        fotoapparat.capabilities.whenAvailable(
            CapabilitiesCallback(this)
        )

        // A null config counts as disabled.
        if(cameraConfig?.isExposureCorrection == true) {
            focusView.setVerticalScrollListener(VerticalScrollReference(this))
        }

        if(cameraConfig?.isShowGrid == true) {
            gridLines?.visibility = View.VISIBLE
        } else {
            gridLines?.visibility = View.GONE
        }

        // Autofocus is restarted here because capturePicture and onStop stop it.
        focusView.startAutoFocus()
    }

    /**
     * Reflects only modes that updateFlashMode has actually applied.
     */
    override val currentFlashMode: Flash
        get() = currentFlash

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the fragment has no context, in which case flash preferences are neither read
        // nor written.
        preferences = context?.let { PreferenceProvider.getInstance(it) }
        if (MobScannerSDK.isInitialized) {
            // The processor is set on the shared Camera object's configuration, so every fragment
            // using that lens sees it. onStop clears it and onStart sets it again.
            cameraPosition.configuration.frameProcessor = {
                onFrameReceived(it)
            }
        }else {
            // Failing in onCreate stops the fragment from ever reaching camera setup.
            throw SdkNotInitializedException("MobScannerSDK not initialized. Call MobScannerSDK.init() from Application class to use the SDK")
        }
    }

    override fun onDestroyView() {
        captureListener = null
        super.onDestroyView()
    }

    /**
     * Undoes onStart: scroll listeners and the frame processor are removed so the shared
     * configuration no longer calls into this fragment.
     */
    override fun onStop() {
        super.onStop()
        focusView.setVerticalScrollListener(null)
        focusView.setHorizontalScrollListener(null)
        cameraPosition.configuration.frameProcessor = null
        fotoapparat.stop()
        focusView.stopAutoFocus()
    }

    /**
     * Progress is shown first; PhotoCapturedHandler hides it only when no bitmap arrives,
     * otherwise the processing step owns that.
     */
    override fun capturePicture(captureListener: ICameraControlListener) {
        captureListener.showProgress(true)
        focusView.stopAutoFocus()
        this.captureListener = captureListener
        val photoResult = fotoapparat.autoFocus().takePicture()
        captureCount++
        photoResult
            .toBitmap()
            .whenAvailable(
                PhotoCapturedHandler(
                    this, captureListener
                )
            )
    }

    /**
     * Opens the preview screen for a saved capture file.
     */
    internal fun openPreviewActivity(fileName : String) {
        val intent = Intent(activity, CapturePreviewActivity::class.java)
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, fileName)
        // PHOTO_PREVIEW_REQUEST marks this preview's result, and the file name travels as
        // EXTRA_OUTPUT.
        startActivityForResult(intent, Utils.PHOTO_PREVIEW_REQUEST)
    }

    override fun updateFlashMode(mode: Flash) {
        // A request is a no-op, writing no preference, unless capabilities are known, the mode
        // differs from the current one and the device supports it.
        if (flashModes != null && mode != currentFlash && flashModes!!.contains(mode)) {
            fotoapparat.updateConfiguration(
                UpdateConfiguration(flashMode = single(mode))
            )
            preferences?.setStringPreference(FLASH_MODE_PREFERENCE_KEY, mode.toString())
            currentFlash = mode
            this.captureListener?.reportCurrentFlashMode(mode)
        }
    }


    /**
     * Always logs; forwarding happens only while a listener is attached.
     */
    open fun onCameraError(exception: CameraException) {
        Log.e(logTag, "Camera error: ", exception)
        captureListener?.onCameraError(exception)
    }

    /**
     * Forwards camera errors to the fragment
     */
    private class CameraErrorHandler(
        private val fragment: BaseCameraCaptureFragment

    ) : (CameraException) -> Unit {

        /**
         * Installed as Fotoapparat's cameraErrorCallback in onActivityCreated, routing errors
         * through the overridable onCameraError.
         */
        override fun invoke(exception: CameraException) {
            fragment.onCameraError(exception)
        }
    }

    class PhotoCapturedHandler(
        val fragment: BaseCameraCaptureFragment,
        val listener: ICameraControlListener

    ) : (BitmapPhoto?) -> Unit {

        /**
         * A null result only hides progress. Otherwise the camera is stopped before processing,
         * which runs on the Default dispatcher in the fragment's lifecycleScope and so is
         * cancelled if the fragment is destroyed.
         */
        override fun invoke(result: BitmapPhoto?) {
            result?.let {
                Log.d(
                    fragment.logTag,
                    "New photo captured. Bitmap length: ${it.bitmap.byteCount}"
                )
                fragment.fotoapparat.stop()
                fragment.lifecycleScope.launch(Dispatchers.Default) { PhotoProcessingTask(it, this@PhotoCapturedHandler, it).execute() }
            } ?: listener.showProgress(false)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // An activity that does not implement the listener leaves captureListener null, and the
        // config falls back to defaults.
        if(activity is ICameraControlListener) {
            this.captureListener = activity as ICameraControlListener
        }
        // Uses the lens and configuration of cameraPosition, so a subclass changing cameraPosition
        // must do so before this runs.
        this.fotoapparat = Fotoapparat(
            context = requireContext(), view = this.camera, focusView = this.focusView,
            lensPosition = cameraPosition.lensPosition, scaleType = ScaleType.CenterInside,
            cameraConfiguration = cameraPosition.configuration, logger = logcat(),
            cameraErrorCallback = CameraErrorHandler(
                this
            )
        )

        // Reports the stored flash mode. currentFlash stays Off until updateFlashMode applies it
        // once the capabilities are known.
        this.captureListener?.reportCurrentFlashMode(loadFlashMode())
        // Defaults apply when there is no listener or it returns null.
        val config = this.captureListener?.getCameraConfig() ?: CameraConfig()
        this.cameraConfig = config
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Null until onActivityCreated; onStart treats null as every option disabled.
     */
    var cameraConfig: CameraConfig? = null

    /**
     * Constants
     */
    companion object {

        /**
         * Shared preference
         */
        private val FLASH_MODE_PREFERENCE_KEY = "flash_mode"
    }

}
