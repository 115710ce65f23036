// Stands in for com.esafirm.imagepicker's Image model (not served): a picked image's path, Parcelable.
package com.esafirm.imagepicker.model

import android.os.Parcel
import android.os.Parcelable

class Image(val path: String) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(path)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel) = Image(source.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<Image>(size)
        }
    }
}
