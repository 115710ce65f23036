package app.camera.errors

import io.fotoapparat.exception.camera.CameraException

/**
 * Dispatches the error to its owner's [onError] callback.
 */
class ErrorNotifier(
    val owner: ErrorOwner,
    val error: CameraException
) : () -> Unit {

    /**
     * Reads the owner's callback when invoked, so a replaced callback receives the error.
     */
    override fun invoke() {
        owner.onError.invoke(error)
    }
}
