// Stands in for io.fotoapparat's CameraException (written from the SDK's callers).
package io.fotoapparat.exception.camera

class CameraException(message: String) : RuntimeException(message)
