/*
 * Exercises the camera screen's gallery button under Robolectric. With storage permissions
 * granted, a click must start the image picker for a result with a fixed set of options. A
 * cancelled result must leave the screen open, while an OK result must close it and hand back the
 * picked paths. Without the permissions, nothing may start. InputImagePicker.getImages is also
 * checked on its own, for both result formats and for null.
 */
package com.quavorix.docscanner.sdk

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.widget.ImageView
import com.esafirm.imagepicker.features.ImagePickerActivity
import com.esafirm.imagepicker.model.Image
import com.quavorix.docscanner.sdk.CameraScreen.files
import com.quavorix.docscanner.sdk.CameraScreen.openCamera
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.v1.InputImagePicker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryPickTest {

    private val paths = arrayListOf("/sdcard/DCIM/a.jpg", "/sdcard/Pictures/b.jpg")
    /**
     * Built the way the picker returns its result: a parcelable list of Image under
     * selectedImages, one per path, in the same order as paths, so that the later list equality
     * checks hold.
     */
    private val picked = Intent().putParcelableArrayListExtra("selectedImages", ArrayList(paths.map { Image(it) }))

    /**
     * The SDK is marked initialised before each test, so entry points that refuse before init can
     * be reached.
     */
    @Before
    fun setUp() = TestSdk.setInitialized(true)

    @Test
    fun galleryButtonReturnsThePickedPathsToTheCaller() {
        // The grant has to come before the click; the second test shows that, without it, the
        // click starts no activity.
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val cam = openCamera(CameraConfig())
        cam.findViewById<ImageView>(R.id.gallery).performClick()
        val started = shadowOf(cam).nextStartedActivityForResult
        assertEquals(InputImagePicker.IMAGE_PICKER_GALLERY, started.requestCode)
        val picker = started.intent
        assertEquals(ImagePickerActivity::class.java.name, picker.component!!.className)
        assertEquals("Select Image", picker.getStringExtra("folderTitle"))
        assertFalse(picker.getBooleanExtra("showCamera", true))
        assertTrue(picker.getBooleanExtra("folderMode", false))
        // Multiple choice is expected, so the single flag must not be set.
        assertFalse(picker.hasExtra("single"))

        // A cancelled result with no data must not finish the screen; only the OK result carrying
        // picked images finishes it, with RESULT_OK and the paths in order.
        shadowOf(cam).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertFalse(cam.isFinishing)
        shadowOf(cam).receiveResult(picker, Activity.RESULT_OK, picked)
        assertTrue(cam.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cam).resultCode)
        assertEquals(paths, files(cam))
    }

    @Test
    fun withoutStoragePermissionsNothingStarts() {
        val cam = openCamera(CameraConfig())
        cam.findViewById<ImageView>(R.id.gallery).performClick()
        assertNull(shadowOf(cam).nextStartedActivityForResult)
    }

    @Test
    fun getImagesReadsPickedImagesThenFiles() {
        assertEquals(paths, InputImagePicker.getImages(picked))
        // When selectedImages is absent, getImages falls back to a plain string list under files.
        assertEquals(paths, InputImagePicker.getImages(Intent().putStringArrayListExtra("files", paths)))
        assertNull(InputImagePicker.getImages(null))
    }
}
