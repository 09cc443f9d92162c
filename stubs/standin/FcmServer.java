// Stands in for FCM's legacy HTTP send API (fcm.googleapis.com/fcm/send) as
// com.belnovo.oops.stripe.NotificationService calls it: a message sent to this install's token is
// delivered by starting the app's FirebaseMessagingService (action MESSAGING_EVENT) with the
// notification's title and body as extras; other tokens answer NotRegistered.
package standin;

import static standin.StandIns.map;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class FcmServer extends Dispatcher {

    private static final AtomicLong IDS = new AtomicLong();

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Authorization is never read here; FCM's legacy send API answers 401 when the server key
        // is missing or wrong.
        if (!request.getRequestUrl().encodedPath().equals("/fcm/send")) return StandIns.json(404, map("error", "Not found"));
        Map<?, ?> message = new Gson().fromJson(request.getBody().readUtf8(), Map.class);
        Map<?, ?> notification = message.get("notification") instanceof Map ? (Map<?, ?>) message.get("notification") : Collections.emptyMap();
        Object to = message.get("to");
        // Any other token answers NotRegistered; FCM gives InvalidRegistration for a malformed
        // token.
        boolean sent = FirebaseInstanceId.getInstance().getToken().equals(to);
        if (sent) {
            Context context = ActivityThread.currentApplication();
            Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName())
                    .putExtra("gcm.notification.title", (String) notification.get("title"))
                    .putExtra("gcm.notification.body", (String) notification.get("body"));
            new Handler(Looper.getMainLooper()).post(() -> context.startService(intent));
        }
        Map<String, Object> result = sent ? map("message_id", "0:" + IDS.incrementAndGet()) : map("error", to == null ? "MissingRegistration" : "NotRegistered");
        return StandIns.json(200, map("multicast_id", IDS.incrementAndGet(), "success", sent ? 1 : 0, "failure", sent ? 0 : 1,
                "canonical_ids", 0, "results", Collections.singletonList(result)));
    }
}
