/*
 * Drives the example host end to end under Robolectric, using native graphics so that real bitmaps
 * are decoded and drawn. Inputs come from system properties. The edit screen is built from the
 * intent the host started. Each page is then walked through crop, filter and save, and the run
 * ends when the host reports the document.
 */
package example

import com.quavorix.docscanner.sdk.TestSdk.waitFor
import android.content.Intent
import android.os.Looper
import android.view.View
import com.quavorix.docscanner.sdk.MobScannerSDK
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.TestSdk
import com.quavorix.docscanner.sdk.ui.ImageEditFragment
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Runs ExampleHostActivity on -Dimages=a.jpg,b.jpg -Dout=dir [-DapiKey= -Duuid=], pressing Done and save on each page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {
    @Test
    fun run() {
        // The images property is required; if it is missing, the null assertion fails here. A
        // value without commas gives a one-element list.
        val images = ArrayList(System.getProperty("images")!!.split(","))
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleHostActivity::class.java)
            .putStringArrayListExtra("images", images).putExtra("out", System.getProperty("out"))
            .putExtra("apiKey", System.getProperty("apiKey")).putExtra("uuid", System.getProperty("uuid"))
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java, intent).setup().get()
        try {
            // Init runs in onCreate during setup(). If it failed or did not complete
            // synchronously, the harness flag lets the scan run anyway.
            if (!MobScannerSDK.isInitialized) {
                TestSdk.setInitialized(true) // test harness, as the tests begin
                host.scan()
            }
            // Robolectric records started activities without launching them, so the edit screen is
            // built by hand from the intent the host started.
            val edit = Robolectric.buildActivity(ImageEditActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
            val fm = edit.supportFragmentManager
            // Looked up afresh on each call, since the filter fragment appears and disappears once
            // per page; null means it has been removed.
            val filter = { fm.findFragmentByTag(ImageFilterFragment::class.java.name) }
            repeat(images.size) {
                val page = fm.findFragmentByTag(ImageEditFragment::class.java.name) as ImageEditFragment
                // The crop polygon becoming visible is taken as the sign that the page has loaded
                // and Done can be pressed.
                waitFor("page ${it + 1}") { page.polygonView.visibility == View.VISIBLE }
                edit.findViewById<View>(R.id.fabDone).performClick()
                waitFor("filter screen ${it + 1}") { filter()?.isResumed == true }
                filter()!!.requireView().findViewById<View>(R.id.imgSave).performClick()
                waitFor("save ${it + 1}") { filter() == null }
            }
            waitFor("onDocumentReady") { host.finished }
        } catch (e: Throwable) {
            // Adds the latest toast text, if there is one, to the printed error before rethrowing,
            // so failures reported by the SDK only through a toast still show up.
            println("error: ${e.message}" + (ShadowToast.getTextOfLatestToast()?.let { " (SDK says: $it)" } ?: ""))
            throw e
        }
    }
}
