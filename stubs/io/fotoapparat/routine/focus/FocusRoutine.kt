// Stands in for io.fotoapparat's focus routines (written from the SDK's callers): focus the selected camera and wait.
package io.fotoapparat.routine.focus

import app.camera.capture2.AutoFocusLatchCallback
import io.fotoapparat.hardware.Device
import io.fotoapparat.hardware.metering.FocalRequest
import java.util.concurrent.CountDownLatch

fun Device.focusOnPoint(focalRequest: FocalRequest) {
    selectedCamera.focalRequest = focalRequest
    focus()
}

fun Device.focus() {
    val latch = CountDownLatch(1)
    selectedCamera.autoFocus(AutoFocusLatchCallback(latch))
    latch.await()
}
