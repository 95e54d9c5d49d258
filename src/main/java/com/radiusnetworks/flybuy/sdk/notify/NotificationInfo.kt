/*
 * Holds a notification's title, message and optional string map, and flattens it into an Android
 * Parcel and back. writeToParcel writes the two strings, then a flag of 1 with a count and
 * key/value pairs, or 0 when data is null. ParcelCreator reads in that same order, so both sides
 * must change together.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.os.Parcel
import android.os.Parcelable

/**
 * Information for the notification
 */
data class NotificationInfo(
    val title: String,
    val message: String,
    val data: Map<String, String>? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(title)
            writeString(message)

            // The flag keeps a null map apart from an empty one: an empty map writes 1 and then a
            // size of 0.
            data?.let {
                writeInt(1)
                writeInt(it.size)
                it.forEach { data ->
                    writeString(data.key)
                    writeString(data.value)
                }
            } ?: writeInt(0)
        }
    }

    companion object {
        @JvmField
        val CREATOR = ParcelCreator()
    }

    class ParcelCreator : Parcelable.Creator<NotificationInfo> {
        override fun createFromParcel(source: Parcel): NotificationInfo {
            return with(source) {
                val title = readString()!!
                val message = readString()!!
                // Pairs go into a LinkedHashMap, keeping their written order, and any null string
                // read throws through the !!.
                val data: MutableMap<String, String>? = if (readInt() != 0) {
                    var dataCounter = readInt()
                    LinkedHashMap<String, String>(dataCounter).also {
                        while (dataCounter != 0) {
                            it[readString()!!] = readString()!!
                            dataCounter -= 1
                        }
                    }
                } else {
                    null
                }
                NotificationInfo(title = title, message = message, data = data)
            }
        }

        override fun newArray(size: Int): Array<NotificationInfo?> {
            return arrayOfNulls(size)
        }
    }
}
