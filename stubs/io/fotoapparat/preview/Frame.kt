// Stands in for io.fotoapparat's Frame (written from the SDK's callers): one preview image of the given size.
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray)
