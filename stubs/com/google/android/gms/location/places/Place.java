// Stand-in for Places' Place (play-services-places): a place chosen in a picker.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getAddress();

    LatLng getLatLng();
}
