/*
 * Ride describes a ride request between a customer and an optional driver, with pickup and
 * delivery places, a fee, a tip and instructions. The Parcel constructor and writeToParcel carry
 * it between Android components. toRequestMap and toAcceptMap build database maps for the request
 * and accept tables. Ride.isEmpty checks that the required fields are filled before a ride is
 * used.
 */
package com.belnovo.oops.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.belnovo.oops.constants.DBInfo
import com.google.firebase.database.Exclude
import java.util.HashMap

class Ride() : Comparable<Ride>, Parcelable {

    var customerId = ""
    /**
     * Nullable, unlike customerId, so a ride can exist with no driver set.
     */
    var driverId: String? = ""
    var latitude = 0.0
    var longitude = 0.0
    var pickup = GooglePlace()
    var delivery = GooglePlace()
    var fee = 0.0
    var tip = 0.0
    var instructions = ""

    /**
     * Mirrors the field order of writeToParcel, and reads the nested places with GooglePlace's
     * class loader.
     */
    constructor(parcel: Parcel) : this() {

        customerId = parcel.readString()
        driverId = parcel.readString()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        pickup = parcel.readParcelable(GooglePlace::class.java.classLoader)
        delivery = parcel.readParcelable(GooglePlace::class.java.classLoader)
        fee = parcel.readDouble()
        tip = parcel.readDouble()
        instructions = parcel.readString()
    }

    companion object {

        val TBL_NAME_REQUEST = "request"
        val TBL_NAME_ACCEPT = "accept"
        val TBL_NAME_PICKED = "picked"

        @JvmField val CREATOR = object : Parcelable.Creator<Ride> {
            override fun createFromParcel(source: Parcel): Ride = Ride(source)
            override fun newArray(size: Int): Array<Ride?> = arrayOfNulls(size)
        }

        /**
         * Returns true if any required part is missing: blank instructions or customerId, a fee of
         * zero or less, or a pickup or delivery that GooglePlace.isEmpty rejects. For example, a
         * fee of 0.0 makes the ride empty even when everything else is set. Tip, driverId and
         * coordinates are not checked.
         */
        fun isEmpty(ride: Ride): Boolean {
            return (TextUtils.isEmpty(ride.instructions) || TextUtils.isEmpty(ride.customerId) || ride.fee <= 0 || GooglePlace.isEmpty(
                ride.pickup
            ) || GooglePlace.isEmpty(ride.delivery))
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each write uses a safe call, so a null parcel writes nothing. The write order must match the
     * Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel?, flags: Int) {

        parcel?.writeString(customerId)
        parcel?.writeString(driverId)
        parcel?.writeDouble(latitude)
        parcel?.writeDouble(longitude)
        parcel?.writeParcelable(pickup, flags)
        parcel?.writeParcelable(delivery, flags)
        parcel?.writeDouble(fee)
        parcel?.writeDouble(tip)
        parcel?.writeString(instructions)
    }

    /**
     * toRequestMap and toAcceptMap put the same nine values under REQUEST_ and ACCEPT_ keys from
     * DBInfo. Pickup and delivery go in as GooglePlace objects, not as nested maps.
     */
    @Exclude
    fun toRequestMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()

        result.put(DBInfo.REQUEST_CUSTOMERID, customerId)
        result.put(DBInfo.REQUEST_DRIVERID, driverId)
        result.put(DBInfo.REQUEST_LATITUDE, latitude)
        result.put(DBInfo.REQUEST_LONGITUDE, longitude)
        result.put(DBInfo.REQUEST_PICKUP, pickup)
        result.put(DBInfo.REQUEST_DELIVERY, delivery)
        result.put(DBInfo.REQUEST_FEE, fee)
        result.put(DBInfo.REQUEST_TIP, tip)
        result.put(DBInfo.REQUEST_INSTRUCTIONS, instructions)

        return result
    }

    @Exclude
    fun toAcceptMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()

        result.put(DBInfo.ACCEPT_CUSTOMERID, customerId)
        result.put(DBInfo.ACCEPT_DRIVERID, driverId)
        result.put(DBInfo.ACCEPT_LATITUDE, latitude)
        result.put(DBInfo.ACCEPT_LONGITUDE, longitude)
        result.put(DBInfo.ACCEPT_PICKUP, pickup)
        result.put(DBInfo.ACCEPT_DELIVERY, delivery)
        result.put(DBInfo.ACCEPT_FEE, fee)
        result.put(DBInfo.ACCEPT_TIP, tip)
        result.put(DBInfo.ACCEPT_INSTRUCTIONS, instructions)

        return result
    }

    override fun compareTo(other: Ride): Int {
        return 1
    }
}
