/*
 * Robolectric tests that drive the SDK's camera screen the way a host app would, then check what
 * it returns. CameraScreen launches CameraControlActivity through InputImagePicker.fromCamera,
 * gives Device.selectedCamera a solid-colour bitmap and presses the capture button. It then reads
 * the page paths from the "files" list of the result intent. Device.selectedCamera is one global
 * object shared by every test, so setUp puts its flash back to Off before each one. The tests
 * cover several pages, a single page, cancelling with back, the flash popup and the capture
 * preview round.
 */
package com.quavorix.docscanner.sdk

import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.quavorix.docscanner.sdk.CameraScreen.assertColor
import com.quavorix.docscanner.sdk.CameraScreen.cameraController
import com.quavorix.docscanner.sdk.CameraScreen.capture
import com.quavorix.docscanner.sdk.CameraScreen.files
import com.quavorix.docscanner.sdk.CameraScreen.openCamera
import com.quavorix.docscanner.sdk.CameraScreen.picture
import com.quavorix.docscanner.sdk.TestSdk.waitFor
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity
import com.quavorix.docscanner.sdk.ui.activity.CapturePreviewActivity
import com.quavorix.docscanner.sdk.ui.fragments.DocumentCaptureFragment
import com.quavorix.docscanner.sdk.v1.InputImagePicker
import io.fotoapparat.hardware.Device
import io.fotoapparat.parameter.Flash
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Drives the camera screen as a host app would. */
object CameraScreen {
    /**
     * Returns the activity after create, start and resume; use cameraController when the test must
     * drive the lifecycle itself.
     */
    fun openCamera(config: CameraConfig): CameraControlActivity = cameraController(config).get()

    fun cameraController(config: CameraConfig): ActivityController<CameraControlActivity> {
        // The bare Activity is only the launcher: the camera intent it starts is read back from
        // its shadow, not run.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        InputImagePicker.fromCamera(host, 7, config)
        val intent = shadowOf(host).nextStartedActivityForResult
        // The request code 7 given to fromCamera must come back unchanged on the started intent.
        assertEquals(7, intent.requestCode)
        // The camera activity is built from exactly the intent the SDK started, so it gets
        // whatever extras fromCamera packed from the config; setup() runs create, start and
        // resume.
        return Robolectric.buildActivity(CameraControlActivity::class.java, intent.intent).setup()
    }

    /**
     * w is the bitmap's width and h its height; eraseColor fills every pixel, so any sample point
     * has the given colour.
     */
    fun picture(w: Int, h: Int, color: Int): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * The bitmap set as picture is what the next capture hands back, as the colour checks in the
     * tests show; done is the condition waitFor polls under the "capture" label.
     */
    fun capture(cam: CameraControlActivity, pic: Bitmap, done: () -> Boolean) {
        Device.selectedCamera.picture = pic
        // checkedPerformClick throws when the view is not shown or not enabled, so a disabled
        // capture button fails the test at this line.
        shadowOf(cam.findViewById<ImageView>(R.id.capture)).checkedPerformClick()
        waitFor("capture", done)
    }

    /**
     * Page paths in capture order; !! throws when the result intent carries no "files" list.
     */
    fun files(cam: Activity): ArrayList<String> = shadowOf(cam).resultIntent.getStringArrayListExtra("files")!!

    /**
     * Red, green and blue may each differ by at most 23, and a failure prints the actual colour in
     * hex; for expected FF0000, an actual F00A05 passes with differences of 15, 10 and 5.
     */
    fun assertColor(expected: Int, actual: Int) =
        assertTrue("${Integer.toHexString(actual)}", listOf(Color::red, Color::green, Color::blue)
            .all { Math.abs(it(expected) - it(actual)) < 24 })
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraCaptureTest {

    /**
     * The flash is forced Off so that flashPopupChangesCameraFlashAndIcon can show that opening
     * the camera sets it to Auto.
     */
    @Before
    fun setUp() {
        TestSdk.setInitialized(true)
        Device.selectedCamera.flash = Flash.Off
    }

    @Test
    fun documentModeKeepsPagesUntilNext() {
        val cam = openCamera(CameraConfig())
        // captureCount shows how many pages are held; each capture waits for it to read the new
        // count.
        val count = cam.findViewById<TextView>(R.id.captureCount)
        capture(cam, picture(40, 30, Color.RED)) { count.text == "1" }
        capture(cam, picture(40, 30, Color.BLUE)) { count.text == "2" }
        // Two captures leave the screen open; only nxtImg ends it, with RESULT_OK.
        assertFalse(cam.isFinishing)
        cam.findViewById<ImageView>(R.id.nxtImg).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(cam).resultCode)
        val pages = files(cam)
        assertEquals(2, pages.size)
        // The picture is 40 wide and 30 high, but each saved page is 30 by 40, so width and height
        // are swapped on save; (15, 20) is the centre of the saved page. Names start with
        // page_<index>_ in capture order, red first.
        listOf(Color.RED, Color.BLUE).forEachIndexed { i, color ->
            assertTrue(File(pages[i]).name.startsWith("page_${i}_"))
            val bmp = BitmapFactory.decodeFile(pages[i])
            assertEquals(30, bmp.width)
            assertEquals(40, bmp.height)
            assertColor(color, bmp.getPixel(15, 20))
        }
    }

