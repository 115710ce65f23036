package com.quavorix.docscanner.sdk.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable validation settings: a flag for checking the form's aspect ratio, plus two optional
 * nested AlertDialogOptions, one for a ratio mismatch and one for scan errors. Each nested object
 * is written with the parent's flags and read back through its own CREATOR.
 */
class CustomScanValidationOption() : Parcelable {
    var verifyFormAspectRatio:Boolean = false
    var aspectRatioMismatchAlertDialogOptions:AlertDialogOptions?=null
    /** this alert dialog options is used when a scanning error occurs.*/
    var scanErrorAlertDialogOptions:AlertDialogOptions?=null

    constructor(parcel: Parcel) : this() {
        verifyFormAspectRatio = parcel.readByte() != 0.toByte()
        // Both dialogs have the same type, so reading them in a different order from
        // writeParcelable would swap them without any error. A null written for either one reads
        // back as null.
        aspectRatioMismatchAlertDialogOptions = parcel.readParcelable(AlertDialogOptions::class.java.classLoader)
        scanErrorAlertDialogOptions = parcel.readParcelable(AlertDialogOptions::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (verifyFormAspectRatio) 1 else 0)
        parcel.writeParcelable(aspectRatioMismatchAlertDialogOptions, flags)
        parcel.writeParcelable(scanErrorAlertDialogOptions, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomScanValidationOption> {
        override fun createFromParcel(parcel: Parcel): CustomScanValidationOption {
            return CustomScanValidationOption(parcel)
        }

        override fun newArray(size: Int): Array<CustomScanValidationOption?> {
            return arrayOfNulls(size)
        }
    }

}
