/*
 * Robolectric tests with native graphics. They check that the custom text views load a font named
 * in attributes, that the colour controller reports slider changes and a reset, that the typeface
 * span fakes bold, that the grid draws lines at thirds, and that the zoomable image view clicks
 * only on a near-still tap.
 */
package com.quavorix.customview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.ui.view.GridLinesLayout
import com.quavorix.docscanner.sdk.ui.view.ZoomableImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)

    /**
     * Builds a bare event with time 0 and no meta state, then sends it through the view's normal
     * dispatch path.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun textViewsLoadFontNameFromAssets() {
        // An attribute set holding only fontName, as the views would get it from XML.
        fun font(name: String): AttributeSet = Robolectric.buildAttributeSet().addAttribute(R.attr.fontName, name).build()
        val makers = listOf<(Context, AttributeSet) -> TextView>(
            { c, a -> CustomTextView(c, a) }, { c, a -> CustomButton(c, a) }, { c, a -> CustomCheckBox(c, a) },
            { c, a -> CustomEditText(c, a) }, { c, a -> CustomRadioButton(c, a) })
        for (make in makers) {
            // A font file that isn't found should leave the default typeface and log an error; a
            // real asset must produce a different typeface object.
            val kept = make(ctx, font("missing.ttf")).typeface
            assertNotSame(kept, make(ctx, font("Karlaregular.ttf")).typeface)
        }
        // Expects exactly one log entry under the tag "Exception" for each of the five view types.
        assertEquals(5, ShadowLog.getLogsForTag("Exception").count { it.msg.contains("missing.ttf") })
    }

    @Test
    fun colorControllerReportsUserChangeAndReset() {
        val view = ColorControllerView(ctx)
        // The bars start at brightness 150 and contrast 100.
        assertEquals(listOf(150, 100), listOf(view.brightnessBar.progress, view.contrastBar.progress))
        val seen = mutableListOf<Pair<Float, Float>>()
        view.setValueListener { b, c -> seen += b to c }
        // The height is left unspecified so the controller takes its natural height; layout gives
        // the bar a width so that a touch at 90% lands on it.
        view.measure(exactly(320), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, 320, view.measuredHeight)
        val bar = view.brightnessBar
        touch(bar, MotionEvent.ACTION_DOWN, bar.width * 0.9f, bar.height / 2f)
        touch(bar, MotionEvent.ACTION_UP, bar.width * 0.9f, bar.height / 2f)
        assertNotEquals(150, bar.progress)
        // A user drag should report the new brightness with contrast still at 100, and the label
        // should show the brightness text and value.
        assertEquals(bar.progress.toFloat() to 100f, seen.last())
        assertEquals(ctx.getString(R.string.brightness) + " " + bar.progress, view.valueText.text.toString())
        view.findViewById<View>(R.id.resetTxt).performClick()
        // The reset is expected to report the defaults 150 and 100 and clear the label.
        assertEquals(150f to 100f, seen.last())
        assertEquals("", view.valueText.text.toString())
    }

    @Test
    fun typefaceSpanFakesBoldTheOldStyleHad() {
        val paint = TextPaint().apply { typeface = Typeface.DEFAULT_BOLD }
        // The paint asks for bold, but the span's typeface is not bold, so the span is expected to
        // fake bold while keeping its own typeface.
        CustomTypefaceSpan("sans-serif", Typeface.DEFAULT).updateDrawState(paint)
        assertTrue(paint.isFakeBoldText)
        assertSame(Typeface.DEFAULT, paint.typeface)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun gridDrawsLinesAtThirds() {
        val grid = GridLinesLayout(ctx)
        grid.measure(exactly(300), exactly(300))
        grid.layout(0, 0, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        grid.draw(Canvas(bmp))
        assertEquals(Color.BLACK, bmp.getPixel(50, 50))
        // (50,50) lies on no line. The points checked sit on x = 100, x = 200, y = 100 or y = 200,
        // the thirds of 300.
        for (p in listOf(100 to 50, 200 to 250, 50 to 100, 250 to 200)) assertNotEquals(Color.BLACK, bmp.getPixel(p.first, p.second))
    }

    @Test
    fun zoomableImageViewClicksOnTapOnly() {
        val view = ZoomableImageView(ctx)
        var clicks = 0
        view.setOnClickListener { clicks++ }
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_UP, 11f, 11f)
        touch(view, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(view, MotionEvent.ACTION_UP, 40f, 10f)
        // A 1-pixel move counts as a tap and a 30-pixel move does not, so exactly one click is
        // expected.
        assertEquals(1, clicks)
    }
}
