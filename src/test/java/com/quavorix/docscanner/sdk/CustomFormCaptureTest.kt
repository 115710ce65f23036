/*
 * Robolectric tests for the camera screen in custom-form mode, which is enabled by passing Form to
 * CameraConfig.enableCustomFormScanner. A guide rectangle with Form's 1.5 ratio is sized from the
 * focus view once a frame arrives, or from the display height after two seconds without one. A
 * capture is cropped to that rectangle, with black everywhere outside it.
 */
package com.quavorix.docscanner.sdk

import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.quavorix.docscanner.sdk.CameraScreen.assertColor
import com.quavorix.docscanner.sdk.CameraScreen.cameraController
import com.quavorix.docscanner.sdk.CameraScreen.capture
import com.quavorix.docscanner.sdk.CameraScreen.files
import com.quavorix.docscanner.sdk.CameraScreen.openCamera
import com.quavorix.docscanner.sdk.CameraScreen.picture
import com.quavorix.docscanner.sdk.TestSdk.waitFor
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.enums.FormLogoPosition
import com.quavorix.docscanner.sdk.interfaces.ICustomFormScanner
import com.quavorix.docscanner.sdk.interfaces.MaxMin
import com.quavorix.docscanner.sdk.model.CustomScanValidationOption
import com.quavorix.docscanner.sdk.ui.fragments.CustomFormCaptureFragment
import io.fotoapparat.hardware.Device
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The tests assert only on the 1.5 ratio; no logo, no validation options and no filter are set.
 */
object Form : ICustomFormScanner {
    override val formWidthToHeightRatio = 1.5
    override val formLogoPosition = FormLogoPosition.NONE
    override val logoResourceDrawable = 0
    override val logoTextIfAny = ""
    override val customScanValidationOptions: CustomScanValidationOption? = null
    override val defaultFilter = FilterType.NONE
    override val preferredWidth = 1000
    override val preferredBrightnessRange = MaxMin(200, 50)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CustomFormCaptureTest {

    private val formConfig = CameraConfig().apply { enableCustomFormScanner(Form) }

    @Before
    fun setUp() = TestSdk.setInitialized(true)

    @Test
    fun formCaptureIsCroppedToTheRectangleOnBlack() {
        // the app goes to the background and back before the first frame
        val camera = cameraController(formConfig).pause().stop().restart().start().resume()
        val cam = camera.get()
        assertTrue(cam.supportFragmentManager.fragments.single() is CustomFormCaptureFragment)
        // The gallery button is hidden in form mode.
        assertEquals(View.GONE, cam.findViewById<View>(R.id.gallery).visibility)
        val rect = cam.findViewById<View>(R.id.rectangle)
        val focus = cam.findViewById<View>(R.id.focusView)
        // One frame of 64 bytes goes to the camera; the wait then holds until the rectangle is
        // visible and has a width.
        Device.selectedCamera.pushFrame(ByteArray(64))
        waitFor("rectangle") { rect.visibility == View.VISIBLE && rect.width > 0 }
        // The rectangle is 20 px shorter than the focus view, and its width is that height over
        // 1.5, truncated: a focus height of 800 gives 780 by 520.
        assertEquals(focus.height - 20, rect.height)
        assertEquals(((focus.height - 20) / 1.5).toInt(), rect.width)

        // The picture is as wide as the focus view is high and as high as it is wide, yet the
        // saved page has the focus view's own size, so the capture is turned to match.
        capture(cam, picture(focus.height, focus.width, Color.RED)) { cam.isFinishing }
        val page = BitmapFactory.decodeFile(files(cam).single())
        assertEquals(focus.width, page.width)
        assertEquals(focus.height, page.height)
        // Points 5 px inside the rectangle must be red, and points 5 px outside it on the left,
        // right and top must be black.
        val cy = rect.top + rect.height / 2
        assertColor(Color.RED, page.getPixel(rect.left + 5, cy))
        assertColor(Color.RED, page.getPixel(rect.right - 5, rect.top + 5))
        assertColor(Color.BLACK, page.getPixel(rect.left - 5, cy))
        assertColor(Color.BLACK, page.getPixel(rect.right + 5, cy))
        assertColor(Color.BLACK, page.getPixel(rect.left + 5, rect.top - 5))
    }

    @Test
    fun aRecreatedFormCameraKeepsTheFormRatio() {
        // recreate() rebuilds the activity and its fragment; the ratio must come through exactly,
        // hence the zero delta.
        val cam = cameraController(formConfig).recreate().get()
        assertEquals(1.5, (cam.supportFragmentManager.fragments.first() as CustomFormCaptureFragment).aspectRatio, 0.0)
    }

    @Test
    fun rectangleFallsBackAfterTwoSecondsAndMessageHidesAfterFive() {
        val cam = openCamera(formConfig)
        val rect = cam.findViewById<View>(R.id.rectangle)
        val msg = cam.findViewById<View>(R.id.msg)
        // With no frame pushed, 2 s of main looper time brings up the fallback rectangle and the
        // message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(View.VISIBLE, rect.visibility)
        // The fallback height is 65% of the display height and the width is that over 1.5, both
        // truncated: a display 800 px high gives 520 by 346.
        val height = cam.resources.displayMetrics.heightPixels * 0.65
        assertEquals(height.toInt(), rect.layoutParams.height)
        assertEquals((height / 1.5).toInt(), rect.layoutParams.width)
        assertEquals(View.VISIBLE, msg.visibility)
        // Three more seconds, five in all, hide the message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(View.GONE, msg.visibility)
    }
}
