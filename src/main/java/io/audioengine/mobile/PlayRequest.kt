/*
 * Holds the license, content id, part, chapter, start position and speed of a playback request,
 * and can travel in an Android Parcel. Position defaults to 0 and speed to 1.
 */
package io.audioengine.mobile

import android.os.Parcel
import android.os.Parcelable

data class PlayRequest(
    val license: String,
    val contentId: String,
    val part: Int,
    val chapter: Int,
    val position: Long = 0,
    val speed: Float = 1f
) : Parcelable {

    /**
     * Creates from a parcel.
     *
     * @param parcel The incoming parcel.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong(),
        parcel.readFloat()
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in the exact order the private parcel constructor reads them. That
     * constructor asserts both strings are non-null with !!, which the non-null properties
     * guarantee.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(license)
        parcel.writeString(contentId)
        parcel.writeInt(part)
        parcel.writeInt(chapter)
        parcel.writeLong(position)
        parcel.writeFloat(speed)
    }

    companion object {

        /**
         * Creator for Parcelable which restores a PlayRequest from a Parcel.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<PlayRequest> {

            override fun createFromParcel(parcel: Parcel): PlayRequest? {
                return PlayRequest(parcel)
            }

            override fun newArray(size: Int): Array<PlayRequest?> {
                return arrayOfNulls(size)
            }

        }

    }
}
