/*
 * A camera screen implements this so callers can drive capture and flash through a listener and
 * embed its Fragment.
 */
package com.quavorix.docscanner.sdk.camera

import androidx.fragment.app.Fragment
import io.fotoapparat.parameter.Flash

interface ICameraControl {
    fun onBackPressed(): Boolean

    fun capturePicture(captureListener: ICameraControlListener)

    fun updateFlashMode(mode: Flash)

    val currentFlashMode: Flash

    val capturedFiles: ArrayList<String>

    fun getControlFragment(): Fragment
}
