package com.quavorix.docscanner.sdk.interfaces

import com.quavorix.docscanner.sdk.enums.FilterType
import com.quavorix.docscanner.sdk.enums.FormLogoPosition
import com.quavorix.docscanner.sdk.model.CustomScanValidationOption

/**
 * Implement this for custom form profile scanning
 */
interface ICustomFormScanner {
    /** Ratio should be a precalculated division of form's Width/Height*/
    val formWidthToHeightRatio:Double

    /** [See FormLogoPosition's Doc][FormLogoPosition]*/
    val formLogoPosition:FormLogoPosition

    /** Pass a drawable resource id of your logo */
    val logoResourceDrawable:Int

    /** Logo text to use if you don't have any logo */
    val logoTextIfAny:String

    /** Scanner Validation Options like the aspect ratio validation of the scanned form */
    val customScanValidationOptions: CustomScanValidationOption?

    /** Set a filter that suits the form most.*/
    val defaultFilter:FilterType

    /** Message to display in the Camera UI*/
    val cameraToastMessage:String get() {
        // The default text names one specific form; override it for any other form.
        return "Place the NACH Form inside this box"
    }

    /** Set a DPI for the file,
     * the higher the value the larger the file size*/
    val preferredResolutionInDPI:Int get() {
        // Used when not overridden; higher values give larger files.
        return 96
    }

    /** This will be the width of the file in pixel */
    val preferredWidth:Int

    /** Set a preffered quality for the final image that is being written to the disk
     * From 0 to 100.
     * 0 being minimal quality, high compression and small size
     * 100 being outstanding quality, large size*/
    val preferredJpegQuality:Int get() {
        // Default when not overridden. Overrides should stay within the documented range of 0 to
        // 100.
        return 80
    }

    /** Preferred brightness range, see [MaxMin.max] and [MaxMin.min]*/
    val preferredBrightnessRange:MaxMin
}
