// Stand-in for Places' Places entry point (play-services-places).
package com.google.android.gms.location.places;

import android.content.Context;

public final class Places {
    private Places() {
    }

    /** options is PlacesOptions in the real API; the app passes null. */
    public static PlaceDetectionClient getPlaceDetectionClient(Context context, Object options) {
        return new PlaceDetectionClient();
    }
}
