// Stands in for io.fotoapparat (written from the SDK's callers): the owner whose callback ErrorNotifier calls.
package app.camera.errors

import io.fotoapparat.exception.camera.CameraException

interface ErrorOwner {
    val onError: (CameraException) -> Unit
}
