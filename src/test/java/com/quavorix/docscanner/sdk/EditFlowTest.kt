/*
 * Robolectric tests of the document edit flow started by MobScannerActivityCreator, plus the
 * EditScreen helpers that CustomFormEditTest uses too. EditScreen launches ImageEditActivity from
 * the intent a host started, waits for the crop polygon, presses done and saves on the
 * ImageFilterFragment, page after page. share measures how much of a bitmap falls in a grey band.
 * Inputs are a dark ground with a light page and a mid-grey band, so a good crop leaves little
 * dark and a black-and-white filter leaves little grey. The tests also cover recreation
 * mid-document, a quick change of filter, a direct warp, cancelling and the builder's checks.
 */
package com.quavorix.docscanner.sdk

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.exception.SdkNotInitializedException
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.ICustomFormScanner
import com.quavorix.docscanner.sdk.interfaces.IDocumentReadyListener
import com.quavorix.docscanner.sdk.libraries.OpenCvHelper
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity
import com.quavorix.docscanner.sdk.ui.adapter.ImagePreviewAdapter
import com.quavorix.docscanner.sdk.v1.MobScannerActivityCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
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
import com.quavorix.docscanner.sdk.EditScreen.editController
import com.quavorix.docscanner.sdk.EditScreen.filterScreen
import com.quavorix.docscanner.sdk.EditScreen.polygonShown
import com.quavorix.docscanner.sdk.EditScreen.savePage
import com.quavorix.docscanner.sdk.EditScreen.share
import com.quavorix.docscanner.sdk.EditScreen.startEdit
import com.quavorix.docscanner.sdk.TestSdk.waitFor
import java.io.File

/** Drives the SDK's edit screens as a host app and a user would (shared with CustomFormEditTest). */
object EditScreen {
    /** Starts the edit flow as a host app would and returns the started ImageEditActivity. */
    fun startEdit(files: List<String>, dir: File, listener: IDocumentReadyListener, form: ICustomFormScanner? = null): ImageEditActivity =
        editController(files, dir, listener, form).get()

    fun editController(files: List<String>, dir: File, listener: IDocumentReadyListener, form: ICustomFormScanner? = null): ActivityController<ImageEditActivity> {
        // A set-up AppCompatActivity hosts the builder; the intent it starts is read from its
        // shadow.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val builder = MobScannerActivityCreator.Builder().with(host).setInputFiles(ArrayList(files)).setOutputDirectory(dir.path)
        if (form != null) builder.enableCustomFormScanner(form)
        // The listener and the host go to the builder before build and create; create starts the
        // edit activity, which the next line takes from the shadow and sets up.
        builder.observeForFinalDocument(host, listener).build().create()
        return Robolectric.buildActivity(ImageEditActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    /**
     * Null-safe, giving false while the polygon view is absent or not visible.
     */
    fun polygonShown(activity: ImageEditActivity) =
        activity.findViewById<View>(R.id.polygonView)?.visibility == View.VISIBLE

    /**
     * The fragment is looked up with its class name as the tag; the result is null while the
     * filter screen is not shown.
     */
    fun filterScreen(activity: ImageEditActivity) =
        activity.supportFragmentManager.findFragmentByTag(ImageFilterFragment::class.java.name) as ImageFilterFragment?

    /** Done on the detected page, then save on the filter screen; before the last page, waits for the next. */
    fun savePage(activity: ImageEditActivity, last: Boolean) {
        // Each wait ensures the state the next click needs: the polygon shown, then the filter
        // fragment's view created, then save.
        waitFor("edge detection") { polygonShown(activity) }
        activity.findViewById<View>(R.id.fabDone).performClick()
        waitFor("filter screen") { filterScreen(activity)?.view != null }
        filterScreen(activity)!!.requireView().findViewById<View>(R.id.imgSave).performClick()
        // Between pages, the filter fragment going away marks the start of the next page; after
        // the last page, callers wait on their own listener.
        if (!last) waitFor("next page") { filterScreen(activity) == null }
    }

    /** Fraction of pixels in [area] whose grey value lies strictly between lo and hi. */
    fun share(bmp: Bitmap, lo: Int, hi: Int, area: Rect = Rect(0, 0, bmp.width, bmp.height)): Double {
        // The grey value is read from the green channel alone; lo is excluded by starting at lo +
        // 1 and hi by until, so share(bmp, -1, 100) counts green from 0 to 99.
        val px = IntArray(area.width() * area.height())
        bmp.getPixels(px, 0, area.width(), area.left, area.top, area.width(), area.height())
        return px.count { Color.green(it) in (lo + 1) until hi } / px.size.toDouble()
    }
}

/** The document edit flow started by MobScannerActivityCreator. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private var ready: ArrayList<File>? = null
    private var cancelled = false
    private val listener = object : IDocumentReadyListener {
        override fun onDocumentReady(files: ArrayList<File>?) { ready = files }
        override fun onUserCancelled() { cancelled = true }
    }

    @Before
    fun setUp() {
        TestSdk.setInitialized(true)
        FileReadyObserver.clean()
    }

    /** A w x h dark ground with a light page (with a mid-grey band) at [page]; saved as JPEG. */
    private fun input(name: String, w: Int, h: Int, page: Rect): String {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.rgb(30, 30, 30))
        canvas.drawRect(page, Paint().apply { color = Color.rgb(235, 235, 235) })
        // The band spans the middle three fifths of the page's width and 30 px either side of its
        // centre line: for Rect(100, 150, 500, 650) it covers x 180 to 420 and y 370 to 430.
        val band = Rect(page.left + page.width() / 5, page.centerY() - 30, page.right - page.width() / 5, page.centerY() + 30)
        canvas.drawRect(band, Paint().apply { color = Color.rgb(128, 128, 128) })
        val file = File(app.filesDir, name)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return file.path
    }

