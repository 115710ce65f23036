/*
 * A camera capture fragment that, when a non-zero aspect ratio is set, lays a centered rectangle
 * over the preview and crops each photo to it. The crop is pasted onto a black image the size of
 * the rotated photo. The rectangle is first sized when the first preview frame arrives, using the
 * focus view height. A runnable posted two seconds after start sizes it from the display height if
 * it is still hidden, and another hides the message view after five seconds. Captured paths build
 * up in one list, which is handed whole to the capture listener after each capture.
 */
package com.quavorix.docscanner.sdk.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.ui.BitmapHelper
import com.quavorix.docscanner.sdk.ui.view.GridLinesLayout
import io.fotoapparat.preview.Frame
import io.fotoapparat.view.CameraView
import io.fotoapparat.view.FocusView
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.fragment.app.Fragment

/**
 * aspectRatio is height divided by width for the on-screen rectangle and the crop; 0.0 turns off
 * the rectangle and the cropping. It is kept in the arguments, so a fragment that the system
 * makes again with the no-argument constructor keeps it.
 */
class CustomFormCaptureFragment() : BaseCameraCaptureFragment() {
    constructor(aspectRatio: Double) : this() {
        arguments = Bundle().apply { putDouble("aspect_ratio", aspectRatio) }
    }

    /**
     * Read from the arguments on every access; with no arguments or no stored key the value is
     * 0.0, which disables the rectangle and the crop.
     */
    val aspectRatio: Double
        get() = arguments?.getDouble("aspect_ratio") ?: 0.0
    private lateinit var rect: View
    private lateinit var msg: TextView

    override lateinit var camera: CameraView
    override lateinit var focusView: FocusView
    override lateinit var gridLines: GridLinesLayout

    /**
     * Main-looper handler, so the posted runnables change views on the UI thread; its callbacks
     * are removed in onDestroyView.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("NACH Form", "Aspect Ratio $aspectRatio")
        return inflater.inflate(R.layout.fragment_nach_capture, container, false)
    }

    override fun getControlFragment(): Fragment {
        return this
    }

    override val capturedFiles = arrayListOf<String>()

    /**
     * With exactly one capture, this hands the list to the listener and returns false; with zero
     * or several, it returns true and sends nothing.
     */
    override fun onBackPressed(): Boolean {
        return if (capturedFiles.size == 1) {
            captureListener?.onImageCaptured(capturedFiles)
            false
        } else {
            true
        }
    }

    /**
     * The views are assigned before super runs, so the lateinit overrides are already set by the
     * time the base implementation starts.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        camera = view.findViewById(R.id.camera)
        focusView = view.findViewById(R.id.focusView)
        rect = view.findViewById(R.id.rectangle)
        gridLines = view.findViewById(R.id.grid)
        msg = view.findViewById(R.id.msg)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Posted five seconds after each onStart.
     */
    val msgHideHandler = Runnable {
        msg.visibility = View.GONE
    }

    /**
     * Fallback sizing if the rectangle is still hidden and an aspect ratio is set: height is 65%
     * of the display (1000 px with no context), e.g. 2000 px → 1300 tall, and with aspectRatio
     * 1.3 → 1000 wide.
     */
    val rectShowCheckerHandler = Runnable {
        // This acts only while the rectangle is still GONE, so it does nothing if the first-frame
        // path has already shown it.
        if (::rect.isInitialized && rect.visibility == View.GONE && aspectRatio != 0.0) {
            val screenHeight =
                (context?.resources?.displayMetrics?.heightPixels?.times(0.65)) ?: 1000.0

            val ratioWidth = screenHeight / aspectRatio

            val param= FrameLayout.LayoutParams(
                ratioWidth.toInt(),
                screenHeight.toInt()
            ).apply {
                gravity = Gravity.CENTER
            }

            rect.layoutParams = param

            rect.visibility = View.VISIBLE
            Log.d("NACH Form", "Showing rect visibility to visible with height = $screenHeight")
        }
    }

    override fun onStart() {
        super.onStart()
        handler.postDelayed(msgHideHandler, 5000)
        // Each onStart posts both runnables again.
        handler.postDelayed(rectShowCheckerHandler, 2000)
    }

    /**
     * With aspectRatio 0.0 the early return skips setting this flag, so every frame takes the
     * first-frame branch and returns.
     */
    private var firstFrameReceived = false

