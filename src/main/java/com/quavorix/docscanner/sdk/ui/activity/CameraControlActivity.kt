/*
 * Runs a camera capture screen. It reads the scan mode, aspect ratio and an optional CameraConfig
 * from the launching intent, saves the configured flash mode as a preference string, and adds the
 * fragment that the camera control supplies. Taps go through onClick: flash opens a radio popup,
 * capture asks the camera control for a picture, gallery starts the picker, and next returns the
 * pages collected so far. The camera control reports back through the listener callbacks. Document
 * mode collects pages and shows a count, while other modes return the files at once. Each exit
 * with RESULT_OK puts the paths under "files" and clears cameraControl before finish.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatImageView

import app.imageedit.actions.FlashModeListener

import com.quavorix.customview.CustomTextView
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.camera.ICameraControl
import com.quavorix.docscanner.sdk.camera.ICameraControlListener
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.enums.DocScanTypes
import com.quavorix.docscanner.sdk.enums.FlashMode
import com.quavorix.docscanner.sdk.helpers.PreferenceProvider
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.IConfirmationDialogListener
import com.quavorix.docscanner.sdk.ui.fragments.FragmentFactory
import com.quavorix.docscanner.sdk.v1.InputImagePicker

import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.parameter.Flash

class CameraControlActivity : BaseActivity(), View.OnClickListener, ICameraControlListener {

    /**
     * Nulled in onDestroy and before each finish, so every later use goes through a safe call;
     * only the fragment add in onCreate uses the !! operator.
     */
    var cameraControl: ICameraControl? = null
    /**
     * Radio button id to check when the flash popup opens; each tap recomputes it from the
     * camera's current flash mode.
     */
    var flashCheckedRadioBtn = -1
    /**
     * Stays Document when the intent has no "scan_mode". It decides whether the gallery icon
     * shows, how back behaves and whether captures collect or return at once.
     */
    private var scanType: DocScanTypes = DocScanTypes.Document
    private lateinit var nextImageView: ImageView
    private lateinit var captureImageView: ImageView
    private lateinit var cameraProgressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this runs before
        // setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
        setContentView(R.layout.activity_camera_control)

        if (intent.hasExtra("scan_mode"))
            // The extra must be a DocScanTypes; any other Serializable makes the cast throw.
            scanType = intent.getSerializableExtra("scan_mode") as DocScanTypes

        // Maps the SDK FlashMode onto the Flash type and stores its toString() under "flash_mode".
        // Without a config, the stored preference is left as it was.
        getCameraConfig()?.let {
            PreferenceProvider.getInstance(applicationContext)
                .setStringPreference(
                    "flash_mode", when (it.flashMode) {
                        FlashMode.AUTO -> Flash.Auto
                        FlashMode.ON -> Flash.On
                        FlashMode.OFF -> Flash.Off
                        FlashMode.TORCH -> Flash.Torch
                    }.toString()
                )

        }
        // The factory picks the control from the scan type; a missing "aspect_ratio" passes 0.0.
        cameraControl = FragmentFactory.getCameraControl(
            scanType, intent.getDoubleExtra(
                "aspect_ratio", 0.0
            )
        )

        supportFragmentManager.beginTransaction()
            .add(
                R.id.container,
                cameraControl!!.getControlFragment(),
                "DocumentCaptureFragment"
            )
            .commit()

        val showGallery = intent.getBooleanExtra("show_gallery_icon", true)
        // The gallery is hidden for ID_CARD and Document_FORM, or when the caller passes
        // show_gallery_icon=false; if the extra is absent, it shows.
        if (scanType == DocScanTypes.ID_CARD || scanType == DocScanTypes.Document_FORM || !showGallery)
            findViewById<AppCompatImageView>(R.id.gallery).visibility = View.GONE


        findViewById<ImageView>(R.id.flash).setOnClickListener(this)

        captureImageView = findViewById(R.id.capture)
        captureImageView.setOnClickListener(this)
        // Starting value, used before the popup first reads the camera's flash mode.
        flashCheckedRadioBtn = R.id.auto
        nextImageView = findViewById(R.id.nxtImg)
        cameraProgressBar = findViewById(R.id.cameraProgress)
        nextImageView.setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.gallery).setOnClickListener(this)
        // Tints the count badge with the theme's colorAccent, but only if its background is a
        // GradientDrawable; any other drawable keeps its own colour.
        val drawable: Drawable = findViewById<CustomTextView>(R.id.captureCount).background
        if (drawable is GradientDrawable) {
            val color = TypedValue()
            theme.resolveAttribute(R.attr.colorAccent, color, true)
            drawable.setColor(color.data)
        }
    }

    override fun onDestroy() {
        cameraControl = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // If the camera control returns true, the activity closes as cancelled. Otherwise only
        // Document mode asks for confirmation; in other modes back does nothing.
        if (cameraControl?.onBackPressed() == true) {
            setResult(RESULT_CANCELED)
            super.onBackPressed()
        } else if (scanType == DocScanTypes.Document)
            showConfirmationDialog(
                R.string.msg_save_image,
                object : IConfirmationDialogListener {
                    // Discards every captured page in the temp folder and finishes without setting
                    // a result, so the caller gets the default RESULT_CANCELED.
                    override fun onYes() {
                        // Delete files captured till now
                        Utils.deleteDirectory(Utils.getTempFolder(applicationContext))
                        finish()
                    }

                    // Keeps the user on the camera with the pages taken so far.
                    override fun onNo() {

                    }
                })

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.flash -> {
                val flashIcon = v as ImageView
                val layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                // The popup is inflated fresh on each tap, so it holds no state between openings.
                val flashPopupView = layoutInflater.inflate(R.layout.flash_controll_popup, null)
                val flashModePopup =
                    PopupWindow(flashPopupView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
                flashModePopup.isFocusable = true
                val group = flashPopupView.findViewById<RadioGroup>(R.id.flasGrp)
                // Shows the camera's real flash state; a null control or an unmatched mode falls
                // back to the auto button.
                when (cameraControl?.currentFlashMode) {
                    Flash.Off -> flashCheckedRadioBtn = R.id.off
                    Flash.On -> flashCheckedRadioBtn = R.id.on
                    Flash.Torch -> flashCheckedRadioBtn = R.id.torch
                    else -> flashCheckedRadioBtn = R.id.auto
                }
                group.setOnCheckedChangeListener(FlashModeListener(this, flashModePopup))
                group.check(flashCheckedRadioBtn)

                // The x value comes from the icon's screen position, but y is only the icon height
                // plus 5, measured from the top of the window. For example, an icon at x=40 with
                // height 96 puts the popup at (40, 101).
                val popupLocation = IntArray(2)
                popupLocation[0] = 0
                popupLocation[1] = 0
                flashIcon.getLocationOnScreen(popupLocation)

                flashModePopup.showAtLocation(
                    flashIcon,
                    Gravity.NO_GRAVITY,
                    popupLocation[0],
                    flashIcon.height + 5
                )
            }
            R.id.capture -> {
                cameraControl?.capturePicture(
                    this
                )
                // Capture stays disabled until the capture ends and showProgress(false) re-enables
                // it, so taps during a capture don't start another.
                v!!.isEnabled = false
            }
            // Single-image picking is requested only for Document_SINGLE.
            R.id.gallery -> InputImagePicker.fromGallery(
                scanType == DocScanTypes.Document_SINGLE,
                this
            )
            R.id.nxtImg -> {
                // Does nothing while capturedFiles is null or empty, so next can't return an empty
                // result.
                cameraControl?.capturedFiles?.let {
                    if (it.isNotEmpty()) {
                        val intentData = Intent()
                        intentData.putStringArrayListExtra("files", it)
                        setResult(RESULT_OK, intentData)
                        cameraControl = null; finish()
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only IMAGE_PICKER_GALLERY with RESULT_OK closes the activity. A cancelled pick leaves the
        // camera open.
        if (requestCode == InputImagePicker.IMAGE_PICKER_GALLERY && resultCode == RESULT_OK) {
            val intentData = Intent()
            intentData.putStringArrayListExtra("files", InputImagePicker.getImages(data))
            setResult(RESULT_OK, intentData)
            cameraControl = null; finish()
        }
    }

    override fun getUiContext(): Context {
        // Callers get the application context, not the activity.
        return applicationContext
    }

    override fun onCameraError(exception: CameraException?) {
        // Errors are only logged, and only when they have a message; the screen shows nothing.
        exception?.message?.let {
            Log.e(
                "Exception",
                it
            )
        }
    }

    override fun reportCurrentFlashMode(mode: Flash) {
        val flashImageView = findViewById<ImageView>(R.id.flash)
        // Any mode other than Off, On or Torch, including Auto, shows the auto icon.
        when {
            mode.equals(
                Flash.Off
            ) -> flashImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flash_off_24px))
            mode.equals(
                Flash.On
            ) -> flashImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flash_on_24px))
            mode.equals(
                Flash.Torch
            ) -> flashImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flashlight))
            else -> flashImageView.setImageDrawable(resources.getDrawable(R.drawable.ic_flash_auto_24px))
        }
    }

    override fun getCameraConfig(): CameraConfig? {
        // The config is keyed by the fully qualified name of the CameraConfig class; returns null
        // when the caller didn't pass one.
        return intent.getParcelableExtra(CameraConfig::class.java.name)
    }

    override fun showProgress(show: Boolean) {
        // Every capture ends with showProgress(false), with or without a page.
        captureImageView.isEnabled = !show

        if (show) {
            cameraProgressBar.visibility = View.VISIBLE
        } else {
            cameraProgressBar.visibility = View.GONE
        }
    }

    override fun onImageCaptured(files: ArrayList<String>) {
        // Re-enables capture here as well, because a capture can end here.
        captureImageView.isEnabled = true
        // In Document mode the badge shows the page total, e.g. "3" after the third page. An empty
        // list leaves the badge and next button as they were, while other modes return even an
        // empty list at once.
        if(scanType == DocScanTypes.Document){
            if(!(files.isEmpty())){
                findViewById<CustomTextView>(R.id.captureCount).text = files.size.toString()
                nextImageView.visibility = View.VISIBLE
                findViewById<CustomTextView>(R.id.captureCount).visibility = View.VISIBLE
            }
        }else{
            val intentData = Intent()
            intentData.putStringArrayListExtra("files", files)
            setResult(RESULT_OK, intentData)
            cameraControl = null; finish()
        }
    }
}
