/*
 * Binds a list of filter previews to RecyclerView rows, each showing a name, a cached preview
 * bitmap or a loading spinner, and a check mark on the selected row. The selection lives in
 * _selectedIndex. Setting selectedIndex from outside refreshes every row. A tap on a loaded,
 * clickable preview updates the index, passes the filter and index to the listener, then rebinds
 * every row so the check mark moves. Bitmaps come from the ImagesCache returned by getInstance(),
 * looked up by filter type on each bind.
 */
package com.quavorix.docscanner.sdk.ui.adapter

import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.quavorix.docscanner.sdk.R
import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.helpers.ImagesCache
import com.quavorix.docscanner.sdk.interfaces.IPreviewTemplateClickListener
import com.quavorix.docscanner.sdk.model.FilterPreview

class ImagePreviewAdapter(
    val previewTemplateClickListener: IPreviewTemplateClickListener,
    val previewList: List<FilterPreview>,
    val defaultSelectedIndex: Int) : RecyclerView.Adapter<ImagePreviewAdapter.ImgPreViewHolder>() {
    // backing value, updated on click without a full refresh
    private var _selectedIndex: Int = defaultSelectedIndex
    /**
     * Setting this from outside rebinds every row; the tap handler writes _selectedIndex directly
     * and sends its own notification.
     */
    var selectedIndex: Int
    get() = _selectedIndex
    set(value) {
        _selectedIndex = value
        notifyDataSetChanged()
    }//default index
    /**
     * Throws IndexOutOfBoundsException when previewList is empty or the index is past its end,
     * e.g. defaultSelectedIndex 5 with 3 previews.
     */
    val selectedPreviewFilter: FilterType
        get() = previewList[selectedIndex].filterType

    /**
     * When false, taps on previews are ignored and the selection stays put.
     */
    var isClickable = true

    var imagesCache: ImagesCache = ImagesCache.getInstance()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImgPreViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.preview_layout, parent, false)
        return ImgPreViewHolder(view)
    }

    override fun getItemCount(): Int = previewList.size

    override fun onBindViewHolder(holder: ImgPreViewHolder, position: Int) {
        val preview = previewList[holder.adapterPosition]
        holder.palletName?.text = preview.previewName


        //cache image
        val imageFromWarehouse: Bitmap? = imagesCache.getImageFromWarehouse(preview.filterType)
        // A missing bitmap shows the spinner and clears any image left from a recycled row; the
        // row fills in only when it is bound again after the cache has the image.
        if (imageFromWarehouse != null) {
            holder.previewImg?.setImageBitmap(imageFromWarehouse)
            holder.loadingProgressBar?.setVisibility(View.GONE)
        } else {

            holder.loadingProgressBar?.setVisibility(View.VISIBLE)
            holder.previewImg?.setImageBitmap(null)
        }

        // checkMark
        if (selectedIndex == holder.adapterPosition) {
            holder.checkMark?.setVisibility(View.VISIBLE)
        } else {
            holder.checkMark?.setVisibility(View.GONE)
        }
        holder.previewImg?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if(!isClickable){
                    return
                }
                // A row still waiting for its bitmap cannot be selected.
                if(holder.loadingProgressBar?.visibility == View.VISIBLE){
                    return
                }
                // The selection and the listener only change while the holder still has a
                // position in the adapter.
                if (holder.adapterPosition >= 0) {
                    _selectedIndex = holder.adapterPosition
                    previewTemplateClickListener.onPreviewTemplateClicked(
                        previewList[holder.adapterPosition].filterType,
                        _selectedIndex
                    )
                    // Rebinding every row hides the old check mark and shows the new one; with 4
                    // previews this rebinds positions 0 to 3.
                    notifyItemRangeChanged(0, getItemCount())
                }
            }
        })
    }

    class ImgPreViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var palletName: TextView? = v.findViewById(R.id.palletName)
        var previewImg: ImageView? = v.findViewById(R.id.previewImg)
        var checkMark: ImageView? = v.findViewById(R.id.check_mark)
        var loadingProgressBar : ContentLoadingProgressBar?= v.findViewById(R.id.loading)
        init {
            //Change the color of CheckMark
            val background = checkMark!!.background
            if (background is GradientDrawable) {
                val typedValue = TypedValue()
                val theme = v.context.theme
                // The theme's colorAccent is resolved into typedValue, and its data is used as the
                // color; only a GradientDrawable background is recolored.
                theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
                @ColorInt val color = typedValue.data
                background.setColor(color)
            }
        }
    }
}
