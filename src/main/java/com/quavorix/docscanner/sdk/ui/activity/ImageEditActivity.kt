/*
 * Runs a page-by-page edit session over the image paths in the intent's "files" list. Each page is
 * shown in ImageEditFragment, where it can be rotated or retaken. Done crops the page and hands
 * the bitmap to OcrRotationTask when a form logo position is set, or to SaveImageTask otherwise. A
 * finished page comes back through onImageReady, which saves it and loads the next page. After the
 * last page, the saved files are posted to FileReadyObserver. The file list, page index, saved
 * files, stage and pending scan error are written in onSaveInstanceState and read back in
 * onCreate.
 */
package com.quavorix.docscanner.sdk.ui.activity

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.config.CameraConfig
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.enums.FormLogoPosition
import com.quavorix.docscanner.sdk.helpers.FileReadyObserver
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.ICroppedImageReadyListener
import com.quavorix.docscanner.sdk.interfaces.ICustomFormScanner
import com.quavorix.docscanner.sdk.interfaces.IConfirmationDialogListener
import com.quavorix.docscanner.sdk.interfaces.IUserImageReadyListener
import com.quavorix.docscanner.sdk.interfaces.MaxMin
import com.quavorix.docscanner.sdk.model.AlertDialogOptions
import com.quavorix.docscanner.sdk.model.CustomScanValidationOption
import com.quavorix.docscanner.sdk.ui.ImageEditFragment
import com.quavorix.docscanner.sdk.v1.InputImagePicker

import app.imageedit.actions.OcrRotationTask
import app.imageedit.actions.SaveImageTask

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Also serves the fragment through showRetryDialog and showExitDialog, the two dialog entry points
 * at the end of the class.
 */
