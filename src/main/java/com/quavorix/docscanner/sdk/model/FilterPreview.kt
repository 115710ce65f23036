package com.quavorix.docscanner.sdk.model

import com.quavorix.docscanner.sdk.enums.FilterType

/**
 * Value pairing a FilterType with its display name, compared by data-class equality.
 */
data class FilterPreview(
    val filterType: FilterType,
    val previewName:String
)
