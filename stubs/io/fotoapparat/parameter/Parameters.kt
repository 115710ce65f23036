// Stands in for io.fotoapparat's camera parameters (written from the SDK's callers).
package io.fotoapparat.parameter

enum class Flash { Off, On, Auto, Torch }

enum class FocusMode { Auto, ContinuousFocusPicture, Fixed }

enum class ScaleType { CenterCrop, CenterInside }

sealed class Zoom {
    class VariableZoom(val maxZoom: Int) : Zoom()
}

data class FpsRange(val min: Int, val max: Int)

data class Resolution(val width: Int, val height: Int) {
    val area: Int
        get() = width * height
}
