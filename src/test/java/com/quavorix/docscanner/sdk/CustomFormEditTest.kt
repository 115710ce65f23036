/*
 * Robolectric tests of the edit flow for a custom form, and of CustomizedFormDetector on its own.
 * form draws a page with four dark circle markers and the logo text "KEY", and scanner describes
 * it with a chosen ratio. A ratio that does not match the markers brings up the exit dialog, and
 * one that matches lets pages be saved upright at the form's width and DPI. The detector tests
 * give drawn markers straight to detectForm and completeQuad and compare the corners they return.
 */
package com.quavorix.docscanner.sdk

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.enums.FormLogoPosition
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver
import com.quavorix.docscanner.sdk.interfaces.ICustomFormScanner
import com.quavorix.docscanner.sdk.interfaces.IDocumentReadyListener
import com.quavorix.docscanner.sdk.interfaces.MaxMin
import com.quavorix.docscanner.sdk.libraries.CustomizedFormDetector
import com.quavorix.docscanner.sdk.libraries.PolygonView
import com.quavorix.docscanner.sdk.model.AlertDialogOptions
import com.quavorix.docscanner.sdk.model.CustomScanValidationOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import com.quavorix.docscanner.sdk.EditScreen.filterScreen
import com.quavorix.docscanner.sdk.EditScreen.polygonShown
import com.quavorix.docscanner.sdk.EditScreen.savePage
import com.quavorix.docscanner.sdk.EditScreen.share
import com.quavorix.docscanner.sdk.EditScreen.startEdit
import com.quavorix.docscanner.sdk.TestSdk.waitFor
import java.io.File

