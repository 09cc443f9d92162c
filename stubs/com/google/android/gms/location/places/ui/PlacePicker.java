// Stand-in for Places' PlacePicker (play-services-places): build() makes a plain Intent with our
// own action; the run answers it with a result Intent whose extras (the keys below) hold the
// chosen place.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_PLACE_ID = "place_id";
    public static final String EXTRA_PLACE_ADDRESS = "place_address";
    public static final String EXTRA_PLACE_LATITUDE = "place_latitude";
    public static final String EXTRA_PLACE_LONGITUDE = "place_longitude";

    private PlacePicker() {
    }

    public static class IntentBuilder {
        /**
         * Never throws, unlike the real builder, which checks Play services first.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_PICK_PLACE);
        }
    }

    /** The place in the result Intent, or null when it holds none. */
    public static Place getPlace(Intent data, Context context) {
        // Without both coordinate extras the result is null; a missing id or address only makes
        // that getter return null.
        if (data == null || !data.hasExtra(EXTRA_PLACE_LATITUDE) || !data.hasExtra(EXTRA_PLACE_LONGITUDE)) return null;
        final String id = data.getStringExtra(EXTRA_PLACE_ID);
        final String address = data.getStringExtra(EXTRA_PLACE_ADDRESS);
        final LatLng latLng = new LatLng(data.getDoubleExtra(EXTRA_PLACE_LATITUDE, 0), data.getDoubleExtra(EXTRA_PLACE_LONGITUDE, 0));
        return new Place() {
            public String getId() {
                return id;
            }

            public CharSequence getAddress() {
                return address;
            }

            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
