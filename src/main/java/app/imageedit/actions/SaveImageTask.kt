/*
 * Saves the edited bitmap into a document directory and opens the filter screen. The directory
 * name comes from the launching intent, or is built from the new-document string and the current
 * time. The saved path, the directory and several intent extras become the arguments of a new
 * ImageFilterFragment. That fragment is added to the back stack, and then the activity's stage
 * becomes FILTER.
 */
package app.imageedit.actions

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.ImageFilterFragment
import com.quavorix.docscanner.sdk.ui.activity.ImageEditActivity
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

class SaveImageTask(
    val activity: ImageEditActivity,
    val bitmap: Bitmap
) {

    lateinit var scope: CoroutineScope

    fun execute() {
        var dirName = activity.intent.getStringExtra("dir_name")
        if (dirName == null) {
            val sim = SimpleDateFormat("dd-MMM-yyyy-HH-mm", Locale.US)
            // The pattern joins day, abbreviated month, year, hour and minute with dashes.
            // Locale.US keeps the month abbreviation in English.
            dirName = activity.getString(R.string.new_doc) + "-" + sim.format(System.currentTimeMillis())
        }
        val imagePath = Utils.saveImage(bitmap, activity.applicationContext, dirName)
        // The bitmap is recycled once it is saved, so it must not be used after execute().
        bitmap.recycle()

        val bundle = Bundle()
        bundle.putString("image_file", imagePath)
        bundle.putString("dir_name", dirName)
        bundle.putSerializable(
            FilterType::class.java.simpleName,
            activity.intent.getSerializableExtra(FilterType::class.java.simpleName)
        )
        // A missing width extra is passed on as -1.
        bundle.putInt(
            "formprefwidth",
            activity.intent.getIntExtra("formprefwidth", -1)
        )
        bundle.putParcelable(
            "FormPreferredBrightnessRange",
            activity.intent.getParcelableExtra("FormPreferredBrightnessRange")
        )

        Utils.getWidowHeightWidth(bundle, activity)

        val imageFilterFragment = ImageFilterFragment.newInstance()
        imageFilterFragment.arguments = bundle
        activity.setControlsVisibility(View.GONE)
        activity.supportFragmentManager.beginTransaction()
            .add(
                R.id.fragment_container,
                imageFilterFragment, ImageFilterFragment::class.java.name
            )
            .addToBackStack(null)
            .commit()
        activity.currentStage = ImageEditActivity.EditStage.FILTER
    }
}
