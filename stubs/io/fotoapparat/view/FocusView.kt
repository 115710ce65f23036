// Stands in for io.fotoapparat's FocusView (written from the SDK's callers): pinch, scroll and tap gestures over the preview.
package io.fotoapparat.view

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import io.fotoapparat.hardware.metering.FocalRequest
import io.fotoapparat.parameter.Resolution

class FocusView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private var scaleListener: ((Float) -> Unit)? = null
    private var ptrListener: ((Int) -> Unit)? = null
    private var verticalScrollListener: ((Float) -> Unit)? = null
    private var horizontalScrollListener: ((Float) -> Unit)? = null
    internal var focalPointListener: ((FocalRequest) -> Unit)? = null
    private var autoFocusing = false

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaleListener?.invoke(detector.scaleFactor)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scaleDetector.isInProgress) return false
            verticalScrollListener?.invoke(distanceY / height)
            horizontalScrollListener?.invoke(distanceX / width)
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Unlike Fotoapparat's FocusView, which draws a focus marker where the user taps, this
            // stub draws nothing and only passes the tapped point and view size on.
            if (autoFocusing) focalPointListener?.invoke(FocalRequest(PointF(e.x, e.y), Resolution(width, height)))
            return true
        }
    })

    fun setScaleListener(listener: ((Float) -> Unit)?) {
        scaleListener = listener
    }

    fun setPtrListener(listener: ((Int) -> Unit)?) {
        ptrListener = listener
    }

    fun setVerticalScrollListener(listener: ((Float) -> Unit)?) {
        verticalScrollListener = listener
    }

    fun setHorizontalScrollListener(listener: ((Float) -> Unit)?) {
        horizontalScrollListener = listener
    }

    fun startAutoFocus() {
        autoFocusing = true
    }

    fun stopAutoFocus() {
        autoFocusing = false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_POINTER_DOWN -> ptrListener?.invoke(event.pointerCount)
            MotionEvent.ACTION_POINTER_UP -> ptrListener?.invoke(event.pointerCount - 1)
        }
        return true
    }
}
