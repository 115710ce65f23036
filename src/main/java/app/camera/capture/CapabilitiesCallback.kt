package app.camera.capture

import android.util.Log
import com.quavorix.docscanner.sdk.ui.fragments.BaseCameraCaptureFragment
import io.fotoapparat.capability.Capabilities
import io.fotoapparat.parameter.Zoom

class CapabilitiesCallback(
    val fragment: BaseCameraCaptureFragment
) : Function1<Capabilities?, Unit> {
    /**
     * Null capabilities leave all fragment state unchanged and are only logged.
     */
    override fun invoke(capabilities: Capabilities?) {
        if (capabilities != null) {
            fragment.exposureCompRange = capabilities.exposureCompensationRange
            fragment.flashModes = capabilities.flashModes
            // Flash modes are stored first so the saved mode is applied against this camera's
            // supported list.
            fragment.updateFlashMode(fragment.loadFlashMode())

            // Pinch zoom is only wired up when it is enabled and the camera supports variable zoom
            val variableZoom = capabilities.zoom as? Zoom.VariableZoom
            if (variableZoom != null && fragment.cameraConfig?.isEnableZoom == true) {
                fragment.cameraZoom = variableZoom
                fragment.focusView.setScaleListener { fragment.scaleZoom(it) }
                fragment.focusView.setPtrListener { fragment.pointerChanged(it) }
            } else {
                // Listeners are cleared so scale and pointer events do nothing without variable
                // zoom or with zoom disabled.
                fragment.focusView.setScaleListener(null)
                fragment.focusView.setPtrListener(null)
            }

        } else {
            Log.e(fragment.logTag, "Couldn't obtain capabilities.")
        }
    }
}
