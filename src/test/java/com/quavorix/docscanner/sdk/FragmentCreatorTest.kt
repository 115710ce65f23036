/*
 * Robolectric tests of MobScannerFragmentCreator, which runs the crop and filter screens as
 * fragments inside a container of the host's own activity. Host supplies a FrameLayout with id
 * CONTAINER. The builder takes that activity and id, the input files, an output directory and a
 * callback that reports each page loaded, each page edited and the final document. One test walks
 * two pages through crop and save, detaching and reattaching the edit fragment on the way; the
 * other checks the order of the builder's refusals.
 */
package com.quavorix.docscanner.sdk

import com.quavorix.docscanner.sdk.TestSdk.waitFor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.quavorix.docscanner.sdk.interfaces.ICroppedImageReadyListener
import com.quavorix.docscanner.sdk.interfaces.IMobScannerSdkCallback
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import com.quavorix.docscanner.sdk.v1.MobScannerFragmentCreator
import java.io.File
import java.security.InvalidParameterException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FragmentCreatorTest {
    /**
     * Supplies the container view that the builder is pointed at through CONTAINER.
     */
    class Host : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this).apply { id = CONTAINER })
        }
    }

    companion object { const val CONTAINER = 4242 }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun initialized() = TestSdk.setInitialized(true)

    /**
     * A 600 by 800 dark page with a white rectangle from (110, 130) to (490, 670), saved as a JPEG
     * at quality 90 in cacheDir.
     */
    private fun page(name: String): String {
        val bmp = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.rgb(30, 30, 30)); drawRect(110f, 130f, 490f, 670f, Paint().apply { color = Color.WHITE }) }
        val file = File(app.cacheDir, name)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file.path
    }

    @Test
    fun editsTwoImagesInHostContainer() {
        val controller = Robolectric.buildActivity(Host::class.java).setup()
        val host = controller.get()
        val outDir = File(app.cacheDir, "out").path
        val loaded = mutableListOf<Int>()
        val edited = mutableListOf<Int>()
        var ready: ArrayList<File>? = null
        val callback = object : IMobScannerSdkCallback {
            override fun onDocumentReady(files: ArrayList<File>?) { ready = files }
            override fun showUILoader(show: Boolean) {}
            override fun onImageEdited(file: String, index: Int) { edited += index }
            override fun onError() {}
            override fun onImageLoadedForEdit(index: Int) { loaded += index }
        }
        // with(host, CONTAINER) places the SDK's fragments in Host's FrameLayout.
        val builder = MobScannerFragmentCreator.Builder().with(host, CONTAINER)
            .setInputFiles(arrayListOf(page("a.jpg"), page("b.jpg"))).setOutputDirectory(outDir).addCallback(callback)
        val creator = builder.build() as MobScannerFragmentCreator
        // Adds the crop fragment for page 0; its polygon view becomes visible once the page is
        // ready to crop.
        creator.createImageCropFragment()
        waitFor("page 0") { creator.imageEditFragment.polygonView.visibility == View.VISIBLE }
        // the host takes the edit screen's view away and brings it back
        host.supportFragmentManager.beginTransaction().detach(creator.imageEditFragment).commitNow()
        host.supportFragmentManager.beginTransaction().attach(creator.imageEditFragment).commitNow()
        val crops = mutableListOf<Bitmap>()
        for (i in 0..1) {
            waitFor("page $i") { creator.imageEditFragment.polygonView.visibility == View.VISIBLE }
            // cropImage hands the cropped bitmap to the listener and brings up the filter screen;
            // the wait below needs both.
            creator.cropImage(object : ICroppedImageReadyListener {
                override fun onCroppedImageReady(bitmap: Bitmap?) { if (bitmap != null) crops += bitmap }
            })
            waitFor("filter screen $i") { crops.size == i + 1 && host.supportFragmentManager.findFragmentByTag(ImageFilterFragment::class.java.name) != null }
            // The bitmap given to the listener must not be recycled by the SDK afterwards.
            assertFalse("the listener keeps its crop", crops[i].isRecycled)
            // idle() runs the filter fragment's pending main-looper work before save is pressed.
            shadowOf(Looper.getMainLooper()).idle()
            val filter = host.supportFragmentManager.findFragmentByTag(ImageFilterFragment::class.java.name)!!
            filter.requireView().findViewById<View>(R.id.imgSave).performClick()
            // onImageEdited fires once for each saved page, with that page's index.
            waitFor("save $i") { edited.size == i + 1 }
        }
        waitFor("document") { ready != null }
        // Both load and edit reports arrive in page order, 0 then 1.
        assertEquals(listOf(0, 1), loaded)
        assertEquals(listOf(0, 1), edited)
        assertEquals(2, ready!!.size)
        for (f in ready!!) {
            assertEquals(outDir, f.parent)
            // Each file is written straight into outDir, and byte 15 of each is compared with 96.
            assertEquals(96, f.readBytes()[15].toInt())
        }
        controller.destroy()
        // Destroying the host activity clears the builder's reference to it.
        assertNull(builder.activity)
    }

    @Test
    fun builderRefusesInOrder() {
        // The host is only constructed, not set up.
        val host = Robolectric.buildActivity(Host::class.java).get()
        // With no activity, build throws a NullPointerException with this exact message.
        val noActivity = assertThrows(NullPointerException::class.java) { MobScannerFragmentCreator.Builder().build() }
        assertEquals("Activity can not be NULL. set using Builder.with(activity)", noActivity.message)
        // Even with container id 0, the empty file list is the error reported.
        val noFiles = assertThrows(NullPointerException::class.java) { MobScannerFragmentCreator.Builder().with(host, 0).setInputFiles(arrayListOf()).build() }
        assertEquals("Input files can not be NULL or empty. set using Builder.setInputFiles(files)", noFiles.message)
        // With one file name and container id 0, build throws InvalidParameterException.
        assertThrows(InvalidParameterException::class.java) { MobScannerFragmentCreator.Builder().with(host, 0).setInputFiles(arrayListOf("a.jpg")).build() }
    }
}
