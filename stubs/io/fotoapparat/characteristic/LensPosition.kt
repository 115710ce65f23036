// Stands in for io.fotoapparat's LensPosition (written from the SDK's callers).
package io.fotoapparat.characteristic

enum class LensPosition { Back, Front }
