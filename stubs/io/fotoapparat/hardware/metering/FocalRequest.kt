// Stands in for io.fotoapparat's FocalRequest (written from the SDK's callers): a tapped point on a view of the given size.
package io.fotoapparat.hardware.metering

import android.graphics.PointF
import io.fotoapparat.parameter.Resolution

class FocalRequest(val point: PointF, val viewSize: Resolution)
