/*
 * Gathers the string keys for table and storage names and for record fields, so callers share one
 * spelling instead of repeating literals. Some table names are read from constants on the model
 * classes, so their values are defined there and only mirrored here. Field keys are grouped by
 * record kind, and several groups reuse the same string, so constants with different prefixes can
 * name one key. Every member is a plain val, not const val, so values are read when the object
 * initialises rather than inlined at compile time.
 */
package com.belnovo.oops.constants

import com.belnovo.oops.models.Channel
import com.belnovo.oops.models.CustomerStatus
import com.belnovo.oops.models.Rate
import com.belnovo.oops.models.Report
import com.belnovo.oops.models.Ride
import com.belnovo.oops.models.RideStatus
import com.belnovo.oops.models.StripeModel
import com.belnovo.oops.models.User

/**
 * As a Kotlin object this has one instance whose initialiser runs on first access, and that
 * initialiser reads the model-class constants referenced below.
 */
object DBInfo {
    val TBL_EMAIL: String = "emaillist"
    /**
     * Delegated to User, so the user table's name is changed in User.TABLE_NAME and TBL_USER and
     * TBL_STORAGE_USER both follow it.
     */
    val TBL_USER: String = User.TABLE_NAME
    val TBL_STORAGE_USER: String     = User.PROFILE_TABLE_NAME
    val TBL_CHANNEL: String = Channel.TABLE_NAME
    /**
     * Holds a name from Channel like the tables around it, despite lacking the TBL_ prefix.
     */
    val CHANNEL_MESSAGES: String = Channel.CHANNEL_MESSAGES
    val TBL_REQUEST: String = Ride.TBL_NAME_REQUEST
    val TBL_ACCEPT: String = Ride.TBL_NAME_ACCEPT
    val TBL_PICKED: String = Ride.TBL_NAME_PICKED
    /**
     * These two storage names differ in letter case as well as suffix, so each must be used
     * exactly as written.
     */
    val TBL_STORAGE_SPOT: String = "spotImages"
    val TBL_STORAGE_SPOT_USER: String = "spotimages_user"
    val TBL_RATE: String = Rate.TABLE_NAME
    val TBL_RIDESTATUS: String = RideStatus.TBL_NAME_RIDESTATUS
    val TBL_BOOKHISTORY: String = "bookhistories"
    val TBL_ARRIVED: String = "arrived"
    val TBL_PICKUP: String = "pickup_location"
    val TBL_DEST: String = "dest_location"
    val TBL_PAID: String = "paid"
    val EMAIL: String = "email"
    val TBL_REPORTS: String = Report.TABLE_NAME
    val TBL_STRIPE: String = StripeModel.TABLE_NAME
    val TBL_CHARGES: String = "charges"
    val TBL_CASHES: String = "cashes"
    val TBL_CUSTOMERSTATUS: String = CustomerStatus.TBL_NAME_CUSTOMERSTATUS

    /**
     * Same string as RATE_USERID, so both constants address one key.
     */
    val USER_ID: String = "userId"
    val USER_EMAIL: String = "userEmail"
    val USER_FIRSTNAME: String = "firstName"
    /**
     * Same string as CHANNEL_PHOTOURL.
     */
    val USER_PHOTO: String = "photoUrl"
    val USER_FACEBOOKID: String = "facebookId"
    val USER_LASTNAME: String = "lastName"
    val USER_ADDRESS: String = "userAddress"
    val USER_TYPE: String = "userType"
    val USER_CITY: String = "city"
    val USER_POSTALCODE: String = "postalCode"
    val USER_STRIPESOURCEID: String = "stripeSourceId"
    val USER_STRIPEACCOUNTID: String = "stripeAccountId"
    val USER_STRIPECUSTOMID: String = "stripeCustomId"
    val USER_LIKES: String = "likes"
    val USER_BANNED: String = "banned"
    val USER_GOOGLEPLACE: String = "googlePlace"
    val USER_RATE: String = "rate"
    val USER_RATECOUNT: String = "rateCount"
    /**
     * These five keys are all lowercase, unlike the camelCase keys around them, so copying the
     * naming pattern from a neighbour would produce a different key.
     */
    val USER_RATEONE: String = "rateone"
    val USER_RATETWO: String = "ratetwo"
    val USER_RATETHREE: String = "ratethree"
    val USER_RATEFOUR: String = "ratefour"
    val USER_RATEFIVE: String = "ratefive"
    val USER_PHONE: String = "phone"
    val USER_PROOFIMAGES: String = "proofImages"
    val USER_BROKEN: String = "broken"
    val USER_LOGTYPE: String = "logType"
    val USER_ACCEPTED: String = "accepted"
    val USER_CARMODEL: String = "carModel"
    val USER_CARNUMBER: String = "carNumber"
    val USER_DEVICETOKEN: String = "deviceToken"
    /**
     * The constant's name is spelled differently from its value "declined", so search by value
     * when tracing this key.
     */
    val USER_DECLIEND: String = "declined"

