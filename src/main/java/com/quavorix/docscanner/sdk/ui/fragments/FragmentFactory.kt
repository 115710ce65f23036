package com.quavorix.docscanner.sdk.ui.fragments

import com.quavorix.docscanner.sdk.camera.ICameraControl
import com.quavorix.docscanner.sdk.enums.DocScanTypes

class FragmentFactory {
    companion object {
        fun getCameraControl(docScanTypes: DocScanTypes, optionalValue: Any? = null): ICameraControl {
            return when (docScanTypes) {

                DocScanTypes.Document_FORM -> {
                    // Document_FORM requires optionalValue to be a Double; null or any other type
                    // makes this cast throw.
                    CustomFormCaptureFragment.newInstance(optionalValue as Double)
                }
                else -> {
                    DocumentCaptureFragment.newInstance()
                }
            }
        }
    }
}
