/*
 * Loads one image from a file path or a content URI, decodes it on an IO thread, rotates it 90
 * degrees when it is wider than tall, and shows a scaled copy with a draggable corner polygon.
 * Decoding, rotating, edge detection and cropping each run as an RxJava task kept in one
 * CompositeDisposable, with results handled on the main thread. The full-size bitmap is the shared
 * state: rotateImage replaces it, and getCroppedImage maps the polygon corners from view
 * coordinates onto it before handing them to OpenCvHelper. The arguments must hold "Width" and
 * "Height" as Ints before onCreate runs.
 */
package com.quavorix.docscanner.sdk.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.PointF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import app.scan.imageprocess.EdgeDetectCallable
import app.scan.imageprocess.PolygonPointsConsumer
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.ICroppedImageReadyListener
import com.quavorix.docscanner.sdk.libraries.OpenCvHelper
import com.quavorix.docscanner.sdk.libraries.PolygonView
import com.quavorix.docscanner.sdk.model.AlertDialogOptions
import com.quavorix.docscanner.sdk.model.CustomScanValidationOption
import com.quavorix.docscanner.sdk.ui.activity.EditFragmentToActivityCommunicator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.opencv.core.MatOfPoint2f

/**
 * Argument key for the image string that decodeImage reads and loadImage overwrites.
 */
const val ARG_IMAGE_FILE = "image_file"

/**
 * When this flag is false the string is decoded as a file path; any other value, including missing
 * arguments, takes the content-URI branch.
 */
const val ARG_GALLERY = "img_from_gallery"

/**
 * Image edit fragment to crop and preview images
 * */
class ImageEditFragment : Fragment() {

    /**
     * Full-size bitmap that carries all rotations so far; it is null until a decode succeeds and
     * again after onDestroyView, and crops are cut from it.
     */
    private var bitmap: Bitmap? = null

    /**
     * Created in onCreate, so decodeImage, rotateImage and getCroppedImage must not run before
     * that.
     */
    private lateinit var compositeDisposable: CompositeDisposable
    private val logTag = "ImageEditFragment"

    private lateinit var imageView: ImageView
    lateinit var polygonView: PolygonView
    private var progressBar: ContentLoadingProgressBar? = null

    private var rotationAngle: Float = 0f
    /**
     * Set once a decode delivers a bitmap; loadImage does not reset it, so during a reload rotate
     * and crop are held back only by the null bitmap.
     */
    private var imageLoaded: Boolean = false
    /**
     * Target display size from the arguments; decodeImage only ever lowers these to the bitmap
     * size, and getEdgePoints uses them as clamp bounds.
     */
    private var height: Int = 0
    private var width: Int = 0
    internal var rotateBtnClicked: Boolean = false
    internal var customizeFormDetector: Boolean = false
    internal var aspectRatio: Double = 0.0

    internal var customScanOption: CustomScanValidationOption? = null

    internal var isAutoCropFailed: Boolean = false

