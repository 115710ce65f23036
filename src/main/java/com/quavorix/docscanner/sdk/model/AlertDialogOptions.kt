/*
 * Mutable settings for an alert dialog that can be sent through a Parcel. Defaults are: shown, not
 * cancellable, and every text null.
 */
package com.quavorix.docscanner.sdk.model

import android.os.Parcel
import android.os.Parcelable

class AlertDialogOptions() : Parcelable {
    var showDialog:Boolean = true
    var positiveButtonText:String?=null
    var negativeButtonText:String?=null
    var alertMessage:String?=null
    var alertTitle:String?=null
    var cancellable:Boolean = false

    constructor(parcel: Parcel) : this() {
        // Booleans travel as one byte each: 1 for true and 0 for false. Any nonzero byte reads
        // back as true.
        showDialog = parcel.readByte() != 0.toByte()
        // Fields are read in exactly the order writeToParcel writes them. The nullable strings
        // survive the trip, because Parcel.writeString accepts null and readString returns null
        // for it.
        positiveButtonText = parcel.readString()
        negativeButtonText = parcel.readString()
        alertMessage = parcel.readString()
        alertTitle = parcel.readString()
        cancellable = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (showDialog) 1 else 0)
        parcel.writeString(positiveButtonText)
        parcel.writeString(negativeButtonText)
        parcel.writeString(alertMessage)
        parcel.writeString(alertTitle)
        parcel.writeByte(if (cancellable) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AlertDialogOptions> {
        override fun createFromParcel(parcel: Parcel): AlertDialogOptions {
            return AlertDialogOptions(parcel)
        }

        override fun newArray(size: Int): Array<AlertDialogOptions?> {
            return arrayOfNulls(size)
        }
    }
}
