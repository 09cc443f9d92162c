// Stand-in for Places' PlaceDetectionClient (play-services-places): the app only creates it.
package com.google.android.gms.location.places;

public class PlaceDetectionClient {
}
