/*
 * Applies the flash mode picked in a popup's radio group to the activity's camera control, closes
 * the popup and stores the picked button id on the activity.
 */
package app.imageedit.actions

import android.widget.PopupWindow
import android.widget.RadioGroup
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.ui.activity.CameraControlActivity
import io.fotoapparat.parameter.Flash

class FlashModeListener(
        private val activity: CameraControlActivity,
        private val popup: PopupWindow
) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(radioGroup: RadioGroup, checkedId: Int) {
        val flashMode: Flash
        // Any id other than off, on or torch falls back to Flash.Auto.
        when (checkedId) {
            R.id.off -> flashMode = Flash.Off
            R.id.on -> flashMode = Flash.On
            R.id.torch -> flashMode = Flash.Torch
            else -> flashMode = Flash.Auto
        }

        activity.cameraControl?.updateFlashMode(flashMode)
        popup.dismiss()
        activity.flashCheckedRadioBtn = checkedId
    }
}