    @Test
    fun backCancelsBeforeCaptureAndAsksAfterIt() {
        // With nothing captured, back finishes at once with RESULT_CANCELED and shows no dialog.
        val first = openCamera(CameraConfig())
        first.onBackPressed()
        assertTrue(first.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).resultCode)

        val cam = openCamera(CameraConfig())
        val temp = Utils.getTempFolder(cam)
        // The capture button is enabled again once the shot has been handled, and that is the wait
        // condition.
        capture(cam, picture(40, 30, Color.RED)) { cam.findViewById<ImageView>(R.id.capture).isEnabled }
        // With a page held, back keeps the screen open and shows an AlertDialog whose positive
        // button confirms leaving.
        cam.onBackPressed()
        assertFalse(cam.isFinishing)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("finish") { cam.isFinishing }
        // Once the screen has finished, the folder from Utils.getTempFolder must no longer exist.
        assertFalse(temp.exists())
    }

    @Test
    fun singleModeReturnsThePageAtOnce() {
        // In single image mode DocumentCaptureFragment is the only fragment, and one capture
        // finishes the screen by itself, without nxtImg, with a one-entry file list.
        val cam = openCamera(CameraConfig().apply { setSingleImageMode(true) })
        assertTrue(cam.supportFragmentManager.fragments.single() is DocumentCaptureFragment)
        capture(cam, picture(40, 30, Color.GREEN)) { cam.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(cam).resultCode)
        val bmp = BitmapFactory.decodeFile(files(cam).single())
        assertColor(Color.GREEN, bmp.getPixel(0, 0))
    }

    @Test
    fun flashPopupChangesCameraFlashAndIcon() {
        val cam = openCamera(CameraConfig())
        // Opening the camera sets the flash to Auto, although setUp left it Off.
        assertEquals(Flash.Auto, Device.selectedCamera.flash)
        cam.findViewById<ImageView>(R.id.flash).performClick()
        val app = RuntimeEnvironment.getApplication() as Application
        val popup = shadowOf(app).latestPopupWindow
        // Checking torch in the popup's radio group applies Flash.Torch to the camera, closes the
        // popup and switches the button icon to ic_flashlight.
        popup.contentView.findViewById<RadioGroup>(R.id.flasGrp).check(R.id.torch)
        assertEquals(Flash.Torch, Device.selectedCamera.flash)
        assertFalse(popup.isShowing)
        val icon = cam.findViewById<ImageView>(R.id.flash).drawable
        assertEquals(R.drawable.ic_flashlight, shadowOf(icon).createdFromResId)
        // with zoom off the camera still takes the configured flash mode
        Device.selectedCamera.flash = Flash.Off
        openCamera(CameraConfig().apply { setEnableZoom(false) })
        assertEquals(Flash.Auto, Device.selectedCamera.flash)
    }

    @Test
    fun capturePreviewRetryThenOkGivesOnePage() {
        // With the capture preview on, a capture starts an activity for result, here
        // CapturePreviewActivity, instead of adding the page at once.
        val camera = cameraController(CameraConfig().apply { setShowCapturePreview(true) })
        val cam = camera.get()
        // The preview covers the camera screen, which stops and starts again as on a device.
        fun captureAndPress(button: Int): String {
            capture(cam, picture(40, 30, Color.RED)) { shadowOf(cam).peekNextStartedActivityForResult() != null }
            val request = shadowOf(cam).nextStartedActivityForResult.intent
            camera.pause().stop()
            val preview = Robolectric.buildActivity(CapturePreviewActivity::class.java, request).setup().get()
            preview.findViewById<Button>(button).performClick()
            camera.restart()
            shadowOf(cam).receiveResult(request, shadowOf(preview).resultCode, shadowOf(preview).resultIntent)
            camera.resume()
            return request.getStringExtra("output")!!
        }
        // Retry deletes the file at the request's output path.
        assertFalse(File(captureAndPress(R.id.retry)).exists())
        val kept = captureAndPress(R.id.ok)
        // Only the page confirmed with ok is returned, and its file is kept; the retried page is
        // not in the list.
        cam.findViewById<ImageView>(R.id.nxtImg).performClick()
        assertEquals(listOf(kept), files(cam))
        assertTrue(File(kept).exists())
    }
}