    companion object {
        /**
         * The bundle starts empty, so the caller must add "Width" and "Height" before onCreate,
         * which hard-casts them.
         */
        @JvmStatic
        fun newInstance(): ImageEditFragment {
            val fragment = ImageEditFragment()
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        compositeDisposable = CompositeDisposable()

        arguments?.let {

            // A missing or non-Int value makes this cast throw and stops onCreate.
            width = it["Width"] as Int
            height = it["Height"] as Int

            customizeFormDetector = it.getBoolean("customizeFormDetector", false)
            aspectRatio = it.getDouble("aspect_ratio", 0.0)
            // A null option turns off the aspect-ratio check in getCroppedImage.
            customScanOption = it.getParcelable("formscanerror")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_image_edit, container, false
        )
    }

    /**
     * rotateImage, getCroppedImage and getEdgePoints use these views without checking that they
     * are set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.imageView)
        polygonView = view.findViewById(R.id.polygonView)
        progressBar = view.findViewById(R.id.progressBar)
    }

    /**
     * Produces a Pair of success flag and scaled bitmap on the IO thread; the main thread then
     * either starts cropping or hides the spinner and shows an error toast.
     */
    fun decodeImage() {
        showProgressBar()

        compositeDisposable.add(Observable.fromCallable {
            var status = false
            try {
                val imagePath = arguments?.getString(ARG_IMAGE_FILE)
                val imageFromGallery = arguments?.getBoolean(ARG_GALLERY, false)

                if (imageFromGallery == false) {
                    bitmap = BitmapHelper.decodeBitmap(imagePath!!)
                } else {
                    val uri = Uri.parse(imagePath)
                    activity?.contentResolver?.let {

                        // Before Android P the MediaStore helper decodes the URI; from P on
                        // ImageDecoder is used and its result is passed through
                        // Utils.convertToMutable.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            bitmap = MediaStore.Images.Media.getBitmap(it, uri)
                        } else {
                            val source = ImageDecoder.createSource(it, uri)
                            bitmap = ImageDecoder.decodeBitmap(source)

                            if (bitmap != null) {
                                bitmap = Utils.convertToMutable(bitmap!!, requireContext())
                            }
                        }
                    }
                }

            } catch (e: Exception) {
                // Errors are only logged; the bitmap stays null, so the failure branch below
                // reports them.
                e.message?.let { Log.e("Exception", it) }
            }

            if (bitmap != null) {
                status = true

                // A 4000×3000 photo becomes 3000×4000.
                if (bitmap!!.width > bitmap!!.height) {
                    bitmap = BitmapHelper.rotateBitmap(bitmap!!, 90f)
                }

                // Example: 1080×1920 against a bitmap rotated to 600×800 becomes 600×800, and the
                // lowered values stay for later loads.
                if (width > bitmap!!.width) {
                    width = bitmap!!.width
                }
                if (height > bitmap!!.height) {
                    height = bitmap!!.height
                }

                // The scaled result is what the view shows, while the field stays as it is for
                // cropping.
                val scaledBitmap = bitmap?.let { BitmapHelper.scaleBitmap(it, width, height) }
                return@fromCallable Pair(status, scaledBitmap)
            } else {
                return@fromCallable Pair(status, null)
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {

            val scaledBitmap = it.second

            if (it.first && scaledBitmap != null) {

                initializeCropping(scaledBitmap)

                imageLoaded = true
            } else {
                hideProgressBar()
                Toast.makeText(
                    requireContext(), requireContext().getString(R.string.error_import_msg),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        )
    }

    /**
     * Only the image string changes; the gallery flag keeps its earlier value, and the views stay
     * hidden until the new decode finishes.
     */
    fun loadImage(file: String) {
        arguments?.putString(ARG_IMAGE_FILE, file)
        bitmap = null

        if (this::polygonView.isInitialized) {
            polygonView.visibility = View.GONE
        }

        if (this::imageView.isInitialized) {
            imageView.visibility = View.GONE
        }

        decodeImage()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the first decode once the views from onViewCreated exist.
        decodeImage()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Rotate the loaded image by the given angle
     * */
    fun rotateImage(angle: Float) {

        // Ignored until an image has been decoded, and while a reload has cleared the bitmap.
        if (!imageLoaded || bitmap == null) {
            return
        }
        rotateBtnClicked = true
        showProgressBar()
        rotationAngle += angle

        // Hidden because the old corners no longer match the turned image.
        polygonView.visibility = View.GONE

        compositeDisposable.add(Observable.fromCallable {
            // Only the new angle is applied, because the stored bitmap already carries earlier
            // rotations. Storing the result makes later crops use the rotated image. Quick taps
            // run one after another, so no rotation is lost.
            val scaledBitmap = synchronized(this) {
                bitmap = BitmapHelper.rotateBitmap(bitmap!!, angle)
                BitmapHelper.scaleBitmap(bitmap!!, width, height)
            }
            return@fromCallable scaledBitmap
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            initializeCropping(it)
        })
    }

    /**
     * get cropped image using the callback @croppedImgListener
     * will be triggered on async operation
     * */
    @SuppressLint("CheckResult")
    fun getCroppedImage(croppedImgListener: ICroppedImageReadyListener) {

        // On this early return the listener is never called.
        if (!imageLoaded || bitmap == null) {
            return
        }

        showProgressBar()
        compositeDisposable.add(Observable.fromCallable {

            val originalBitmap = bitmap!!
            var status = false

            try {
                val points = polygonView.points
                // Maps view coordinates to bitmap pixels: a 3000-pixel-wide bitmap in a
                // 1000-pixel-wide view gives xRatio 3, so a corner at x 200 becomes x 600.
                val xRatio: Float = originalBitmap.width.toFloat() / imageView.width
                val yRatio: Float = originalBitmap.height.toFloat() / imageView.height

                // Indices follow the layout of createDefaultPoints (0 top-left, 1 top-right, 2
                // bottom-left, 3 bottom-right); a missing entry throws and is caught below.
                val xPoint1 = xRatio * points[0]!!.x
                val xPoint2 = xRatio * points[1]!!.x

                val xPoint3 = xRatio * points[2]!!.x
                val xPoint4 = xRatio * points[3]!!.x

                val yPoint1 = yRatio * points[0]!!.y
                val yPoint2 = yRatio * points[1]!!.y

                val yPoint3 = yRatio * points[2]!!.y
                val yPoint4 = yRatio * points[3]!!.y

                var shouldCrop = true

                customScanOption?.let { option ->
                    if (customizeFormDetector) {
                        if (option.verifyFormAspectRatio) {
                            // Plus or minus 15 percent: an aspectRatio of 1.4 gives the range 1.19
                            // to 1.61.
                            val range = (aspectRatio - 0.15 * aspectRatio)..(aspectRatio + 0.15 * aspectRatio)
                            // Left-edge height over top-edge width: y1 100, y3 1500, x1 100 and x2
                            // 1100 give 1.4.
                            val ratio = ((yPoint3 - yPoint1) / (xPoint2 - xPoint1)).toDouble()

                            // Boundaries of the tolerance range count as a mismatch
                            if (ratio >= range.endInclusive || ratio <= range.start) {
                                shouldCrop = false
                                customScanOption!!.aspectRatioMismatchAlertDialogOptions?.let {
                                    showExitDialog(it)
                                }
                            }
                        }
                    }
                }
                // A rejected ratio returns false, so the listener is not called and the user gets
                // only the dialog.
                return@fromCallable if (shouldCrop) {
                    val scannedBitmap = OpenCvHelper.getScannedBitmap(
                        originalBitmap,
                        xPoint1, yPoint1,
                        xPoint2, yPoint2,
                        xPoint3, yPoint3,
                        xPoint4, yPoint4
                    )

                    status = true
                    Pair(status, scannedBitmap)

                } else {
                    Pair(false, null)
                }
            } catch (e: Exception) {
                Log.e(logTag, " Get cropped image failed ${e.message}")
                return@fromCallable Pair(status, null)
            }

        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {

            // Every outcome hides the spinner, but only a successful crop reaches the listener.
            hideProgressBar()

            if (it.first && croppedImgListener != null) {
                croppedImgListener.onCroppedImageReady(it.second)
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This frees the full-resolution bitmap and drops any pending decode, rotate or crop work.
        // The container stays usable, since a view made again from the back stack decodes anew.
        bitmap?.recycle()
        bitmap = null
        compositeDisposable.clear()
    }

    /**
     * Shows the scaled bitmap, then runs EdgeDetectCallable with this fragment and that bitmap on
     * the IO thread and passes its result to PolygonPointsConsumer on the main thread; the catch
     * only covers errors raised while building the chain.
     */
    private fun initializeCropping(scaledBitmap: Bitmap) {
        imageView.setImageBitmap(scaledBitmap)

        imageView.visibility = View.VISIBLE
        showProgressBar()

        try {
            compositeDisposable.add(Observable.fromCallable(EdgeDetectCallable(this, scaledBitmap))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(PolygonPointsConsumer(this, scaledBitmap))
            )
        } catch (e: Exception) {
            e.message?.let { it1 -> Log.e("Exception", it1) }
        }
    }

    /**
     * Detects the document corners and keeps them inside the visible area,
     * falling back to default points if the detected shape is not valid
     * */
    internal fun getEdgePoints(tempBitmap: Bitmap): Map<Int, PointF> {
        // A null result becomes an empty matrix, so no points go into ordering.
        val point2f = OpenCvHelper.getPointV2(tempBitmap) ?: MatOfPoint2f()
        val points = point2f.toArray()
        val pointFs = ArrayList<PointF>()
        // Corners are clamped to x in 20..width-50 and y in 70..height-50 using the fields, not
        // the bitmap size: with 1080×1920, a point at (5, 2000) becomes (20, 1870).
        val maxX = width - 50
        val maxY = height - 50

        for (point in points) {
            var x = point.x.toFloat()
            var y = point.y.toFloat()
            if (x <= 20) {
                x = 20f
            }
            if (y <= 70) {
                y = 70f
            }
            if (x >= maxX) {
                x = maxX.toFloat()
            }
            if (y >= maxY) {
                y = maxY.toFloat()
            }
            pointFs.add(PointF(x, y))
        }

        var orderedPoints: Map<Int, PointF> = polygonView.getOrderedPoints(pointFs)
        // A shape that PolygonView rejects is replaced by the inset defaults.
        if (!polygonView.isValidShape(orderedPoints)) {
            orderedPoints = createDefaultPoints(tempBitmap)
        }
        return orderedPoints
    }

    fun hideProgressBar() {
        progressBar?.visibility = View.GONE
    }

    private fun showExitDialog(alertDialogOptions: AlertDialogOptions) {
        // When the activity does not implement the communicator, the dialog request is dropped.
        if (activity is EditFragmentToActivityCommunicator) {
            (activity as EditFragmentToActivityCommunicator).showExitDialog(alertDialogOptions)
        }
    }

    private fun showProgressBar() {
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Corners are inset 50 pixels from the sides and 100 from top and bottom: a 1080×1920 bitmap
     * gives (50,100), (1030,100), (50,1820) and (1030,1820), keyed in the order getCroppedImage
     * expects.
     */
    internal fun createDefaultPoints(tempBitmap: Bitmap): Map<Int, PointF> {
        val pointFMap = HashMap<Int, PointF>()

        pointFMap[0] = PointF(50f, 100f)
        pointFMap[1] = PointF(tempBitmap.width - 50f, 100f)
        pointFMap[2] = PointF(50f, tempBitmap.height - 100f)
        pointFMap[3] = PointF(tempBitmap.width - 50f, tempBitmap.height - 100f)
        return pointFMap
    }
}
