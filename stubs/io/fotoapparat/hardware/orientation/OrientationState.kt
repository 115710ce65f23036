// Stands in for io.fotoapparat's OrientationState (written from the SDK's callers): the screen's rotation in degrees.
package io.fotoapparat.hardware.orientation

class OrientationState(val screenOrientation: Int)
