// Stands in for io.fotoapparat (written from the SDK's callers): the owner whose camera DisplayOrientationAction turns.
package app.camera.orientation

import io.fotoapparat.hardware.Device

interface OrientationOwner {
    val camera: Device
}
