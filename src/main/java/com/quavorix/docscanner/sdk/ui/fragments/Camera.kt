/*
 * Defines the two selectable lenses as singletons, each pairing a Fotoapparat lens selector with a
 * CameraConfiguration. Both keep flash off, pick the highest preview fps and prefer the highest
 * wide-ratio picture resolution, falling back to standard ratio. Only the back lens sets manual
 * exposure, read from the companion's shared correction value that the capture fragment adjusts by
 * scrolling.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.off
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.manualExposure
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.wideRatio

/**
 * Sealed, so Back and Front are the only lenses.
 */
sealed class Camera(
    val lensPosition: (Iterable<LensPosition>) -> LensPosition?,
    val configuration: CameraConfiguration
) {
    /**
     * The exposure value is read once, when Back is first used; later changes reach the camera
     * only through updateConfiguration calls.
     */
    object Back : Camera(
        lensPosition = back(), configuration = CameraConfiguration(
            flashMode = off(),
            focusMode = firstAvailable(
                continuousFocusPicture(),
                autoFocus()
            ),
            exposureCompensation = manualExposure(getCurrentExposureCorrVal()),
            previewFpsRange = highestFps(),
            pictureResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            )
        )
    )
    /**
     * Fixed focus is tried first, and exposure compensation is left at the configuration's
     * default.
     */
    object Front : Camera(
        lensPosition = front(), configuration = CameraConfiguration(
            flashMode = off(),
            focusMode = firstAvailable(
                fixed(),
                autoFocus()
            ),
            previewFpsRange = highestFps(),
            pictureResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            )
        )
    )
    companion object {
        /**
         * Process-wide and shared by every fragment; it starts at 5, and scroll updates keep it
         * within 0..80.
         */
        private var exposureCorrVal = 5
        fun getCurrentExposureCorrVal(): Int {
            return exposureCorrVal
        }

        fun setCurrentExposureCorrVal(i : Int) {
            exposureCorrVal= i
        }
    }
}
