// Stands in for io.fotoapparat (written from the SDK's callers): the owner whose camera FocusOnPointAction focuses.
package app.camera.focus

import io.fotoapparat.hardware.Device

interface FocusOwner {
    val camera: Device
}
