/*
 * Holds one user record (profile text, Stripe ids, a GooglePlace, ProofImages, several flags and
 * counters, plus a likes map and five string rating maps) and moves it three ways. It is flattened
 * into an Android Parcel by writeToParcel and rebuilt by the Parcel constructor, both of which
 * depend on the same fixed field order. copyData builds a new instance from an existing one, and
 * toMap turns the record into a key-value map keyed by DBInfo constants. Instances sort by their
 * lower-cased full name.
 */
package com.belnovo.oops.models

import android.os.Parcel
import android.os.Parcelable
import com.belnovo.oops.constants.DBInfo
import com.google.firebase.database.Exclude

class User : Parcelable, Comparable<User> {

    /**
     * A no-argument constructor, which Firebase's data mapping requires. Field initializers run
     * before this body, so fields it does not touch, such as userId, keep their declared
     * empty-string defaults.
     */
    constructor() {
        likes = HashMap<String, Boolean>()
        banned = false
        googlePlace = GooglePlace()
        rate = 0f
        rateCount = 0
        phone = ""
        rateone = HashMap<String, String>()
        ratetwo = HashMap<String, String>()
        ratethree = HashMap<String, String>()
        ratefour = HashMap<String, String>()
        ratefive = HashMap<String, String>()
        proofImages = ProofImages()
        broken = false
        logType = 0
        accepted = false
        carModel = ""
        carNumber = ""
        deviceToken = ""
        declined = false
    }

    var googlePlace: GooglePlace = GooglePlace()
    var phone = ""

    /**
     * Declared as a read-only Map, but it always holds a HashMap, so the Parcel constructor can
     * add entries to it with readMap.
     */
    var likes: Map<String, Boolean> = HashMap()
    var rateone: MutableMap<String, String> = HashMap()
    var ratetwo: MutableMap<String, String> = HashMap()
    var ratethree: MutableMap<String, String> = HashMap()
    var ratefour: MutableMap<String, String> = HashMap()
    var ratefive: MutableMap<String, String> = HashMap()

    var proofImages: ProofImages = ProofImages()

    var carModel: String? = ""
    var carNumber: String? = ""
    var deviceToken: String? = ""

    var userId: String = ""
    var facebookId: String = ""
    var photoUrl: String = ""
    var userEmail: String = ""
    var firstName: String = ""
    var lastName: String = ""
    var userAddress: String? = ""
    var userType: String = ""
    var city: String? = ""
    var postalCode: String? = ""
    var stripeSourceId: String = ""
    var stripeAccountId: String = ""
    var stripeCustomId: String = ""
    var banned: Boolean = false
    var rate = 0f
    var rateCount = 0
    var broken: Boolean = false
    var logType = 0
    var accepted: Boolean = false
    var declined: Boolean = false

    /**
     * Builds the name with a single space between parts, so blank first and last names give " "
     * and a missing first name leaves a leading space.
     */
    val name get() = firstName + " " + lastName

