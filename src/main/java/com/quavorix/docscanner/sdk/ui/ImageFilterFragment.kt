/*
 * Lets the user choose a filter for one scanned image, adjust its brightness and contrast, rotate
 * it, and then save or discard it. onViewCreated reads the image path, target size and starting
 * filter from the arguments, decodes and scales the image into originalBitmap, and starts preview
 * preloading on an IO coroutine. Filter choices and rotations render from originalBitmap on an IO
 * coroutine and post the result to imageView on the main thread, cancelling the previous render
 * first. Brightness and contrast changes are drawn at once from the same bitmap. Closing either
 * hides the color control or deletes the source file and reports cancellation.
 */
package com.quavorix.docscanner.sdk.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.scan.imageprocess.ApplyFilterLambda
import app.scan.imageprocess.FilterPreloadLambda
import app.scan.imageprocess.FilterRefreshRunnable
import com.quavorix.customview.ColorControllerView
import com.quavorix.customview.IColorControlValueListener
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.ImageCacheObserver
import com.quavorix.docscanner.sdk.helpers.ImageUtils
import com.quavorix.docscanner.sdk.helpers.ImagesCache
import com.quavorix.docscanner.sdk.helpers.Utils
import com.quavorix.docscanner.sdk.interfaces.IPreviewTemplateClickListener
import com.quavorix.docscanner.sdk.interfaces.IUserImageReadyListener
import com.quavorix.docscanner.sdk.interfaces.MaxMin
import com.quavorix.docscanner.sdk.model.FilterPreview
import com.quavorix.docscanner.sdk.ui.adapter.ImagePreviewAdapter
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A simple [Fragment] subclass.
 * Use the [ImageFilterFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ImageFilterFragment : Fragment(), IPreviewTemplateClickListener,View.OnClickListener,
    IColorControlValueListener {


    private lateinit var imageView: ImageView
    private lateinit var progressBar: ContentLoadingProgressBar

    /**
     * Scaled working copy of the decoded image that every filter render and brightness/contrast
     * change starts from; rotation replaces it.
     */
    internal var originalBitmap: Bitmap? = null
    var defaultFilterType = FilterType.CLEAR
    /**
     * Becomes true only after originalBitmap is built in onViewCreated, and the save button does
     * nothing until then.
     */
    private var imageLoaded = false
    private lateinit var closeImage : ImageView

    private lateinit var doneImageView : ImageView
    private lateinit var colorControlIcon : ImageView

    /**
     * Last values reported by the color control; onPreviewTemplateClicked resets both to the
     * defaults, and showFilterList compares against the defaults to decide whether to re-render
     * the filter.
     */
    var crntBrightness = ColorControllerView.DEFAULT_BRIGHTNESS
    var crntContrast = ColorControllerView.DEFAULT_CONTRAST

    private lateinit var rotateImageView : ImageView
    internal var userImageReadyListener: IUserImageReadyListener? = null

    var previewAdapter : ImagePreviewAdapter? = null

    /**
     * Six previews, listed in the order the horizontal list shows them.
     */
    private val filterPreviews = mutableListOf(
        FilterPreview(FilterType.NONE,FilterType.NONE.displayName),
        FilterPreview(FilterType.AUTO,FilterType.AUTO.displayName),
        FilterPreview(FilterType.CLEAR,FilterType.CLEAR.displayName),
        FilterPreview(FilterType.GREY_SCALE,FilterType.GREY_SCALE.displayName),
        FilterPreview(FilterType.BW1,FilterType.BW1.displayName),
        FilterPreview(FilterType.BW2,FilterType.BW2.displayName),
        )

    private var filterList : RecyclerView? = null
    /**
     * Holds the most recent filter render so that the next selection can cancel it.
     */
    private var filterJob: Job? = null
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)



    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment


        return inflater.inflate(R.layout.fragment_image_filter, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        imageView = view.findViewById(R.id.imageView)
        filterList = view.findViewById<View>(R.id.colorPalletPreview) as RecyclerView
        filterList?.layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
        progressBar = view.findViewById(R.id.progressBar)
        // The argument key is the simple class name of FilterType, so the starting filter is read
        // under "FilterType".
        val argName = FilterType::class.java.simpleName
        // Requires arguments to be set, because a null Bundle makes the !! throw; a missing or
        // null value keeps CLEAR as the default.
        if (arguments?.containsKey(argName)!!
            &&  arguments?.getSerializable(argName) != null
        )
            defaultFilterType = arguments?.getSerializable(argName) as FilterType

        // The adapter gets the enum ordinal as its initially selected position.
        previewAdapter = ImagePreviewAdapter(this,filterPreviews,defaultFilterType.ordinal)

        filterList?.adapter = previewAdapter


        closeImage = view.findViewById(R.id.imgClose)
        doneImageView = view.findViewById(R.id.imgSave)
        colorControlIcon = view.findViewById(R.id.colorControlIcon)
        rotateImageView = view.findViewById(R.id.imgRotate)
        rotateImageView.setOnClickListener(this)
        closeImage.setOnClickListener(this)
        doneImageView.setOnClickListener(this)
        colorControlIcon.setOnClickListener(this)
        ViewModelProviders
            .of(this)
            .get(ImageCacheObserver::class.java)
            .getObserver()
            .observe(viewLifecycleOwner, object : PreviewCacheObserver() {
                // Only a true value triggers a refresh; null and false are ignored, and the
                // observer itself is handed to FilterRefreshRunnable, which can reach the fragment
                // through its field.
                override fun onChanged(hasData: Boolean?) {
                    if (hasData == true)
                        activity?.runOnUiThread(
                            FilterRefreshRunnable(
                                this
                            )
                        )
                }
            })



        showProgressBar()

        // "image_file" must be present, because the !! below throws on a missing path.
        val imagePath = arguments?.getString("image_file")


        val bitmap = BitmapHelper.decodeBitmap(imagePath!!)
        var offset = 0
        if (context != null)
            // Adds 40 dp, converted to pixels, to the requested height; with no context the offset
            // stays 0.
            offset = Utils.convertDpToPixel((2 * 20f), requireContext()).toInt()

        // "Width" and "Height" must both be stored as Int, because the casts fail on a missing
        // value.
        var desiredWidth : Int = arguments?.get("Width") as Int
        var desiredHeight: Int = arguments?.get("Height") as Int

        desiredHeight += offset

        // Aspect ratio after the offset, for example 720 / (1200 + 80) = 0.5625.
        val scale = desiredWidth / desiredHeight.toFloat()


        // Raises small targets for large images: a 3000 px wide bitmap with a 720 px target
        // becomes 900 wide and 900 / 0.5625 = 1600 high, keeping the ratio.
        if (bitmap.width > desiredWidth && bitmap.width > 900 && desiredWidth < 900) {

            desiredWidth = 900
            desiredHeight = (desiredWidth / scale).toInt()
        }

        originalBitmap = BitmapHelper.scaleBitmap(bitmap, desiredWidth, desiredHeight)
        imageLoaded = true

        // Runs in the view's lifecycle scope, so preloading stops when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch (Dispatchers.IO, CoroutineStart.DEFAULT) { FilterPreloadLambda(this@ImageFilterFragment)() }

        // The render posts back through the main thread, which is busy until onViewCreated
        // returns, so the unfiltered bitmap set below shows first and the filtered result replaces
        // it later.
        onPreviewTemplateClicked(defaultFilterType, defaultFilterType.ordinal)


        originalBitmap?.apply {

            imageView.setImageBitmap(this)

        }


    }

    /**
     * Watches the preview cache and refreshes the filter list through FilterRefreshRunnable.
     */
    abstract inner class PreviewCacheObserver : Observer<Boolean?> {
        /**
         * Exposed as a plain field so code given the observer can reach the owning fragment.
         */
        @JvmField val fragment = this@ImageFilterFragment
    }

    fun setUserImageReadyListener(listener: IUserImageReadyListener) {
        userImageReadyListener = listener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {

        // An activity that implements the listener replaces one set earlier through
        // setUserImageReadyListener.
        if (activity is IUserImageReadyListener) {
            userImageReadyListener = activity as IUserImageReadyListener
        }

        val colorControllerView = view?.findViewById<ColorControllerView>(R.id.color_control)

        val layoutParams = colorControllerView?.layoutParams
        val metrics = DisplayMetrics()
        // Real metrics include system decorations, so the color control is stretched to the full
        // physical display width.
        activity?.windowManager?.defaultDisplay?.getRealMetrics(metrics)

        layoutParams?.width = metrics.widthPixels

        colorControllerView?.layoutParams = layoutParams
        colorControllerView?.setValueListener(this)
        super.onActivityCreated(savedInstanceState)

    }

    /**
     * The index argument is not read here; the filter type alone decides the render, which is why
     * callers pass 2 or -1.
     */
    override fun onPreviewTemplateClicked(filterType: FilterType, index : Int) {

        showProgressBar()
        // Resetting the values makes a later showFilterList re-render the filter instead of
        // keeping an adjusted image.
        crntBrightness = ColorControllerView.DEFAULT_BRIGHTNESS
        crntContrast = ColorControllerView.DEFAULT_CONTRAST
        // Only the newest filter may reach the screen, so the one still running is cancelled.
        filterJob?.cancel()
        filterJob = viewLifecycleOwner.lifecycleScope.launch (Dispatchers.IO) {

            // originalBitmap is assigned in onViewCreated before the first call, so the !! holds
            // once the view exists.
            val tempBitmap = Utils.applyFilter(filterType, originalBitmap!!)

            withContext(Dispatchers.Main) {
                // A null result leaves the previous image on screen, but the progress bar is still
                // hidden.
                tempBitmap?.let { imageView.setImageBitmap(tempBitmap) }


                hideProgressBar()
            }
        }
    }



    override fun onDestroyView() {
        // Clears the shared image cache and recycles the working bitmap along with the view. The
        // filter jobs run in the view's scope, which is cancelled before this.
        ImagesCache.getInstance().clearCache()

        originalBitmap?.recycle()
        super.onDestroyView()
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment ImageFilterFragment.
         */
        @JvmStatic
        fun newInstance() =
            ImageFilterFragment().apply {

                // The bundle starts empty; callers must add "image_file", "Width" and "Height"
                // before the view is created, or onViewCreated throws.
                arguments = Bundle()

            }
    }

    fun setFileCanBeDeleted(b: Boolean) {

    }

    override fun onClick(view: View?) {

        when(view?.id){

            R.id.imgSave ->{
                // Taps before the image is loaded are ignored.
                if (imageLoaded){
                    showProgressBar()
                    viewLifecycleOwner.lifecycleScope.launch (Dispatchers.IO, CoroutineStart.DEFAULT) { ApplyFilterLambda(this@ImageFilterFragment)() }
                }
            }

            R.id.imgClose ->{

                val colorControl = requireView().findViewById<ColorControllerView>(R.id.color_control)

                // While the color control is open, close only returns to the filter list and keeps
                // the image file.
                if (colorControl.visibility == View.VISIBLE) {

                    showFilterList()

                    return
                }

                // Deletes the source image before telling the listener that the user cancelled.
                val imagePath = arguments?.getString("image_file")
                imagePath?.apply {
                    val file = File(imagePath)
                    file.delete()
                }

                userImageReadyListener?.onUserCanceled()
            }
            R.id.colorControlIcon -> {

                val colorControl = requireView()
                    .findViewById<ColorControllerView>(R.id.color_control)

                // Only GONE opens the control; the list becomes INVISIBLE so it keeps its layout
                // space. Any other state of the control goes back to the filter list.
                if (colorControl.visibility == View.GONE){
                    filterList?.visibility = View.INVISIBLE

                    colorControl.visibility = View.VISIBLE
                    return
                }


                showFilterList()

            }
            R.id.imgRotate -> {

                originalBitmap?.let { oldBitmap ->

                    showProgressBar()

                    // Always turns the image by 180 degrees, then re-renders the selected filter
                    // and reloads the previews from the rotated bitmap.
                    originalBitmap = ImageUtils.rotateBitmap(oldBitmap,180)

                    onPreviewTemplateClicked(previewAdapter!!.selectedPreviewFilter,2)

                    viewLifecycleOwner.lifecycleScope.launch (Dispatchers.IO, CoroutineStart.DEFAULT) { FilterPreloadLambda(this@ImageFilterFragment)() }

                }

            }

        }


    }

    /**
     * Works on the unfiltered originalBitmap on the calling thread, so while adjusting, the screen
     * shows no filter; at the default values the factor is 1 and the shift 0.
     */
    override fun onValueChanged(brightness: Float, contrast: Float) {
        originalBitmap?.apply {
            val tempBmp = BitmapHelper.changeBitmapContrastBrightness(this, contrast / ColorControllerView.DEFAULT_CONTRAST, brightness - ColorControllerView.DEFAULT_BRIGHTNESS)
            imageView.setImageBitmap(tempBmp)
            crntBrightness = brightness
            crntContrast = contrast

        }
    }

    /**
     * Swaps the color control for the filter list. If no adjustment is left, it re-renders the
     * selected filter, because onValueChanged drew over the filtered image; otherwise the adjusted
     * image stays.
     */
    private  fun showFilterList(){

        filterList?.visibility = View.VISIBLE

        val colorControl = requireView().
        findViewById<ColorControllerView>(R.id.color_control)

        colorControl.visibility = View.GONE


        if (crntBrightness == ColorControllerView.DEFAULT_BRIGHTNESS && crntContrast == ColorControllerView.DEFAULT_CONTRAST ){


            previewAdapter?.apply {

                onPreviewTemplateClicked(selectedPreviewFilter,-1)
            }

        }

    }

    private  fun showProgressBar(){
        progressBar.visibility = View.VISIBLE

    }

    internal fun hideProgressBar(){
        progressBar.visibility = View.GONE
    }

    /**
     * Scales the bitmap down to the preferred form width and, when a preferred
     * brightness range is given, shifts the brightness into that range.
     */
    internal fun checkAndApplyCustomFormConstraints(bitmap: Bitmap?): Bitmap? {
        // Returns the input unchanged when the bitmap or the arguments are null.
        var result = bitmap
        val args = arguments
        if (bitmap != null && args != null) {
            val brightnessRange = args.getParcelable<MaxMin>("FormPreferredBrightnessRange")
            // A missing "formprefwidth" gives -1, which skips scaling, and only wider bitmaps are
            // shrunk.
            val preferredWidth = args.getInt("formprefwidth", -1)
            val scaledBitmap = if (preferredWidth > 0 && bitmap.width > preferredWidth) {
                // Keeps the aspect ratio, for example 2000 x 3000 with a preferred width of 1000
                // gives 1500.
                val preferredHeight = bitmap.height.toFloat() / bitmap.width * preferredWidth
                BitmapHelper.scaleBitmap(bitmap, preferredWidth, preferredHeight.toInt())
            } else {
                bitmap
            }
            result = scaledBitmap
            if (brightnessRange != null) {
                val yuv = ImageUtils.calculateYUV(scaledBitmap)
                Log.d("ImageFilterFragment", "YUV: B4 Brightness" + yuv[0])
                val brightness = yuv[0]
                // Needs a valid range and a positive brightness, and acts only when brightness
                // falls at or outside either bound.
                if (brightnessRange.max > brightnessRange.min && brightness > 0
                    && (brightness <= brightnessRange.min || brightness >= brightnessRange.max)) {
                    // Aims 10 below the maximum: with range 80 to 200, brightness 50 gives a shift
                    // of 140 and brightness 230 gives -40; contrast stays at factor 1.
                    val brightnessShift = brightnessRange.max - 10 - brightness
                    result = BitmapHelper.changeBitmapContrastBrightness(scaledBitmap, 1f, brightnessShift.toFloat())
                }
            }
        }
        return result
    }
}
