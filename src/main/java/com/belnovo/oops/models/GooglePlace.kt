/*
 * Represents a place (name, city, category, coordinates, place id, postal code) that can be passed
 * as a Parcel, copied, and flattened into a map for the database. The Parcel constructor reads
 * fields in the same order writeToParcel writes them, which differs from declaration order, so
 * both must be edited together. Companion helpers copy a place and test whether one is empty.
 */
package com.belnovo.oops.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.firebase.database.Exclude

class GooglePlace() : Parcelable {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GooglePlace> = object : Parcelable.Creator<GooglePlace> {
            override fun createFromParcel(input: Parcel): GooglePlace {
                return GooglePlace(input)
            }

            override fun newArray(size: Int): Array<GooglePlace?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Copies every field into a new instance; a null place throws NullPointerException at the
         * !! operator.
         */
        fun copyData(place: GooglePlace?): GooglePlace {
            return GooglePlace().apply {
                this.name = place!!.name
                this.cityNow = place.cityNow
                this.category = place.category
                this.latitude = place.latitude
                this.longitude = place.longitude
                this.placeId = place.placeId
                this.postalCode = place.postalCode
            }
        }

        fun isEmpty(place: GooglePlace?): Boolean {
            // True only when place is non-null, its name is empty, and both coordinates are 0.0; a
            // null place returns false.
            return TextUtils.isEmpty(place?.name) && place != null && place.latitude == 0.0 && place.longitude == 0.0
        }
    }

    var name = ""               //Parcel
    var cityNow = ""            //Parcel
    var category = ""           //Parcel
    var latitude = 0.0          //Parcel
    var longitude = 0.0         //Parcel
    var placeId = ""            //Parcel
    var postalCode = ""         //Parcel

    protected constructor(input: Parcel) : this() {
        name = input.readString()
        category = input.readString()
        cityNow = input.readString()
        placeId = input.readString()
        latitude = input.readDouble()
        longitude = input.readDouble()
        postalCode = input.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(category)
        parcel.writeString(cityNow)
        parcel.writeString(placeId)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeString(postalCode)
    }

    @Exclude
    fun toMap(): MutableMap<String, Any> {
        val result: MutableMap<String, Any>

        // Six fields go in under literal keys; category is not put in the map.
        result = HashMap()
        result["name"] = name
        result["placeId"] = placeId
        result["latitude"] = latitude
        result["longitude"] = longitude
        result["postalCode"] = postalCode
        result["cityNow"] = cityNow

        return result
    }

    /**
     * True only when both coordinates are nonzero, e.g. latitude 0.0 with longitude 12.5 gives
     * false.
     */
    fun containLocation(): Boolean? = latitude != 0.0 && longitude != 0.0

}
