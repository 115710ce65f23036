package app.camera.orientation

import io.fotoapparat.hardware.orientation.OrientationState

/**
 * Applies the orientation state to the selected camera's display orientation.
 */
class DisplayOrientationAction(
    val owner: OrientationOwner,
    val state: OrientationState
) : () -> Unit {

    /**
     * Uses the camera selected at invoke time, not at construction.
     */
    override fun invoke() {
        owner.camera.selectedCamera.setDisplayOrientation(state)
    }
}
