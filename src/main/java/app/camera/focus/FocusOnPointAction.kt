/*
 * Invoking this runs a focus-on-point request against the owner's camera and returns the routine's
 * result unchanged.
 */
package app.camera.focus

import io.fotoapparat.hardware.metering.FocalRequest
import io.fotoapparat.routine.focus.focusOnPoint

/**
 * Forwards to the package-level [focusOnPoint] routine.
 */
class FocusOnPointAction(
    val owner: FocusOwner,
    val request: FocalRequest
) : () -> Any? {

    override fun invoke(): Any? {
        return owner.camera.focusOnPoint(request)
    }
}
