package app.camera.resolution.filter

import io.fotoapparat.parameter.Resolution

/**
 * Accepts resolutions whose area does not exceed the reference.
 */
class ResolutionAreaFilter(
    val reference: Resolution
) : (Resolution) -> Boolean {

    /**
     * Equal areas pass, so a rotated resolution of the reference is accepted.
     */
    override fun invoke(resolution: Resolution): Boolean {
        return resolution.area <= reference.area
    }
}
