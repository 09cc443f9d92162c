/*
 * Report holds one report record and moves it two ways: through an Android Parcel between
 * components, and into the Firebase database as a key/value map. The Parcel constructor and
 * writeToParcel must handle the same seven fields in the same order. toMap keys each field by a
 * DBInfo constant.
 */
package com.belnovo.oops.models

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.oops.constants.DBInfo
import com.google.firebase.database.Exclude
import java.util.HashMap

class Report() : Parcelable {

    var reporterID = ""
    var reporterName = ""
    var reporteeID = ""
    var reporteeName = ""
    /**
     * Defaults to TYPE_PROFILE; the companion defines TYPE_PARKING, TYPE_MESSAGE and TYPE_PROFILE
     * as the values used here.
     */
    var type = TYPE_PROFILE
    var time: Long = 0
    var content = ""

    companion object {

        val TABLE_NAME = "reports"
        val TYPE_PARKING = "parking"
        val TYPE_MESSAGE = "message"
        val TYPE_PROFILE = "profile"

        /**
         * Android uses CREATOR to rebuild a Report from a Parcel by calling the Parcel
         * constructor, and to allocate typed arrays.
         */
        @JvmField val CREATOR: Parcelable.Creator<Report> = object : Parcelable.Creator<Report> {
            override fun createFromParcel(source: Parcel): Report = Report(source)
            override fun newArray(size: Int): Array<Report?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; moving one read or write out of
     * step would put values into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {

        reporterID = parcel.readString()
        reporterName = parcel.readString()
        reporteeID = parcel.readString()
        reporteeName = parcel.readString()
        type = parcel.readString()
        time = parcel.readLong()
        content = parcel.readString()
    }

    @Exclude
    fun toMap(): Map<String, Any?> {

        val result = HashMap<String, Any?>()

        result.put(DBInfo.REPORT_REPORTERID, reporterID)
        result.put(DBInfo.REPORT_REPORTERNAME, reporterName)
        result.put(DBInfo.REPORT_REPORTEEID, reporteeID)
        result.put(DBInfo.REPORT_REPORTEENAME, reporteeName)
        result.put(DBInfo.REPORT_TYPE, type)
        result.put(DBInfo.REPORT_TIME, time)
        result.put(DBInfo.REPORT_CONTENT, content)

        return result
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {

        writeString(reporterID)
        writeString(reporterName)
        writeString(reporteeID)
        writeString(reporteeName)
        writeString(type)
        writeLong(time)
        writeString(content)
    }
}
