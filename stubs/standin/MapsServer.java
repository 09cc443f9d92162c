// Stands in for Google's Maps web API (maps.googleapis.com/maps/api) as
// com.belnovo.oops.retrofit.GoogleApiService calls it: distancematrix/json gives the great-circle
// distance between the "lat,lng" points sent and the time it takes at a fixed 40 km/h;
// geocode/json gives the point's address, written as its coordinates.
package standin;

import static standin.StandIns.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class MapsServer extends Dispatcher {

    private static final double METRES_PER_SECOND = 40 / 3.6;

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url.queryParameter("key") == null || url.queryParameter("key").isEmpty()) {
            return StandIns.json(200, map("status", "REQUEST_DENIED", "error_message", "You must use an API key to authenticate each request."));
        }
        // Only a latlng query is answered; a request by address, which Google geocodes, gets
        // INVALID_REQUEST here.
        if (url.encodedPath().endsWith("/geocode/json")) {
            double[] point = latLng(url.queryParameter("latlng"));
            // The place_id is built from the coordinates and is not a Google place ID.
            return StandIns.json(200, map("results", point == null ? Collections.emptyList() : Collections.singletonList(
                    map("formatted_address", address(point), "place_id", "latlng:" + address(point), "geometry", map("location", map("lat", point[0], "lng", point[1])))),
                    "status", point == null ? "INVALID_REQUEST" : "OK"));
        }
        if (!url.encodedPath().endsWith("/distancematrix/json")) return StandIns.json(404, map("status", "NOT_FOUND"));
        boolean imperial = "imperial".equals(url.queryParameter("units"));
        String[] origins = String.valueOf(url.queryParameter("origins")).split("\\|");
        String[] destinations = String.valueOf(url.queryParameter("destinations")).split("\\|");
        List<Object> rows = new ArrayList<>();
        for (String origin : origins) {
            List<Object> elements = new ArrayList<>();
            // An origin or destination written as an address, which Google would geocode, gives a
            // NOT_FOUND element here.
            for (String destination : destinations) elements.add(element(latLng(origin), latLng(destination), imperial));
            rows.add(map("elements", elements));
        }
        return StandIns.json(200, map("origin_addresses", addresses(origins), "destination_addresses", addresses(destinations), "rows", rows, "status", "OK"));
    }

    private static Map<String, Object> element(double[] from, double[] to, boolean imperial) {
        if (from == null || to == null) return map("status", "NOT_FOUND");
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
        long seconds = Math.round(metres / METRES_PER_SECOND);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String distance = imperial ? String.format(Locale.US, "%.1f mi", metres / 1609.344) : String.format(Locale.US, "%.1f km", metres / 1000.0);
        return map("distance", map("text", distance, "value", metres), "duration", map("text", minutes + (minutes == 1 ? " min" : " mins"), "value", seconds), "status", "OK");
    }

    private static List<String> addresses(String[] points) {
        List<String> addresses = new ArrayList<>();
        for (String point : points) addresses.add(latLng(point) == null ? "" : address(latLng(point)));
        return addresses;
    }

    private static String address(double[] point) {
        return String.format(Locale.US, "%.6f,%.6f", point[0], point[1]);
    }

    private static double[] latLng(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            double[] point = {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            return parts.length == 2 && Math.abs(point[0]) <= 90 && Math.abs(point[1]) <= 180 ? point : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