class ImageEditActivity : BaseActivity(), View.OnClickListener, IUserImageReadyListener,
    EditFragmentToActivityCommunicator {
    private lateinit var imageEditFragment: ImageEditFragment
    private lateinit var fabDone: FloatingActionButton
    private lateinit var rotateLeft: ImageView
    private lateinit var rotateRight: ImageView
    private lateinit var goBack: ImageView
    private lateinit var pageCount: TextView
    private lateinit var retakeImg: ImageView
    /**
     * Request code sent with the camera picker in retake; onActivityResult only reacts to results
     * that carry it.
     */
    private val cameraRequestCode = 100
    internal var logoText: String? = null
    /**
     * While true, Done opens the scan-error retry dialog instead of cropping. showRetryDialog sets
     * it, a successful camera result clears it, and it survives recreation through the saved
     * state.
     */
    private var scanErrorPending = false

    /**
     * Page paths in order; a retake overwrites the entry at fileIndex with the new capture.
     */
    private var files: ArrayList<String>? = null
    /**
     * Zero-based index of the page on screen. onImageReady advances it, and once it reaches
     * files.size the run ends.
     */
    private var fileIndex = 0
    /**
     * Decides what back does in onBackPressed. It is reset to EDIT each time a page is finished.
     */
    internal var currentStage = EditStage.EDIT
    /**
     * Saved output files in page order, created lazily on the first finished page. A page whose
     * save fails adds nothing, so this list can end up shorter than files.
     */
    private var processedFiles: ArrayList<File>? = null
    /**
     * NONE sends the cropped bitmap straight to saving; any other value routes it through
     * OcrRotationTask first.
     */
    internal var formLogoPosition = FormLogoPosition.NONE
    private var customizeFormDetector = false
    /**
     * Form width-to-height ratio from the intent, 0.0 when absent. It is passed to the fragment
     * and reused as the custom scanner ratio on retake.
     */
    private var aspectRatio = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Full-screen window with the action bar hidden; both are set before the layout is
        // inflated.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()
        setContentView(R.layout.activity_image_edit)


        // A new fragment instance is created on every onCreate, but it is added to the container
        // only when savedInstanceState is null. On recreation the restored one is used, and the
        // run goes on from the saved page.
        imageEditFragment = ImageEditFragment.newInstance()
        val args = Bundle()
        // Saved state wins over the intent, so a recreated screen keeps any retaken paths rather
        // than the originals.
        files = savedInstanceState?.getStringArrayList("files") ?: this.intent.getStringArrayListExtra("files")
        fileIndex = savedInstanceState?.getInt("fileIndex") ?: 0
        // Unchecked cast; the result is null on a fresh start, and onImageReady creates the list
        // later.
        processedFiles = savedInstanceState?.getSerializable("processedFiles") as ArrayList<File>?
        currentStage = savedInstanceState?.getSerializable("currentStage") as EditStage? ?: EditStage.EDIT
        scanErrorPending = savedInstanceState?.getBoolean("scanErrorPending") ?: false
        pageCount = findViewById(R.id.pageCount)
        aspectRatio = intent.getDoubleExtra("aspect_ratio", 0.0)
        customizeFormDetector =
            intent.getBooleanExtra("customizeFormDetector", false)

        args.putDouble("aspect_ratio", aspectRatio)
        args.putBoolean("customizeFormDetector", customizeFormDetector)

        // The scan validation extra is forwarded to the fragment as is, even when it is null.
        args.putParcelable(
            "formscanerror",
            intent.getParcelableExtra<Parcelable>("formscanerror")
        )
        if (intent.hasExtra("formlogopos")) {
            formLogoPosition = intent.getSerializableExtra("formlogopos") as FormLogoPosition
        }
        if (intent.hasExtra("formlogotext")) {
            logoText = intent.getStringExtra("formlogotext")
        }

        // With no files, the fragment is never added and no page is shown, but the buttons below
        // are still wired.
        if (!files.isNullOrEmpty()) {
            // fileIndex is 0 on a fresh start or the restored page after recreation.
            args.putString("image_file", files!![fileIndex])
            args.putBoolean("img_from_gallery", intent.getBooleanExtra("img_from_gallery", false))
            Utils.getWidowHeightWidth(args, this)
            imageEditFragment.arguments = args

            val tag = ImageEditFragment::class.java.name
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .add(R.id.fragment_container, imageEditFragment, tag)
                    .commit()
            } else {
                imageEditFragment = supportFragmentManager.findFragmentByTag(tag) as ImageEditFragment
            }
            // The counter is shown only for multi-page runs; for example, fileIndex 1 of 3 files
            // reads "2 of 3".
            if (files!!.size > 1) {
                "${fileIndex + 1} of ${files!!.size}".also { pageCount.text = it }
                pageCount.visibility = View.VISIBLE
            }
        }
        fabDone = findViewById(R.id.fabDone)
        rotateLeft = findViewById(R.id.rotateLeft)
        rotateRight = findViewById(R.id.rotateRight)
        goBack = findViewById(R.id.goBack)
        retakeImg = findViewById(R.id.retake)
        rotateLeft.setOnClickListener(this)
        rotateRight.setOnClickListener(this)
        goBack.setOnClickListener(this)
        fabDone.setOnClickListener(this)
        retakeImg.setOnClickListener(this)

        // The Done button is tinted with the theme's colorAccent, resolved at runtime.
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        val colorAccent = typedValue.data
        fabDone.backgroundTintList = ColorStateList.valueOf(colorAccent)
        // The restored filter screen still covers the edit controls.
        if (currentStage == EditStage.FILTER) setControlsVisibility(View.GONE)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList("files", files)
        outState.putInt("fileIndex", fileIndex)
        outState.putSerializable("processedFiles", processedFiles)
        outState.putSerializable("currentStage", currentStage)
        outState.putBoolean("scanErrorPending", scanErrorPending)
    }

    /**
     * Saves the delivered page with the intent's JPEG quality (default 100) and DPI (default 0),
     * then moves to the next page or ends the run.
     */
    override fun onImageReady(bitmap: Bitmap, file: String?) {
        if (processedFiles == null) {
            processedFiles = ArrayList()
        }
        if (file != null) {
            val jpegQuality = intent.getIntExtra("formjpegquality", 100)
            val preferredResolutionInDPI =
                intent.getIntExtra("FormPreferredResolutionInDPI", 0)
            val savedFile = Utils.saveImage(
                bitmap,
                file,
                jpegQuality = jpegQuality,
                dpiValue = preferredResolutionInDPI
            )
            if (savedFile != null) {
                processedFiles?.add(savedFile)
            }
        }
        // The bitmap is recycled right after saving and must not be used afterwards.
        bitmap.recycle()
        // This runs while currentStage is still unchanged, so in the FILTER stage it restores the
        // controls and lets the default back handling run. The stage is set to EDIT again right
        // after, either way.
        onBackPressed()
        fileIndex++
        currentStage = EditStage.EDIT
        // With 3 files, finishing the third page makes fileIndex 3, which is not below size 3. The
        // saved list is then posted, the temp folder is removed and the screen closes. Otherwise
        // the next path is loaded and the counter updated. If files is null, nothing follows the
        // advance.
        if (files != null) {
            if (files!!.size > fileIndex) {
                imageEditFragment.loadImage(files!![fileIndex])
                setControlsVisibility(View.VISIBLE)
                "${fileIndex + 1} of ${files!!.size}".also { pageCount.text = it }
            } else {
                FileReadyObserver.postValue(processedFiles)
                // delete all temp files
                Utils.deleteDirectory(Utils.getTempFolder(applicationContext))
                finish()
            }
        }
    }

    /**
     * Same Main-dispatcher save as Done takes when no logo position is set, for callers that
     * already hold the final bitmap.
     */
    internal fun saveAndOpenFilterFragment(bitmap: Bitmap) {
        lifecycleScope.launch(Dispatchers.Main) { SaveImageTask(this@ImageEditActivity, bitmap).execute() }
    }

    /**
     * Hides or shows every edit control together, including the page counter.
     */
    internal fun setControlsVisibility(visibility: Int) {
        rotateLeft.visibility = visibility
        rotateRight.visibility = visibility
        goBack.visibility = visibility
        fabDone.visibility = visibility
        pageCount.visibility = visibility
        retakeImg.visibility = visibility
    }

    /**
     * A user cancel goes through the same back handling, so in the EDIT stage it asks before
     * discarding anything.
     */
    override fun onUserCanceled() {
        onBackPressed()
    }


    /**
     * EDIT is the crop-and-rotate screen; FILTER means back should first return to editing instead
     * of asking to quit.
     */
    enum class EditStage {
        EDIT, FILTER
    }

    override fun onBackPressed() {
        // In EDIT, back asks for confirmation. Yes deletes the temp files, posts an empty list so
        // the observer gets a result with no pages, and finishes. No leaves everything as it was.
        if (currentStage == EditStage.EDIT) {
            showConfirmationDialog(R.string.msg_save_image, object : IConfirmationDialogListener {
                override fun onYes() {
                    // delete all temp files
                    Utils.deleteDirectory(Utils.getTempFolder(applicationContext))
                    FileReadyObserver.postValue(ArrayList())
                    finish()
                }

                override fun onNo() {
                }
            })
        } else {
            // In FILTER, the controls come back and the stage returns to EDIT before the default
            // back handling runs.
            setControlsVisibility(View.VISIBLE)
            currentStage = EditStage.EDIT
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result for cameraRequestCode counts; a cancelled capture keeps
        // scanErrorPending as it was.
        if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
            scanErrorPending = false
            val images = InputImagePicker.getImages(data)
            // Only the first returned image is used, matching the single-image mode set in retake.
            // It replaces the current page's path, so a later recreation restores the new file.
            if (images != null && images.isNotEmpty()) {
                files!![fileIndex] = images[0]
                imageEditFragment.loadImage(files!![fileIndex])
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A screen that is only made again keeps the host's observer for the document.
        if (isFinishing) FileReadyObserver.clean()
    }

    /**
     * Opens the camera for one replacement image of the current page. The result comes back in
     * onActivityResult under cameraRequestCode.
     */
    fun retake() {
        val imagePickerConfig = CameraConfig()
        imagePickerConfig.setSingleImageMode(true)
        // The custom scanner mirrors the form extras: aspect ratio, validation options (a default
        // instance when absent), JPEG quality (default 100), DPI (default 0) and brightness range
        // (default MaxMin(0, 0)). The logo is fixed to NONE and the filter to AUTO, whatever
        // formLogoPosition holds.
        if (customizeFormDetector) {
            val customScanConfig = object :
                ICustomFormScanner {
                override val formWidthToHeightRatio: Double
                    get() = aspectRatio
                override val formLogoPosition: FormLogoPosition
                    get() = FormLogoPosition.NONE
                override val logoResourceDrawable: Int
                    get() = 0
                override val logoTextIfAny: String
                    get() = ""
                override val customScanValidationOptions: CustomScanValidationOption?
                    get() {
                        return intent.getParcelableExtra<CustomScanValidationOption?>("formscanerror")
                            ?: CustomScanValidationOption()
                    }
                override val defaultFilter: FilterType
                    get() = FilterType.AUTO
                override val preferredWidth: Int
                    get() = 0
                override val preferredJpegQuality: Int
                    get() = intent.getIntExtra("formjpegquality", 100)
                override val preferredResolutionInDPI: Int
                    get() = intent.getIntExtra(
                        "FormPreferredResolutionInDPI",
                        0
                    )

                override val preferredBrightnessRange: MaxMin
                    get() = intent.getParcelableExtra<MaxMin?>("FormPreferredBrightnessRange") ?: MaxMin(0, 0)
            }
            imagePickerConfig.enableCustomFormScanner(customScanConfig)
        }

        InputImagePicker.fromCamera(
            this@ImageEditActivity,
            cameraRequestCode, imagePickerConfig
        )
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.rotateRight -> {
                // Right turns the page by +90 degrees and left by -90.
                imageEditFragment.rotateImage(90f)
            }
            R.id.rotateLeft -> {
                imageEditFragment.rotateImage(-90f)
            }
            R.id.fabDone -> {
                // With a scan error pending, Done only re-shows the retry dialog from the
                // "formscanerror" extra. If that extra or its alert options are missing, the tap
                // does nothing.
                if (scanErrorPending) {
                    intent.getParcelableExtra<CustomScanValidationOption>("formscanerror")?.scanErrorAlertDialogOptions?.let {
                        showRetryDialog(
                            it
                        )
                    }
                } else {
                    imageEditFragment.getCroppedImage(object : ICroppedImageReadyListener {
                        override fun onCroppedImageReady(bitmap: Bitmap?) {
                            // Re-enables Done, which the tap disabled below.
                            fabDone.isClickable = true
                            if (bitmap != null) {
                                // With a logo position set, OCR rotation runs on the IO
                                // dispatcher; otherwise the save task runs on Main.
                                if (formLogoPosition != FormLogoPosition.NONE) {
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        OcrRotationTask(
                                            this@ImageEditActivity,
                                            bitmap
                                        ).execute()
                                    }
                                } else {
                                    lifecycleScope.launch(Dispatchers.Main) {
                                        SaveImageTask(
                                            this@ImageEditActivity,
                                            bitmap
                                        ).execute()
                                    }
                                }
                            } else {
                                // A null crop leaves the page on screen and only shows a short
                                // toast.
                                Toast.makeText(
                                    applicationContext,
                                    getString(R.string.error_in_cropping),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
                    // Blocks further Done taps until the crop callback turns the button back on.
                    view?.isClickable = false
                }
            }
            R.id.goBack -> {
                onBackPressed()
            }
            R.id.retake -> {
                // A retake starts only after the user confirms; No changes nothing.
                showConfirmationDialog(
                    R.string.image_retake_confirmation,
                    object : IConfirmationDialogListener {
                        override fun onYes() {
                            retake()
                        }

                        override fun onNo() {

                        }
                    })
            }
        }
    }

    /**
     * Marks the error as pending first. If both button texts are null or empty, it returns without
     * showing a dialog and the flag stays set.
     */
    override fun showRetryDialog(alertDialogOptions: AlertDialogOptions) {
        scanErrorPending = true
        val positiveText = alertDialogOptions.positiveButtonText
        val negativeText = alertDialogOptions.negativeButtonText
        if (positiveText.isNullOrEmpty() && negativeText.isNullOrEmpty()) {
            return
        }
        val builder = AlertDialog.Builder(this)
        // Falls back to the SDK's scan error message when no message is supplied.
        builder.setMessage(
            alertDialogOptions.alertMessage ?: getString(R.string.msg_error_scan)
        )
        if (positiveText != null) {
            // The positive button dismisses the dialog and opens the camera for a retake.
            builder.setPositiveButton(positiveText) { dialog, which ->
                dialog.dismiss()
                retake()
            }
        }
        // With a negative button, the flag is cleared while the dialog is built, so the next Done
        // tap crops normally whichever button is chosen.
        if (negativeText != null) {
            scanErrorPending = false
            builder.setNegativeButton(negativeText, DialogDismissListener)
        }
        // The title defaults to "Warning!!", and the dialog is cancellable only as the options
        // say.
        builder.setTitle(alertDialogOptions.alertTitle ?: "Warning!!")
        builder.setCancelable(alertDialogOptions.cancellable)
        builder.create().show()
    }

    /**
     * Built inside lifecycleScope on Main, so callers on a background dispatcher can use it. If
     * the activity is destroyed first, the dialog is never shown.
     */
    override fun showExitDialog(exitDialogOptions: AlertDialogOptions) {

        lifecycleScope.launch(Dispatchers.Main) {
            val builder = AlertDialog.Builder(this@ImageEditActivity)
            builder.setMessage(exitDialogOptions.alertMessage ?: "")
            val positiveText = exitDialogOptions.positiveButtonText
            if (positiveText != null) {
                // The positive button deletes the temp files and finishes without posting any
                // files. Because the activity is finishing, onDestroy then cleans
                // FileReadyObserver.
                builder.setPositiveButton(positiveText) { dialog, which ->
                    dialog.dismiss()
                    // delete all temp files
                    Utils.deleteDirectory(Utils.getTempFolder(applicationContext))
                    finish()
                }
            }
            val negativeText = exitDialogOptions.negativeButtonText
            if (negativeText != null) {
                // The negative button only dismisses the dialog, and editing continues.
                builder.setNegativeButton(negativeText, ExitDialogDismissListener)
            }
            builder.setTitle(exitDialogOptions.alertTitle ?: "Warning!!")
            builder.setCancelable(exitDialogOptions.cancellable)
            builder.create().show()
        }
    }

}
