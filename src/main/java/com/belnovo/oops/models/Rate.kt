/*
 * Holds one rating entry (user id, title, content, an integer rate, a time and an id), passed
 * between Android components as a Parcelable and written out through toMap under DBInfo keys.
 * compareTo orders entries newest first by time, and copyData makes a field-by-field copy.
 */
package com.belnovo.oops.models

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.oops.constants.DBInfo
import com.google.firebase.database.Exclude
import kotlin.jvm.JvmField

class Rate() : Parcelable, Comparable<Rate> {
    var userId = ""
    var rateContent = ""
    var rateTitle = ""
    var rate = 0
    var time: Long = 0
    var rateId = ""

    companion object {
        val TABLE_NAME = "rates"
        @JvmField
        val CREATOR: Parcelable.Creator<Rate> = object : Parcelable.Creator<Rate> {
            override fun createFromParcel(input: Parcel): Rate {
                return Rate(input)
            }

            override fun newArray(size: Int): Array<Rate?> {
                return arrayOfNulls(size)
            }
        }

        fun copyData(rate: Rate): Rate {
            val result = Rate()
            result.userId = rate.userId
            result.rateTitle = rate.rateTitle
            result.rateContent = rate.rateContent
            result.rate = rate.rate
            result.time = rate.time
            result.rateId = rate.rateId
            return result
        }
    }

    protected constructor(input: Parcel) : this() {
        // Reads title before content, which matches writeToParcel rather than the order the fields
        // are declared in. The sequence of strings, the int and the long must mirror the writes
        // exactly.
        userId = input.readString()
        rateTitle = input.readString()
        rateContent = input.readString()
        rate = input.readInt()
        time = input.readLong()
        rateId = input.readString()
    }

    @Exclude
    fun toMap(): Map<String, Any> {
        // The map holds all six fields, with rate stored as an Int and time as a Long. @Exclude
        // keeps Firebase's mapper from treating this method as a property.
        val result = HashMap<String, Any>()
        result[DBInfo.RATE_USERID] = userId
        result[DBInfo.RATE_TITLE] = rateTitle
        result[DBInfo.RATE_CONTENT] = rateContent
        result[DBInfo.RATE_RATE] = rate
        result[DBInfo.RATE_TIME] = time
        result[DBInfo.RATE_RATEID] = rateId
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(rateTitle)
        parcel.writeString(rateContent)
        parcel.writeInt(rate)
        parcel.writeLong(time)
        parcel.writeString(rateId)
    }

    override fun compareTo(rate: Rate): Int {
        // The larger time gives -1 and so sorts first: times 9 and 5 order as 9 then 5. Equal
        // times return 0.
        return if (this.time > rate.time) -1 else if (this.time < rate.time) 1 else 0
    }
}
