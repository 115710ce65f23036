// Stands in for io.fotoapparat's Capabilities (written from the SDK's callers): what a camera supports.
package io.fotoapparat.capability

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.Zoom

class Capabilities(
    val zoom: Zoom,
    val flashModes: Set<Flash>,
    val focusModes: Set<FocusMode>,
    val exposureCompensationRange: IntRange,
    val previewFpsRanges: Set<FpsRange>,
    val pictureResolutions: Set<Resolution>,
    val previewResolutions: Set<Resolution>
)
