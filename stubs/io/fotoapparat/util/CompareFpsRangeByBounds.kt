// Stands in for io.fotoapparat's CompareFpsRangeByBounds (written from the SDK's callers): orders by max, then min.
package io.fotoapparat.util

import io.fotoapparat.parameter.FpsRange

object CompareFpsRangeByBounds : Comparator<FpsRange> {
    override fun compare(a: FpsRange, b: FpsRange): Int = compareValuesBy(a, b, { it.max }, { it.min })
}
