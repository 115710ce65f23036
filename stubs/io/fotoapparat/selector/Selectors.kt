// Stands in for io.fotoapparat's selector functions (written from the SDK's callers): each picks one of the offered values.
package io.fotoapparat.selector

import app.camera.fps.MaxFpsRangeSelector
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution
import kotlin.math.abs

fun <T> single(value: T): (Iterable<T>) -> T? = { values -> values.firstOrNull { it == value } }

fun <T> firstAvailable(vararg selectors: (Iterable<T>) -> T?): (Iterable<T>) -> T? =
    { values -> selectors.firstNotNullOfOrNull { it(values) } }

fun back() = single(LensPosition.Back)

fun front() = single(LensPosition.Front)

fun off() = single(Flash.Off)

fun continuousFocusPicture() = single(FocusMode.ContinuousFocusPicture)

fun autoFocus() = single(FocusMode.Auto)

fun fixed() = single(FocusMode.Fixed)

fun manualExposure(value: Int): (IntRange) -> Int? = { range -> value.takeIf { it in range } }

fun highestFps(): (Iterable<FpsRange>) -> FpsRange? = MaxFpsRangeSelector

fun highestResolution(): (Iterable<Resolution>) -> Resolution? = { values -> values.maxByOrNull { it.area } }

fun wideRatio(selector: (Iterable<Resolution>) -> Resolution?) = aspectRatio(16f / 9f, selector)

fun standardRatio(selector: (Iterable<Resolution>) -> Resolution?) = aspectRatio(4f / 3f, selector)

/**
 * Ratios here match with a fixed 0.01 tolerance in either orientation (1080x1920 counts as 16:9),
 * whereas io.fotoapparat's ratio selectors take the tolerance as an argument.
 */
private fun aspectRatio(ratio: Float, selector: (Iterable<Resolution>) -> Resolution?): (Iterable<Resolution>) -> Resolution? =
    { values -> selector(values.filter { abs(maxOf(it.width, it.height).toFloat() / minOf(it.width, it.height) - ratio) < 0.01f }) }