    override fun onFrameReceived(frame: Frame) {
        super.onFrameReceived(frame)

        if(!firstFrameReceived) {
            Log.d("NACH Form", "First frame received")
            if (aspectRatio == 0.0) {
                return
            }
            // The launched block runs later on the main dispatcher, so the flag is already true by
            // then; e.g. focus view 1320 px tall → 1300 tall, and with aspectRatio 1.3 → 1000
            // wide.
            lifecycleScope.launch(Dispatchers.Main) {
                val screenHeight = focusView.height - 20


                val ratioWidth = screenHeight / aspectRatio
                rect.layoutParams= FrameLayout.LayoutParams(
                    ratioWidth.toInt(),
                    screenHeight
                ).apply {
                    gravity = Gravity.CENTER
                }
                rect.visibility = View.VISIBLE

                Log.d("NACH Form", "Showing rect visibility to visible")
            }
        }

        firstFrameReceived = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops pending runnables so they cannot touch views after the view is destroyed.
        handler.removeCallbacks(msgHideHandler)
        handler.removeCallbacks(rectShowCheckerHandler)
    }

    /**
     * Builds "_<timestamp>.jpg" in the temp folder of the fragment context or the listener's UI
     * context, creating the folder if needed; with neither context it falls back to "temp" under
     * external storage.
     */
    override fun getImageSaveFileName(): String {
        val timeStamp = simpleDateFormat?.format(System.currentTimeMillis())

        (context ?: captureListener?.getUiContext())?.let {
            val tempFolder = Utils.getTempFolder(it)
            if (!tempFolder.exists())
                tempFolder.mkdirs()

            return File(tempFolder, "_" + timeStamp + ".jpg").absolutePath
        } ?: run {
            return (Environment.getExternalStorageDirectory().absolutePath + "/temp/" + '_' + timeStamp + ".jpg")
        }
    }

    // Crops the image to the on-screen rectangle and draws it on a black canvas of the rotated image's size.
    override fun modifyCapturedImageIfAny(bitmap: Bitmap, rotation: Float): Bitmap {
        // The view-to-bitmap mapping below assumes the rotated bitmap fills the focus view.
        if (aspectRatio == 0.0) {
            return bitmap
        }

        try {
            // The rotation is offset by 270 degrees, e.g. 270 → 0 and 90 → -180.
            val bmp = BitmapHelper.rotateBitmap(
                bitmap,
                rotation - 270
            )

            val h = bmp.height
            val w = bmp.width

            // These factors map focus-view pixels to bitmap pixels, e.g. a 3000 px wide bitmap
            // over a 1000 px wide view gives 3.0.
            val widthScaleFactor = (bmp.width.toFloat()) / (focusView.width.toFloat())
            val heightScaleFactor = (bmp.height.toFloat()) / (focusView.height.toFloat())

            val l = rect.left
            // The top is taken relative to the focus view, while the left is used as it stands.
            val t = rect.top - focusView.top

            var rectLeft = (l * widthScaleFactor)
            var rectTop = (t * heightScaleFactor)
            var rectWidth = (rect.width.toFloat() * widthScaleFactor)
            // The height comes from the scaled width and not from the rectangle's own height, e.g.
            // 1000 × 3.0 = 3000 wide, × 1.3 → 3900 tall.
            var rectHeight = (rectWidth.times(aspectRatio))

            // Both clamps keep the region inside the bitmap, because createBitmap throws for an
            // out-of-bounds region.
            if (bmp.height < rectTop + rectHeight) {
                rectHeight = (bmp.height - rectTop.toDouble())
            }

            if (bmp.width < rectLeft + rectWidth) {
                rectWidth = (bmp.width - rectLeft).toInt().toFloat()
            }

            // The height is rounded up so a fractional last row is kept.
            val croppedRegion =  Bitmap.createBitmap(
                bmp,
                rectLeft.toInt(),
                rectTop.toInt(),
                rectWidth.toInt(),
                ceil(rectHeight).toInt()
            )

            bmp.recycle()

            // The output keeps the rotated size, and the crop is drawn at its original offset, so
            // the kept region stays where it was on a black background.
            val outBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val outCanvas = Canvas(outBmp)
            outCanvas.drawColor(android.graphics.Color.BLACK)
            outCanvas.drawBitmap(croppedRegion, rectLeft, rectTop, null)


            croppedRegion.recycle()

            bitmap.recycle()

            return outBmp
        } catch (e: Exception) {
            // Any exception is only logged, and the caller then gets the input bitmap back.
            e.message?.let {
                Log.e("NACH Form", it)
            }
        }

        return bitmap
    }

    override fun onImageCaptured(fileName: String) {
        // The whole list goes to the listener after each addition, not just the new path.
        capturedFiles.add(fileName)
        captureListener?.onImageCaptured(capturedFiles)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val imageFileName: String? = data?.getStringExtra("output")
        // The "output" extra is taken as a saved image path, and only on RESULT_OK with a non-null
        // value.
        if (Activity.RESULT_OK == resultCode && imageFileName != null) {
            onImageCaptured(imageFileName)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        /**
         * Goes through the secondary constructor, so the ratio is stored in the arguments.
         */
        @JvmStatic fun newInstance(aspectRatio: Double) = CustomFormCaptureFragment(aspectRatio)
    }
}