    val CHANNEL_ID: String = "channelId"
    /**
     * "time" is also the value of RATE_TIME, NOTIFICATION_TIME and REPORT_TIME.
     */
    val CHANNEL_TIME: String = "time"
    val CHANNEL_SENDERID: String = "senderId"
    val CHANNEL_OPPUSERID: String = "oppUserId"
    val CHANNEL_NAME: String = "name"
    val CHANNEL_LASTMESSAGE: String = "lastMessage"
    val CHANNEL_ISREAD: String = "isRead"
    val CHANNEL_PHOTOURL: String = "photoUrl"

    val PHOTOITEM_ID: String = "itemId"
    val PHOTOITEM_USERID: String = "itemUserId"
    val PHOTOITEM_TITLE: String = "itemTitle"
    val PHOTOITEM_SUMMARY: String = "itemSummary"
    val PHOTOITEM_PATH: String = "itemPath"
    val PHOTOITEM_TIME: String = "itemTime"

    val RATE_USERID: String = "userId"
    val RATE_RATE: String = "rate"
    val RATE_TITLE: String = "rateTitle"
    val RATE_CONTENT: String = "rateContent"
    val RATE_TIME: String = "time"
    val RATE_RATEID: String = "rateId"

    val NOTIFICATION_NAME: String = "name"
    val NOTIFICATION_KEY: String = "key"
    val NOTIFICATION_TYPE: String = "type"
    /**
     * Ends in uppercase ID, unlike the Id suffix used by most other keys.
     */
    val NOTIFICATION_METAID: String = "metaID"
    val NOTIFICATION_TITLE: String = "title"
    val NOTIFICATION_ITEMS: String = "items"
    val NOTIFICATION_TIME: String = "time"
    val NOTIFICATION_READ: String = "read"

    val REQUEST_CUSTOMERID: String = "customerId"
    val REQUEST_DRIVERID: String = "driverId"
    val REQUEST_LATITUDE: String = "latitude"
    val REQUEST_LONGITUDE: String = "longitude"
    val REQUEST_PICKUP: String = "pickup"
    val REQUEST_DELIVERY: String = "delivery"
    val REQUEST_FEE: String = "fee"
    val REQUEST_TIP: String = "tip"
    val REQUEST_INSTRUCTIONS: String = "instructions"

    /**
     * Every ACCEPT_ key equals its REQUEST_ counterpart, so a field named with either set is the
     * same key; editing one group alone would make them diverge.
     */
    val ACCEPT_CUSTOMERID: String = "customerId"
    val ACCEPT_DRIVERID: String = "driverId"
    val ACCEPT_LATITUDE: String = "latitude"
    val ACCEPT_LONGITUDE: String = "longitude"
    val ACCEPT_PICKUP: String = "pickup"
    val ACCEPT_DELIVERY: String = "delivery"
    val ACCEPT_FEE: String = "fee"
    val ACCEPT_TIP: String = "tip"
    val ACCEPT_INSTRUCTIONS: String = "instructions"

    /**
     * Uses the ID suffix in uppercase, so reporterID is not interchangeable with keys built like
     * userId.
     */
    val REPORT_REPORTERID: String = "reporterID"
    val REPORT_REPORTERNAME: String = "reporterName"
    val REPORT_REPORTEEID: String = "reporteeID"
    val REPORT_REPORTEENAME: String = "reporteeName"
    val REPORT_TYPE: String = "type"
    val REPORT_TIME: String = "time"
    val REPORT_CONTENT: String = "content"

    /**
     * The broken, city and postalCode values here equal USER_BROKEN, USER_CITY and
     * USER_POSTALCODE.
     */
    val RIDESTATUS_DRIVERID: String = "driverId"
    val RIDESTATUS_LATITUDE: String = "latitude"
    val RIDESTATUS_LONGITUDE: String = "longitude"
    val RIDESTATUS_BROKEN: String = "broken"
    val RIDESTATUS_CITY: String = "city"
    val RIDESTATUS_POSTALCODE: String = "postalCode"
    val RIDESTATUS_DRIVERNAME: String = "driverName"

    /**
     * These three values equal REQUEST_CUSTOMERID, REQUEST_LATITUDE and REQUEST_LONGITUDE.
     */
    val CUSTOMERSTATUS_CUSTOMERID: String = "customerId"
    val CUSTOMERSTATUS_LATITUDE: String = "latitude"
    val CUSTOMERSTATUS_LONGITUDE: String = "longitude"
}
