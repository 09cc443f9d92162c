/*
 * Parcelable holder for a card source, so it can travel in an Intent or Bundle and be rebuilt
 * field by field.
 */
package com.belnovo.oops.payment;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parts of a Stripe card source the app keeps: its id, client secret, last4 and brand.
 */
public class CustomSource implements Parcelable {
    /**
     * These start as empty strings, but a parcel can carry null for any of them, and the parcel
     * constructor restores that null.
     */
    public String sourceId = "";
    public String secretId = "";
    public String last4 = "";
    public String brand = "";

    public CustomSource() {
    }

    /**
     * Reads the four strings in the order writeToParcel writes them. Changing one order without
     * the other swaps fields.
     */
    protected CustomSource(Parcel in) {
        sourceId = in.readString();
        secretId = in.readString();
        last4 = in.readString();
        brand = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sourceId);
        dest.writeString(secretId);
        dest.writeString(last4);
        dest.writeString(brand);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework uses CREATOR to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<CustomSource> CREATOR = new Creator<CustomSource>() {
        @Override
        public CustomSource createFromParcel(Parcel in) {
            return new CustomSource(in);
        }

        @Override
        public CustomSource[] newArray(int size) {
            return new CustomSource[size];
        }
    };
}
