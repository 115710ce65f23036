/*
 * Immutable pair of integers, max and min, made Parcelable so it can travel in a Bundle or Intent.
 */
package com.quavorix.docscanner.sdk.interfaces

import android.os.Parcel
import android.os.Parcelable

class MaxMin(val max: Int, val min: Int) : Parcelable {
    /**
     * Reads max and then min, the same order writeToParcel writes them; swapping either side would
     * silently exchange the two values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(max)
        parcel.writeInt(min)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MaxMin> {
        override fun createFromParcel(parcel: Parcel): MaxMin {
            return MaxMin(parcel)
        }

        override fun newArray(size: Int): Array<MaxMin?> {
            return arrayOfNulls(size)
        }
    }
}
