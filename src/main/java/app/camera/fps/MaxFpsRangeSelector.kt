package app.camera.fps

import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.util.CompareFpsRangeByBounds

/**
 * Selects the greatest FPS range as ordered by [CompareFpsRangeByBounds],
 * or null when there is none.
 */
object MaxFpsRangeSelector : (Iterable<FpsRange>) -> FpsRange? {

    override fun invoke(iterable: Iterable<FpsRange>): FpsRange? {
        // An empty iterable gives null; among equal ranges the first is kept.
        return iterable.maxWithOrNull(CompareFpsRangeByBounds)
    }
}