    @Test
    fun twoPagesAreCroppedFilteredAndDelivered() {
        val dir = File(app.filesDir, "doc")
        val files = listOf(
            input("p1.jpg", 600, 800, Rect(100, 150, 500, 650)),
            input("p2.jpg", 800, 600, Rect(150, 100, 650, 500)) // landscape: turned to portrait
        )
        val activity = startEdit(files, dir, listener)

        // Page 0 keeps the default filter; page 1 is switched to BW1 before saving.
        for (page in 0..1) {
            waitFor("edge detection") { polygonShown(activity) }
            activity.findViewById<View>(R.id.fabDone).performClick()
            waitFor("filter screen") { filterScreen(activity)?.view != null }
            val filters = filterScreen(activity)!!
            if (page == 1) {
                val list = filters.requireView().findViewById<RecyclerView>(R.id.colorPalletPreview)
                // The BW1 entry is found in the adapter's preview list, scrolled into view so its
                // holder exists, and clicked only once its loading view is gone.
                val index = (list.adapter as ImagePreviewAdapter).previewList.indexOfFirst { it.filterType == FilterType.BW1 }
                list.scrollToPosition(index)
                waitFor("BW1 preview") {
                    list.findViewHolderForAdapterPosition(index)?.itemView?.findViewById<View>(R.id.loading)?.visibility == View.GONE
                }
                list.findViewHolderForAdapterPosition(index)!!.itemView.findViewById<View>(R.id.previewImg).performClick()
                assertEquals(FilterType.BW1, filters.previewAdapter!!.selectedPreviewFilter)
            }
            filters.requireView().findViewById<View>(R.id.imgSave).performClick()
            // Only after page 0 does the test wait for the filter screen to leave; after page 1 it
            // waits for the document instead.
            if (page == 0) waitFor("next page") { filterScreen(activity) == null }
        }
        waitFor("document") { ready != null }

        assertEquals(2, ready!!.size)
        val pages = ready!!.map { BitmapFactory.decodeFile(it.path) }
        // Each file must lie directly in the output directory, compared by canonical path, and end
        // with .jpg.
        ready!!.forEach { assertEquals(dir.canonicalPath, it.parentFile!!.canonicalPath); assertTrue(it.name.endsWith(".jpg")) }
        for (bmp in pages) {
            // 400 by 500 pages give 0.8, with 0.05 allowed either way.
            assertEquals(0.8, bmp.width / bmp.height.toDouble(), 0.05)
            // Under 5% of pixels may have green below 100, so little of the grey-30 ground
            // survives the crop.
            assertTrue("dark ground left in the crop", share(bmp, -1, 100) < 0.05)
        }
        // The band's grey of 128 lies in 81 to 179, and over 3% of the first page must fall in
        // that range with the default filter.
        assertTrue("mid grey kept by the default filter", share(pages[0], 80, 180) > 0.03)
        // After BW1, under 1% of pixels may lie in 61 to 194.
        assertTrue("B&W1 leaves only black and white", share(pages[1], 60, 195) < 0.01)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecreatedEditScreenGoesOnFromItsPage() {
        val page = Rect(100, 150, 500, 650)
        val controller = editController(listOf(input("r1.jpg", 600, 800, page), input("r2.jpg", 600, 800, page)), File(app.filesDir, "r"), listener)
        // The first page is saved on the original activity; the recreated one must show the second
        // page and still deliver both files.
        savePage(controller.get(), false)
        // the device is turned while the second page is shown
        savePage(controller.recreate().get(), true)
        waitFor("document") { ready != null }
        assertEquals(2, ready!!.size)
    }

    @Test
    fun theLastChosenFilterIsTheOneShown() {
        val activity = startEdit(listOf(input("f.jpg", 600, 800, Rect(100, 150, 500, 650))), File(app.filesDir, "f"), listener)
        waitFor("edge detection") { polygonShown(activity) }
        activity.findViewById<View>(R.id.fabDone).performClick()
        waitFor("default filter") { filterScreen(activity)?.view?.findViewById<View>(R.id.progressBar)?.visibility == View.GONE }
        val filters = filterScreen(activity)!!
        // a slow filter, then at once one that takes no time
        filters.onPreviewTemplateClicked(FilterType.BW1, 4)
        filters.onPreviewTemplateClicked(FilterType.NONE, 0)
        // Real time passes for both filter runs, then the main looper is idled so anything they
        // delivered in that time is applied.
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = filters.requireView().findViewById<ImageView>(R.id.imageView).drawable as BitmapDrawable
        // The shown image must still hold the mid-grey band, so the BW1 result, chosen first, did
        // not replace the later NONE choice.
        assertTrue("mid grey kept without a filter", share(shown.bitmap, 80, 180) > 0.03)
    }

    @Test
    fun aTurnedPageIsWarpedAndAnImportedOneCanBeDrawnOn() {
        // A blank 400 by 400 bitmap, because only the output size is checked.
        val bmp = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        // a diamond: one corner above the centre, one below and two level with it
        val page = OpenCvHelper.getScannedBitmap(bmp, 200f, 50f, 350f, 200f, 200f, 350f, 50f, 200f)
        assertEquals(212, page.width)
        assertEquals(212, page.height)
        // convertToMutable must return a bitmap that can be drawn on.
        assertTrue(Utils.convertToMutable(bmp, app).isMutable)
    }

    @Test
    fun backAndYesCancels() {
        val activity = startEdit(listOf(input("p.jpg", 600, 800, Rect(100, 150, 500, 650))), File(app.filesDir, "c"), listener)
        waitFor("edge detection") { polygonShown(activity) }
        // goBack asks in an AlertDialog; yes makes the listener's onUserCancelled run and finishes
        // with no document delivered.
        activity.findViewById<View>(R.id.goBack).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(cancelled)
        assertTrue(ready == null && activity.isFinishing)
    }

    @Test
    fun builderRefusesWithoutContextThenWithoutFiles() {
        val files = arrayListOf("x.jpg")
        // Without with() the creator fails on the missing context; only the message's prefix is
        // checked.
        val noContext = runCatching { MobScannerActivityCreator.Builder().setInputFiles(files).build().create() }
        assertTrue(noContext.exceptionOrNull()!!.message!!.startsWith("Application context"))
        // With a context but an empty file list, it fails on the files.
        val noFiles = runCatching { MobScannerActivityCreator.Builder().with(app).setInputFiles(ArrayList()).build().create() }
        assertTrue(noFiles.exceptionOrNull()!!.message!!.startsWith("Input files"))
        // Once the SDK is marked uninitialised, a call with neither context nor files throws
        // SdkNotInitializedException, so that check comes before the other two; setUp marks it
        // initialised again for the next test.
        TestSdk.setInitialized(false)
        val notInit = runCatching { MobScannerActivityCreator.Builder().build().create() }
        assertTrue(notInit.exceptionOrNull() is SdkNotInitializedException)
    }
}
