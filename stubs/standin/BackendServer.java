// Stands in for the app's own payment backend (module.RetrofitFactory.getChargeInstance()):
// POST charges hands the charge on to the Stripe stand-in and writes its status and transfer to
// charges/<sourceUserID>/<key> in Firebase, where PayServiceActivity waits for it; GET
// ephemeral_keys gets a customer's ephemeral key from the Stripe stand-in.
package standin;

import static standin.StandIns.map;

import com.google.firebase.database.FirebaseDatabase;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class BackendServer extends Dispatcher {

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String route = request.getMethod() + " " + url.encodedPath();
        if (route.equals("GET /ephemeral_keys")) {
            Object[] key = StripeServer.handle("POST", Collections.singletonList("ephemeral_keys"), Collections.singletonMap("customer", url.queryParameter("customer_id")), url.queryParameter("api_version"));
            return StandIns.json((Integer) key[0], key[1]);
        }
        if (!route.equals("POST /charges")) return StandIns.json(404, map("error", "Unknown request " + route));
        Map<String, String> p = StripeServer.form(request.getBody().readUtf8());
        if (p.get("sourceUserID") == null || p.get("key") == null) return StandIns.json(400, map("error", "sourceUserID and key are required"));
        Map<String, String> charge = new LinkedHashMap<>();
        charge.put("amount", p.get("amount"));
        charge.put("currency", p.get("currency"));
        charge.put("source", p.get("source"));
        charge.put("customer", p.get("customer_id"));
        charge.put("destination[account]", p.get("destAccountId"));
        charge.put("destination[amount]", p.get("destAmount"));
        charge.values().removeIf(value -> value == null);
        Object[] result = StripeServer.handle("POST", Collections.singletonList("charges"), charge, null);
        Map<?, ?> body = (Map<?, ?>) result[1];
        Map<String, Object> record = map("status", (Integer) result[0] == 200 ? body.get("status") : "failed", "transfer", body.get("transfer") == null ? "" : body.get("transfer"));
        FirebaseDatabase.getInstance().getReference("charges/" + p.get("sourceUserID") + "/" + p.get("key")).setValue(record);
        return StandIns.json(200, record);
    }
}
