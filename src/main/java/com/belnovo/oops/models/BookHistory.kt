/*
 * Holds one booking record (ids, pickup and delivery places, cost, time, instructions) that can be
 * passed between Android components as a Parcel. writeToParcel writes the fields in a fixed order,
 * and the Parcel constructor, reached through CREATOR, reads them back in that same order, so the
 * two must change together. Comparison looks only at time.
 */
package com.belnovo.oops.models

import android.os.Parcel
import android.os.Parcelable

class BookHistory() : Parcelable, Comparable<BookHistory> {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BookHistory> = object : Parcelable.Creator<BookHistory> {
            override fun createFromParcel(parcel: Parcel): BookHistory {
                return BookHistory(parcel)
            }

            override fun newArray(size: Int): Array<BookHistory?> {
                return arrayOfNulls(size)
            }
        }
    }

    var bookId = ""                                 // Parcel
    var customerId = ""                             // Parcel
    var driverId = ""                               // Parcel
    var pickup: GooglePlace = GooglePlace()         // Parcel
    var delivery: GooglePlace = GooglePlace()       // Parcel
    var cost = 0.0                                  // Parcel
    var time: Long = 0                              // Parcel
    var instructions = ""                           // Parcel

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the two nested places are
     * rebuilt through GooglePlace's CREATOR, found via its class loader.
     */
    constructor(parcel: Parcel) : this() {
        bookId              = parcel.readString()
        customerId          = parcel.readString()
        driverId            = parcel.readString()
        pickup              = parcel.readParcelable(GooglePlace::class.java.classLoader)
        delivery            = parcel.readParcelable(GooglePlace::class.java.classLoader)
        cost                = parcel.readDouble()
        time                = parcel.readLong()
        instructions        = parcel.readString()
    }

    // Newest entries sort first
    override fun compareTo(other: BookHistory): Int {
        // Equal times leave 0; e.g. times 200 and 100 give -1, so 200 sorts ahead of 100.
        var i = 0
        if(time > other.time) {
            i = -1
        } else if (time < other.time) {
            i = 1
        }

        return i
    }

    override fun writeToParcel(parcel: Parcel?, flags: Int) {
        // With a null parcel every safe call is skipped and nothing is written.
        parcel?.writeString(bookId)
        parcel?.writeString(customerId)
        parcel?.writeString(driverId)
        parcel?.writeParcelable(pickup, flags)
        parcel?.writeParcelable(delivery, flags)
        parcel?.writeDouble(cost)
        parcel?.writeLong(time)
        parcel?.writeString(instructions)
    }

    override fun describeContents(): Int {
        return 0
    }
}
