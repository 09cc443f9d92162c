/*
 * Stores a customer's id and coordinates, flattens them into a DBInfo-keyed map for the Firebase
 * database, and offers a static check for entries without usable data.
 */
package com.belnovo.oops.models

import android.support.annotation.NonNull
import android.text.TextUtils
import com.belnovo.oops.constants.DBInfo
import com.google.firebase.database.Exclude

class CustomerStatus: Comparable<CustomerStatus> {

    companion object {

        val TBL_NAME_CUSTOMERSTATUS = "customerstatus"

        /**
         * A null status returns false; otherwise it counts as empty when the id is null or empty,
         * or both coordinates are exactly 0.0.
         */
        fun isEmpty(status: CustomerStatus?): Boolean {
            status?.run {
                return TextUtils.isEmpty(customerId) || (latitude == 0.0 && longitude == 0.0)
            }
            return false
        }
    }

    var customerId: String? = ""
    var latitude = 0.0
    var longitude = 0.0


    @Exclude
    fun toMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        result[DBInfo.CUSTOMERSTATUS_CUSTOMERID] = customerId
        result[DBInfo.CUSTOMERSTATUS_LATITUDE] = latitude
        result[DBInfo.CUSTOMERSTATUS_LONGITUDE] = longitude
        return result
    }

    override fun compareTo(@NonNull other: CustomerStatus): Int {
        return 1
    }
}
