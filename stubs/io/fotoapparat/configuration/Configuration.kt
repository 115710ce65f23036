// Stands in for io.fotoapparat's CameraConfiguration and UpdateConfiguration (written from the SDK's callers).
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.preview.Frame

/**
 * Lacks the library's preview-resolution and JPEG-quality selectors, and most of its defaults.
 */
class CameraConfiguration(
    val flashMode: (Iterable<Flash>) -> Flash?,
    val focusMode: (Iterable<FocusMode>) -> FocusMode?,
    val exposureCompensation: ((IntRange) -> Int?)? = null,
    val previewFpsRange: (Iterable<FpsRange>) -> FpsRange?,
    val pictureResolution: (Iterable<Resolution>) -> Resolution?
) {
    var frameProcessor: ((Frame) -> Unit)? = null
}

class UpdateConfiguration(
    val flashMode: ((Iterable<Flash>) -> Flash?)? = null,
    val exposureCompensation: ((IntRange) -> Int?)? = null
)
