// Stands in for io.fotoapparat's device (written from the SDK's callers): the phone's cameras and the selected one.
package io.fotoapparat.hardware

import io.fotoapparat.characteristic.LensPosition

object Device {
    val cameras = listOf(CameraDevice(LensPosition.Back))
    var selectedCamera = cameras[0]
}
