/*
 * Holds ten string fields in license, vehicleregister, insurance and vehicle groups, passed
 * between Android components as a Parcelable and written out through toMap. Companion helpers
 * check completeness (isEmpty, size), compare two instances and copy one. The Parcel constructor
 * and writeToParcel both walk the ten fields in the same fixed order, and that shared order is
 * what lets a parceled object come back with each value in its own field.
 */
package com.belnovo.oops.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.firebase.database.Exclude
import kotlin.jvm.JvmField

/**
 * The no-argument primary constructor and the empty-string defaults let Firebase's mapper and the
 * Parcel constructor start from a blank instance before filling in the fields.
 */
class ProofImages() : Parcelable {
    var license0 = ""
    var license1 = ""

    var vehicleregister0 = ""
    var vehicleregister1 = ""

    var insurance0 = ""
    var insurance1 = ""

    var vehicle0 = ""
    var vehicle1 = ""
    var vehicle2 = ""
    var vehicle3 = ""

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProofImages> = object : Parcelable.Creator<ProofImages> {
            override fun createFromParcel(input: Parcel): ProofImages {
                return ProofImages(input)
            }

            override fun newArray(size: Int): Array<ProofImages?> {
                return arrayOfNulls(size)
            }
        }

        // True when any one of the images is missing
        fun isEmpty(images: ProofImages): Boolean {
            // Each field is tested with TextUtils.isEmpty, so null and "" both count as missing.
            // With nine fields set and only vehicle3 empty, the result is still true.
            return TextUtils.isEmpty(images.license0)
                    || TextUtils.isEmpty(images.license1)
                    || TextUtils.isEmpty(images.vehicleregister0)
                    || TextUtils.isEmpty(images.vehicleregister1)
                    || TextUtils.isEmpty(images.insurance0)
                    || TextUtils.isEmpty(images.insurance1)
                    || TextUtils.isEmpty(images.vehicle0)
                    || TextUtils.isEmpty(images.vehicle1)
                    || TextUtils.isEmpty(images.vehicle2)
                    || TextUtils.isEmpty(images.vehicle3)
        }

        fun size(images: ProofImages): Int {
            var result = 0
            // isEmpty is true unless all ten fields are set, so past this return every counter
            // below increments. The result is therefore either 0 or 10: nine set fields still give
            // 0.
            if(isEmpty(images)) return 0
            if(!TextUtils.isEmpty(images.license0)) result++
            if(!TextUtils.isEmpty(images.license1)) result++
            if(!TextUtils.isEmpty(images.vehicleregister0)) result++
            if(!TextUtils.isEmpty(images.vehicleregister1)) result++
            if(!TextUtils.isEmpty(images.insurance0)) result++
            if(!TextUtils.isEmpty(images.insurance1)) result++
            if(!TextUtils.isEmpty(images.vehicle0)) result++
            if(!TextUtils.isEmpty(images.vehicle1)) result++
            if(!TextUtils.isEmpty(images.vehicle2)) result++
            if(!TextUtils.isEmpty(images.vehicle3)) result++

            return result
        }

        fun equals(images: ProofImages, itemImages: ProofImages): Boolean {
            return TextUtils.equals(images.license0, itemImages.license0)
                    && TextUtils.equals(images.license1, itemImages.license1)
                    && TextUtils.equals(images.vehicleregister0, itemImages.vehicleregister0)
                    && TextUtils.equals(images.vehicleregister1, itemImages.vehicleregister1)
                    && TextUtils.equals(images.insurance0, itemImages.insurance0)
                    && TextUtils.equals(images.insurance1, itemImages.insurance1)

        }

        /**
         * Copies each of the ten fields into a new object. Strings are immutable, so the copy
         * shares no changeable state with images.
         */
        fun copyData(images: ProofImages): ProofImages {
            val result = ProofImages()
            result.license0 = images.license0
            result.license1 = images.license1
            result.vehicleregister0 = images.vehicleregister0
            result.vehicleregister1 = images.vehicleregister1
            result.insurance0 = images.insurance0
            result.insurance1 = images.insurance1
            result.vehicle0 = images.vehicle0
            result.vehicle1 = images.vehicle1
            result.vehicle2 = images.vehicle2
            result.vehicle3 = images.vehicle3
            return result
        }
    }

    protected constructor(input: Parcel) : this() {
        // Reads the ten strings in exactly the order writeToParcel writes them. Parcel values
        // carry no names, so reordering reads here without matching the writes would put each
        // value in the wrong field.
        license0 = input.readString()
        license1 = input.readString()
        vehicleregister0 = input.readString()
        vehicleregister1 = input.readString()
        insurance0 = input.readString()
        insurance1 = input.readString()
        vehicle0 = input.readString()
        vehicle1 = input.readString()
        vehicle2 = input.readString()
        vehicle3 = input.readString()
    }

    override fun describeContents(): Int {
        // Returns 0 because the object holds only strings and no file descriptors.
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This write order is what the Parcel constructor reads back, field by field.
        parcel.writeString(license0)
        parcel.writeString(license1)
        parcel.writeString(vehicleregister0)
        parcel.writeString(vehicleregister1)
        parcel.writeString(insurance0)
        parcel.writeString(insurance1)
        parcel.writeString(vehicle0)
        parcel.writeString(vehicle1)
        parcel.writeString(vehicle2)
        parcel.writeString(vehicle3)
    }

    @Exclude
    fun toMap(): Map<String, Any> {
        // Empty or null fields are left out, so only set fields appear: an object with just
        // license0 set yields a one-entry map. @Exclude keeps Firebase's mapper from treating this
        // method as a property.
        val result = HashMap<String, Any>()
        if(!TextUtils.isEmpty(license0)) result["license0"] = license0
        if(!TextUtils.isEmpty(license1)) result["license1"] = license1
        if(!TextUtils.isEmpty(vehicleregister0)) result["vehicleregister0"] = vehicleregister0
        if(!TextUtils.isEmpty(vehicleregister1)) result["vehicleregister1"] = vehicleregister1
        if(!TextUtils.isEmpty(insurance0)) result["insurance0"] = insurance0
        if(!TextUtils.isEmpty(insurance1)) result["insurance1"] = insurance1
        if(!TextUtils.isEmpty(vehicle0)) result["vehicle0"] = vehicle0
        if(!TextUtils.isEmpty(vehicle1)) result["vehicle1"] = vehicle1
        if(!TextUtils.isEmpty(vehicle2)) result["vehicle2"] = vehicle2
        if(!TextUtils.isEmpty(vehicle3)) result["vehicle3"] = vehicle3
        return result
    }
}
