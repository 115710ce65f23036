/*
 * Reports which FilterType preview was clicked, together with its position index.
 */
package com.quavorix.docscanner.sdk.interfaces

import com.quavorix.docscanner.sdk.enums.FilterType

interface IPreviewTemplateClickListener {
    fun onPreviewTemplateClicked(filterType: FilterType, index: Int)
}