    companion object {

        /**
         * Exposing CREATOR as a static JVM field lets the Android Parcelable machinery find it to
         * rebuild User objects.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<User> = object : Parcelable.Creator<User> {
            override fun createFromParcel(parcel: Parcel): User {
                return User(parcel)
            }

            // Returns an array of the requested size with every slot null, for the framework to
            // fill.
            override fun newArray(size: Int): Array<User?> {
                return arrayOfNulls(size)
            }
        }

        val TABLE_NAME = "users"
        val PROFILE_TABLE_NAME = "avatars"

        /**
         * Scalars and strings are copied across, and googlePlace and proofImages go through their
         * own copyData. The likes map and the five rating maps are assigned by reference, so the
         * copy and the source share those map instances.
         */
        fun copyData(user: User): User {

            val copiedData = User()

            copiedData.userId = user.userId
            copiedData.facebookId = user.facebookId
            copiedData.photoUrl = user.photoUrl
            copiedData.userEmail = user.userEmail
            copiedData.firstName = user.firstName
            copiedData.lastName = user.lastName
            copiedData.userAddress = user.userAddress
            copiedData.userType = user.userType
            copiedData.city = user.city
            copiedData.postalCode = user.postalCode
            copiedData.stripeSourceId = user.stripeSourceId
            copiedData.stripeAccountId = user.stripeAccountId
            copiedData.stripeCustomId = user.stripeCustomId
            copiedData.googlePlace = GooglePlace.copyData(user.googlePlace)
            copiedData.likes = user.likes
            copiedData.banned = user.banned
            copiedData.rate = user.rate
            copiedData.rateCount = user.rateCount
            copiedData.rateone = user.rateone
            copiedData.ratetwo = user.ratetwo
            copiedData.ratethree = user.ratethree
            copiedData.ratefour = user.ratefour
            copiedData.ratefive= user.ratefive
            copiedData.phone = user.phone
            copiedData.proofImages = ProofImages.copyData(user.proofImages)
            copiedData.broken = user.broken
            copiedData.accepted = user.accepted
            copiedData.logType = user.logType
            copiedData.carModel = user.carModel
            copiedData.carNumber = user.carNumber
            copiedData.deviceToken = user.deviceToken
            copiedData.declined = user.declined

            return copiedData
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: thirteen strings,
     * googlePlace, banned, rate, rateCount, phone, broken, accepted, logType, three strings,
     * declined, proofImages, then the maps. Any change to one side must be mirrored on the other,
     * or every later value is read from the wrong position.
     */
    protected constructor(input: Parcel) {
        userId = input.readString()
        facebookId = input.readString()
        photoUrl = input.readString()
        userEmail = input.readString()
        firstName = input.readString()
        lastName = input.readString()
        userAddress = input.readString()
        userType = input.readString()
        city = input.readString()
        postalCode = input.readString()
        stripeSourceId = input.readString()
        stripeAccountId = input.readString()
        stripeCustomId = input.readString()

        googlePlace = input.readParcelable<GooglePlace>(GooglePlace::class.java!!.classLoader)

        // Booleans travel as ints, and only 1 reads back as true, so any other stored value
        // becomes false.
        banned = input.readInt() == 1

        rate = input.readFloat()
        rateCount = input.readInt()
        phone = input.readString()
        broken = input.readInt() == 1
        accepted = input.readInt() == 1
        logType = input.readInt()
        carModel = input.readString()
        carNumber = input.readString()
        deviceToken = input.readString()
        declined = input.readInt() == 1
        proofImages = input.readParcelable<ProofImages>(ProofImages::class.java!!.classLoader)

        // Maps are read last, in the same order writeToParcel writes them
        input.readMap(likes, Map::class.java.classLoader)
        // readMap adds entries to the HashMaps the field initializers created before this body
        // ran, rather than replacing them.
        input.readMap(rateone, Map::class.java.classLoader)
        input.readMap(ratetwo, Map::class.java.classLoader)
        input.readMap(ratethree, Map::class.java.classLoader)
        input.readMap(ratefour, Map::class.java.classLoader)
        input.readMap(ratefive, Map::class.java.classLoader)
    }

    /**
     * Returns 0 because nothing written contains special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * When dest is null, every safe call is skipped and nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(userId)
        dest?.writeString(facebookId)
        dest?.writeString(photoUrl)
        dest?.writeString(userEmail)
        dest?.writeString(firstName)
        dest?.writeString(lastName)
        dest?.writeString(userAddress)
        dest?.writeString(userType)
        dest?.writeString(city)
        dest?.writeString(postalCode)
        dest?.writeString(stripeSourceId)
        dest?.writeString(stripeAccountId)
        dest?.writeString(stripeCustomId)

        // Replaces a missing value with an empty object before writing, so the reader always finds
        // a parcelable at this position. The same pattern is used below for proofImages and the
        // maps.
        if (googlePlace == null) {
            googlePlace = GooglePlace()
        }
        dest?.writeParcelable(googlePlace, flags)
        // Encodes true as 1 and false as 0, matching the == 1 test on the read side.
        dest?.writeInt(if (banned) 1 else 0)

        dest?.writeFloat(rate)
        dest?.writeInt(rateCount)
        dest?.writeString(phone)
        dest?.writeInt(if (broken) 1 else 0)
        dest?.writeInt(if (accepted) 1 else 0)
        dest?.writeInt(logType)
        dest?.writeString(carModel)
        dest?.writeString(carNumber)
        dest?.writeString(deviceToken)
        dest?.writeInt(if (declined) 1 else 0)

        if (proofImages == null) {
            proofImages = ProofImages()
        }

        dest?.writeParcelable(proofImages, flags)

        if (likes == null) {
            likes = HashMap<String, Boolean>()
        }

        // The maps are written last and in a fixed order (likes, then rateone through ratefive),
        // which the Parcel constructor reads back in the same sequence.
        dest?.writeMap(likes)

        if (rateone == null) {
            rateone = HashMap<String, String>()
        }
        dest?.writeMap(rateone)

        if (ratetwo == null) {
            ratetwo = HashMap<String, String>()
        }
        dest?.writeMap(ratetwo)
        if (ratethree == null) {
            ratethree = HashMap<String, String>()
        }
        dest?.writeMap(ratethree)
        if (ratefour == null) {
            ratefour = HashMap<String, String>()
        }
        dest?.writeMap(ratefour)
        if (ratefive == null) {
            ratefive = HashMap<String, String>()
        }
        dest?.writeMap(ratefive)
    }

    /**
     * Compares the lower-cased full names. For example, "Bob Ray" against "Al Zed" compares "bob
     * ray" with "al zed", and since 'b' > 'a' the result is positive, so Bob sorts after Al. Names
     * that differ only in case compare as equal (0).
     */
    override fun compareTo(other: User): Int {
        val selfName = name.toLowerCase()
        val itemName = other.name.toLowerCase()
        return selfName.compareTo(itemName)
    }

    @Exclude
    fun toMap(): Map<String, Any?> {
        val result = HashMap<String, Any?>()
        result[DBInfo.USER_ID] = userId
        result[DBInfo.USER_FACEBOOKID] = facebookId
        result[DBInfo.USER_PHOTO] = photoUrl
        result[DBInfo.USER_EMAIL] = userEmail
        result[DBInfo.USER_FIRSTNAME] = firstName
        result[DBInfo.USER_LASTNAME] = lastName
        result[DBInfo.USER_ADDRESS] = userAddress
        result[DBInfo.USER_TYPE] = userType
        result[DBInfo.USER_CITY] = city
        result[DBInfo.USER_POSTALCODE] = postalCode
        result[DBInfo.USER_STRIPESOURCEID] = stripeSourceId
        result[DBInfo.USER_STRIPEACCOUNTID] = stripeAccountId
        result[DBInfo.USER_STRIPECUSTOMID] = stripeCustomId
        result[DBInfo.USER_LIKES] = likes
        result[DBInfo.USER_BANNED] = banned
        // googlePlace is converted through its own toMap, while proofImages below is stored as the
        // object itself.
        result[DBInfo.USER_GOOGLEPLACE] = googlePlace?.toMap()
        result[DBInfo.USER_RATE] = rate
        result[DBInfo.USER_RATECOUNT] = rateCount
        result[DBInfo.USER_RATEONE] = rateone
        result[DBInfo.USER_RATETWO] = ratetwo
        result[DBInfo.USER_RATETHREE] = ratethree
        result[DBInfo.USER_RATEFOUR] = ratefour
        result[DBInfo.USER_RATEFIVE] = ratefive
        result[DBInfo.USER_PHONE] = phone
        result[DBInfo.USER_PROOFIMAGES] = proofImages
        result[DBInfo.USER_BROKEN] = broken
        result[DBInfo.USER_ACCEPTED] = accepted
        result[DBInfo.USER_LOGTYPE] = logType
        result[DBInfo.USER_CARMODEL] = carModel
        result[DBInfo.USER_CARNUMBER] = carNumber
        result[DBInfo.USER_DEVICETOKEN] = deviceToken
        // Each value is stored under a DBInfo key, and the likes and rating maps go in as the live
        // map instances, not copies.
        result[DBInfo.USER_DECLIEND] = declined

        return result
    }
}
