/*
 * RideStatus holds a driver's id and position, along with a "g" string, for the ridestatus table.
 * It orders statuses by driverId, can copy itself, and counts as empty when its coordinates are
 * unset.
 */
package com.belnovo.oops.models

import com.belnovo.oops.constants.DBInfo
import com.google.firebase.database.Exclude
import java.util.HashMap

class RideStatus() : Comparable<RideStatus> {

    var driverId: String = ""
    var g: String? = ""
    var latitude = 0.0
    var longitude = 0.0

    companion object {

        val TBL_NAME_RIDESTATUS = "ridestatus"

        /**
         * Builds a new instance and copies all four fields across.
         */
        fun copyData(riderstatus: RideStatus): RideStatus {

            val result = RideStatus()

            result.g = riderstatus.g
            result.latitude = riderstatus.latitude
            result.longitude = riderstatus.longitude
            result.driverId = riderstatus.driverId

            return result
        }

        /**
         * True for null, or when both coordinates are exactly 0.0. A status at latitude 0.0 and
         * longitude 5.0 is not empty.
         */
        fun isEmpty(ride: RideStatus?): Boolean {

            return ride == null || (ride.latitude == 0.0 && ride.longitude == 0.0)
        }
    }

    /**
     * Writes only "g", latitude and longitude, so driverId is left out of the map.
     */
    @Exclude
    fun toMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()

        result.put("g", g)
        result.put(DBInfo.RIDESTATUS_LATITUDE, latitude)
        result.put(DBInfo.RIDESTATUS_LONGITUDE, longitude)

        return result
    }

    // Ordered by driver id, one status per driver
    override fun compareTo(other: RideStatus): Int {
        return driverId.compareTo(other.driverId)
    }
}
