// Stand-in for Places' PlaceAutocomplete (play-services-places): build() makes a plain Intent with
// our own action and the display mode (the app reads no result from it).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public final class PlaceAutocomplete {
    public static final String ACTION_AUTOCOMPLETE = "com.google.android.gms.location.places.ui.AUTOCOMPLETE";
    public static final String EXTRA_MODE = "mode";
    public static final int MODE_OVERLAY = 2;

    private PlaceAutocomplete() {
    }

    public static class IntentBuilder {
        private final int mode;

        public IntentBuilder(int mode) {
            this.mode = mode;
        }

        /**
         * Never throws, where the real builder first checks that Play services are available.
         */
        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent(ACTION_AUTOCOMPLETE).putExtra(EXTRA_MODE, mode);
        }
    }
}
