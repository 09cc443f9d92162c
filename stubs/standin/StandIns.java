// Starts the HTTP stand-ins on 127.0.0.1 (Stripe's REST API, the app's backend, Google's Maps web
// API and FCM's send API) and points the code's base-URL settings at them.
package standin;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class StandIns {

    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        String stripe = serve(new StripeServer()) + "v1/";
        System.setProperty("stripe.api.url", stripe);
        System.setProperty("stripe.files.url", stripe);
        System.setProperty("backend.api.url", serve(new BackendServer()));
        System.setProperty("maps.api.url", serve(new MapsServer()) + "maps/api/");
        System.setProperty("fcm.api.url", serve(new FcmServer()));
        started = true;
    }

    private static String serve(Dispatcher dispatcher) {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(dispatcher);
        try {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return server.url("/").toString();
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(new Gson().toJson(body));
    }
}
