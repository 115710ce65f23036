/*
 * The camera control uses these callbacks to reach its host: it asks for a UI context and an
 * optional config, and reports captures, flash changes, errors and progress.
 */
package com.quavorix.docscanner.sdk.camera

import android.content.Context
import com.quavorix.docscanner.sdk.config.CameraConfig
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.Flash

interface ICameraControlListener {

    fun getUiContext(): Context

    fun getCameraConfig(): CameraConfig?

    fun onImageCaptured(files: ArrayList<String>)

    fun reportCurrentFlashMode(mode: Flash)

    fun onCameraError(exception: CameraException?)

    fun showProgress(show: Boolean)
}
