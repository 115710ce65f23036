package com.quavorix.docscanner.sdk.interfaces

import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.enums.FormLogoPosition
import com.quavorix.docscanner.sdk.model.CustomScanValidationOption

/**
 * Implement this for custom form profile scanning
 */
interface ICustomFormScanner {
    /** Ratio should be a precalculated division of form's Width/Height*/
    fun getFormWidthToHeightRatio():Double

    /** [See FormLogoPosition's Doc][FormLogoPosition]*/
    fun getFormLogoPosition():FormLogoPosition

    /** Pass a drawable resource id of your logo */
    fun getLogoResourceDrawable():Int

    /** Logo text to use if you don't have any logo */
    fun getLogoTextIfAny():String

    /** Scanner Validation Options like the aspect ratio validation of the scanned form */
    fun getCustomScanValidationOptions(): CustomScanValidationOption?

    /** Set a filter that suits the form most.*/
    fun getDefaultFilter():FilterType

    /** Message to display in the Camera UI*/
    fun getCameraToastMessage():String{
        // The default text names one specific form; override it for any other form.
        return "Place the NACH Form inside this box"
    }

    /** Set a DPI for the file,
     * the higher the value the larger the file size*/
    fun getPreferredResolutionInDPI():Int{
        // Used when not overridden; higher values give larger files.
        return 96
    }

    /** This will be the width of the file in pixel */
    fun getPreferredWidth():Int

    /** Set a preffered quality for the final image that is being written to the disk
     * From 0 to 100.
     * 0 being minimal quality, high compression and small size
     * 100 being outstanding quality, large size*/
    fun getPreferredJpegQuality():Int {
        // Default when not overridden. Overrides should stay within the documented range of 0 to
        // 100.
        return 80
    }

    /** Preferred brightness range, see [MaxMin.max] and [MaxMin.min]*/
    fun getPreferredBrightnessRange():MaxMin
}
