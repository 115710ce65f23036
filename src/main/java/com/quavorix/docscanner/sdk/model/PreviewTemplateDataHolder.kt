package com.quavorix.docscanner.sdk.model

import android.graphics.Bitmap
import android.graphics.ColorMatrix

/**
 * Bundles a size value with lists of bitmaps, color matrices and preview names.
 */
data class PreviewTemplateDataHolder(
    val dataSize:Int,
    val bitmapList:List<Bitmap>,
    val colorMatrixList:List<ColorMatrix>,
    val previewNameList:List<String>
)
