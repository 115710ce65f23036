/*
 * A camera capture fragment for multi-page documents. It binds the camera, focus and grid views,
 * then names each page file from the current page count and a timestamp in the temp folder.
 * Captured images pass through unchanged, and each new path is added to a list that is reported
 * whole to the capture listener.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.view.GridLinesLayout
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.io.File

class DocumentCaptureFragment : BaseCameraCaptureFragment() {

    override lateinit var camera: CameraView

    override lateinit var focusView: FocusView

    override lateinit var gridLines: GridLinesLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_document_capture, container, false)
    }

    override val capturedFiles = arrayListOf<String>()

    /**
     * This returns true only while nothing has been captured.
     */
    override fun onBackPressed(): Boolean {
        return if(capturedFiles.isEmpty()) {
            true
        } else {
            false
        }
    }

    override fun getControlFragment(): Fragment {
        return this
    }

    override fun getImageSaveFileName(): String {
        // The !! here and on captureListener throw NullPointerException if the date format is
        // null, or if neither context is available.
        var timeStamp = simpleDateFormat!!.format(System.currentTimeMillis())

        val tempFolder = Utils.getTempFolder(context ?: captureListener!!.getUiContext())
        if (!tempFolder.exists())
            tempFolder.mkdirs()

        // The page index is the count before this capture, e.g. after two pages the next file is
        // "page_2_<timestamp>.jpg".
        return File(tempFolder, "page_" + capturedFiles.size + "_" + timeStamp + ".jpg").absolutePath
    }

    override fun modifyCapturedImageIfAny(bitmap: Bitmap, rotation: Float): Bitmap {
       // No cropping or rotation; the same bitmap is returned.
       return bitmap
    }

    override fun onImageCaptured(fileName: String) {
        capturedFiles.add(fileName)
        captureListener?.onImageCaptured(capturedFiles)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The views are assigned before super runs, so the lateinit overrides are set for the base
        // implementation.
        camera = view.findViewById(R.id.camera)
        focusView = view.findViewById(R.id.focusView)
        gridLines = view.findViewById(R.id.grid)

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val imageFileName: String? = data?.getStringExtra("output")
        // The "output" extra is taken as a saved image path, and only on RESULT_OK with a non-null
        // value.
        if(Activity.RESULT_OK == resultCode && imageFileName != null) {
            onImageCaptured(imageFileName)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            DocumentCaptureFragment()
    }
}