/** The edit flow for a custom form (Builder.enableCustomFormScanner). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomFormEditTest {
    private val app = RuntimeEnvironment.getApplication()
    private var ready: ArrayList<File>? = null
    /**
     * Only onDocumentReady is recorded; cancelling is ignored in these tests.
     */
    private val listener = object : IDocumentReadyListener {
        override fun onDocumentReady(files: ArrayList<File>?) { ready = files }
        override fun onUserCancelled() {}
    }

    @Before
    fun setUp() {
        TestSdk.setInitialized(true)
        FileReadyObserver.clean()
    }

    /** A landscape 4:3 form, marked by dark circles at (150,150)-(1350,1050), logo text "KEY" top left. */
    private fun form(name: String, upsideDown: Boolean): String {
        val bmp = Bitmap.createBitmap(1500, 1200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(235, 235, 235))
        // Rotating the canvas 180 degrees about the centre (750, 600) keeps the four circles where
        // they are but puts the logo text at the bottom right, upside down.
        if (upsideDown) canvas.rotate(180f, 750f, 600f)
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 100f; typeface = Typeface.DEFAULT_BOLD }
        for (x in listOf(150f, 1350f)) for (y in listOf(150f, 1050f)) canvas.drawCircle(x, y, 75f, ink)
        canvas.drawText("KEY", 240f, 350f, ink)
        val file = File(app.filesDir, name)
        // JPEG at quality 95 in the app's files dir; the returned path is what the edit flow
        // reads.
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.path
    }

    /**
     * The logo is the text "KEY" at LEFT_TOP with no drawable; saved pages are 600 px wide at 150
     * DPI, which logoTurnsPagesUprightAndSavesWithFormWidthAndDpi checks.
     */
    private fun scanner(ratio: Double, options: CustomScanValidationOption) = object : ICustomFormScanner {
        override val formWidthToHeightRatio = ratio
        override val formLogoPosition = FormLogoPosition.LEFT_TOP
        override val logoResourceDrawable = 0
        override val logoTextIfAny = "KEY"
        override val customScanValidationOptions = options
        override val defaultFilter = FilterType.NONE
        override val preferredWidth = 600
        override val preferredResolutionInDPI = 150
        override val preferredBrightnessRange = MaxMin(0, 0)
    }

    /**
     * Turns on the form ratio check; the mismatch dialog says "Wrong form" and its positive button
     * reads "Exit".
     */
    private fun verifyRatio() = CustomScanValidationOption().apply {
        verifyFormAspectRatio = true
        aspectRatioMismatchAlertDialogOptions = AlertDialogOptions().apply { alertMessage = "Wrong form"; positiveButtonText = "Exit" }
    }

    @Test
    fun circlesGiveCornersAndAnOffRatioCropShowsTheExitDialog() {
        // A ratio of 2.0 does not match markers spaced 1200 by 900, whose ratio is 1.33.
        val activity = startEdit(listOf(form("f.jpg", false)), File(app.filesDir, "r"), listener, scanner(2.0, verifyRatio()))
        waitFor("form detection") { polygonShown(activity) }
        // the page is turned to portrait and scaled by 320/1200, so the circles sit 40 px in from each corner
        val points = activity.findViewById<PolygonView>(R.id.polygonView).points
        // The points run top-left, top-right, bottom-left, bottom-right, each within 3 px; their
        // 240 by 320 spread is the 900 by 1200 spacing at the same scale.
        val expected = listOf(40f to 40f, 280f to 40f, 40f to 360f, 280f to 360f)
        for (i in 0..3) {
            assertEquals(expected[i].first, points[i]!!.x, 3f)
            assertEquals(expected[i].second, points[i]!!.y, 3f)
        }

        // Done on a crop with the wrong ratio opens the dialog instead of the filter screen; Exit
        // finishes the activity with no filter screen present.
        activity.findViewById<View>(R.id.fabDone).performClick()
        waitFor("exit dialog") { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(filterScreen(activity) == null && activity.isFinishing)
    }

    @Test
    fun logoTurnsPagesUprightAndSavesWithFormWidthAndDpi() {
        val dir = File(app.filesDir, "form")
        // A ratio of 4/3 matches the 1200 by 900 spacing, so both pages pass; the second is drawn
        // upside down.
        val activity = startEdit(listOf(form("a.jpg", false), form("b.jpg", true)), dir, listener, scanner(4 / 3.0, verifyRatio()))
        for (page in 0..1) savePage(activity, page == 1)
        waitFor("document") { ready != null }

        assertEquals(2, ready!!.size)
        for (file in ready!!) {
            val bmp = BitmapFactory.decodeFile(file.path)
            // 600 is preferredWidth, and 450 is 600 divided by 4/3.
            assertEquals(600, bmp.width)
            assertEquals(450, bmp.height)
            // logo text upright at the top left, nothing at the bottom right
            assertTrue(share(bmp, -1, 100, Rect(45, 60, 150, 105)) > 0.1)
            assertTrue(share(bmp, -1, 100, Rect(450, 345, 555, 390)) < 0.01)
            // These are bytes 6 to 17 of the JPEG: after the identifier come two version bytes,
            // then the density unit 1 (dots per inch) and the X and Y densities as big-endian 0,
            // 150, matching preferredResolutionInDPI; 150.toByte() is -106 as a signed byte.
            val head = file.readBytes().copyOfRange(6, 18).toList()
            assertEquals(listOf<Byte>(74, 70, 73, 70, 0), head.subList(0, 5)) // "JFIF\0"
            assertEquals(listOf<Byte>(1, 0, 150.toByte(), 0, 150.toByte()), head.subList(7, 12))
        }
    }

    /** Dark markers of radius 20 at [centres] on a light 720 x 900 page. */
    private fun marks(vararg centres: Pair<Int, Int>): Bitmap {
        val bmp = Bitmap.createBitmap(720, 900, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(235, 235, 235))
        val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        for ((x, y) in centres) canvas.drawCircle(x.toFloat(), y.toFloat(), 20f, ink)
        return bmp
    }

    /**
     * Corners 0 to 3 are looked up by index, and !! fails if one is missing; each axis may differ
     * by up to 4 px, and a failure names the corner.
     */
    private fun assertCorners(expected: List<Pair<Int, Int>>, corners: Map<Int, PointF>) = expected.forEachIndexed { i, (x, y) ->
        assertEquals("x of $i", x.toFloat(), corners[i]!!.x, 4f)
        assertEquals("y of $i", y.toFloat(), corners[i]!!.y, 4f)
    }

    @Test
    fun aSkewedFormKeepsItsFittingSideAndRebuildsTheOppositeCorner() {
        // the left edge over the top edge fits 1.414, so the bottom-right corner is rebuilt (50 px out)
        val left = CustomizedFormDetector.detectForm(marks(100 to 100, 500 to 100, 100 to 666, 300 to 700), 1.414)
        assertCorners(listOf(100 to 100, 500 to 100, 100 to 666, 550 to 666), left!!.first)
        // the right edge over the bottom edge fits, so the top-left corner is rebuilt
        val right = CustomizedFormDetector.detectForm(marks(350 to 200, 600 to 100, 600 to 766, 130 to 766), 1.414)
        assertCorners(listOf(80 to 100, 600 to 100, 130 to 766, 600 to 766), right!!.first)
        // a marker cut by the page's edge is sampled inside the page
        CustomizedFormDetector.detectForm(marks(6 to 450, 100 to 100, 500 to 100, 100 to 800, 500 to 800), 1.414)
    }

    @Test
    fun completeQuadBuildsTheCornerOppositeTheRightAngle() {
        // the right angle at the first point, then at the last
        val first = CustomizedFormDetector.completeQuad(mutableListOf(PointF(100f, 100f), PointF(100f, 666f), PointF(500f, 100f)))
        assertEquals(PointF(550f, 666f), first)
        // The same points with the right-angle vertex moved from first to last give the same
        // fourth point.
        val last = CustomizedFormDetector.completeQuad(mutableListOf(PointF(500f, 100f), PointF(100f, 666f), PointF(100f, 100f)))
        assertEquals(PointF(550f, 666f), last)
    }
}
