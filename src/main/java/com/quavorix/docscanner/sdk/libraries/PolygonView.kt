package com.quavorix.docscanner.sdk.libraries

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.quavorix.docscanner.sdk.R
import kotlin.math.hypot

/**
 * The crop polygon over the image. Points are in the image's pixels, keyed 0 top-left,
 * 1 top-right, 2 bottom-left, 3 bottom-right; the view is the image plus scanPadding on each side.
 */
class PolygonView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val padding = resources.getDimension(R.dimen.scanPadding)
    private val handleRadius = 12 * resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLUE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLUE }
    private var dragged = -1

    var points: Map<Int, PointF> = emptyMap()
        set(value) {
            field = value.mapValues { PointF(it.value.x, it.value.y) }
            invalidate()
        }

    /**
     * Keys four points by corner: the two upper ones become 0 and 1, the two lower 2 and 3, each
     * pair left to right. Any other count gives an empty map.
     */
    fun getOrderedPoints(pointFs: List<PointF>): Map<Int, PointF> {
        if (pointFs.size != 4) return emptyMap()
        val byY = pointFs.sortedBy { it.y }
        val top = byY.take(2).sortedBy { it.x }
        val bottom = byY.takeLast(2).sortedBy { it.x }
        return mapOf(0 to top[0], 1 to top[1], 2 to bottom[0], 3 to bottom[1])
    }

    /**
     * True for four corners that, taken round the edge, always turn the same way (a convex quad
     * with non-zero area, not crossed or mirrored).
     */
    fun isValidShape(pointFs: Map<Int, PointF>): Boolean {
        val ring = listOf(0, 1, 3, 2).map { pointFs[it] ?: return false }
        return ring.indices.all { i ->
            val a = ring[i]
            val b = ring[(i + 1) % 4]
            val c = ring[(i + 2) % 4]
            (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x) > 0
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.size != 4) return
        canvas.save()
        canvas.translate(padding, padding)
        for ((from, to) in listOf(0 to 1, 1 to 3, 3 to 2, 2 to 0)) {
            canvas.drawLine(points[from]!!.x, points[from]!!.y, points[to]!!.x, points[to]!!.y, linePaint)
        }
        points.values.forEach { canvas.drawCircle(it.x, it.y, handleRadius, handlePaint) }
        canvas.restore()
    }

    /**
     * Drags the corner nearest the touch, kept inside the image and refused when the shape would
     * stop being valid.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x - padding
        val y = event.y - padding
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> dragged = points.entries
                .map { it.key to hypot(it.value.x - x, it.value.y - y) }
                .filter { it.second <= 3 * handleRadius }
                .minByOrNull { it.second }?.first ?: -1
            MotionEvent.ACTION_MOVE -> if (dragged >= 0) {
                val moved = points.toMutableMap()
                moved[dragged] = PointF(
                    x.coerceIn(0f, maxOf(0f, width - 2 * padding)),
                    y.coerceIn(0f, maxOf(0f, height - 2 * padding))
                )
                if (isValidShape(moved)) points = moved
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragged = -1
        }
        return dragged >= 0
    }
}
