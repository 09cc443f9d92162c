// Stands in for Stripe's REST API (api.stripe.com/v1 and files.stripe.com/v1) as
// com.belnovo.oops.stripe.StripeService, the Stripe SDK stand-in and the backend stand-in call it:
// customers, card sources, custom accounts with their bank accounts, files, ephemeral keys and
// charges with their transfers, kept in memory. Every charge is declined unless a test calls
// setChargesPay(true).
package standin;

import static standin.StandIns.map;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

@SuppressWarnings("unchecked")
public class StripeServer extends Dispatcher {

    private static final Map<String, Map<String, Object>> OBJECTS = new HashMap<>();
    private static final List<String> NUMBERS = Arrays.asList("day", "month", "year", "date");
    private static final List<String> REQUIRED = Arrays.asList("legal_entity.address.city", "legal_entity.address.line1",
            "legal_entity.address.postal_code", "legal_entity.address.state", "legal_entity.dob.day", "legal_entity.dob.month",
            "legal_entity.dob.year", "legal_entity.first_name", "legal_entity.last_name", "legal_entity.ssn_last_4",
            "legal_entity.type", "legal_entity.verification.document", "tos_acceptance.date", "tos_acceptance.ip");
    private static final Random RANDOM = new Random();
    private static volatile boolean chargesPay;

    public static void setChargesPay(boolean pay) {
        chargesPay = pay;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        String type = request.getHeader("Content-Type");
        Map<String, String> params = type != null && type.startsWith("multipart/") ? multipart(request.getBody().readString(StandardCharsets.ISO_8859_1), type) : form(request.getBody().readUtf8());
        List<String> path = request.getRequestUrl().pathSegments();
        synchronized (StripeServer.class) {
            // Any non-empty Authorization header passes; Stripe rejects a key it does not
            // recognise with 401.
            Object[] result = auth == null || auth.trim().isEmpty() ? error(401, "invalid_request_error", null, "You did not provide an API key.")
                    : handle(request.getMethod(), path.subList(1, path.size()), params, request.getHeader("Stripe-Version"));
            return StandIns.json((Integer) result[0], result[1]);
        }
    }

    /** Answers a request for path (after /v1/) as {status code, body}. */
    static synchronized Object[] handle(String method, List<String> path, Map<String, String> p, String version) {
        String route = method + " " + path.get(0) + (path.size() > 1 ? "/id" : "") + (path.size() > 2 ? "/" + path.get(2) : "") + (path.size() > 3 ? "/id" : "");
        Map<String, Object> object = path.size() > 1 ? find(path.get(1), path.get(0).equals("customers") ? "cus_" : path.get(0).equals("transfers") ? "tr_" : "acct_") : null;
        if (path.size() > 1 && object == null) return error(404, "invalid_request_error", "resource_missing", "No such " + path.get(0) + ": " + path.get(1));
        Map<String, Object> bank = path.size() > 3 ? find(path.get(3), "ba_") : null;
        if (path.size() > 3 && (bank == null || !bank.get("account").equals(path.get(1)))) return error(404, "invalid_request_error", "resource_missing", "No such external account: " + path.get(3));
        switch (route) {
            case "POST customers":
                return createCustomer(p);
            case "GET customers/id":
            case "GET accounts/id":
            case "GET transfers/id":
                return ok(object);
            case "POST customers/id":
                return updateCustomer(object, p);
            case "GET customers/id/sources":
                return ok(object.get("sources"));
            case "POST sources":
                return createSource(p);
            case "POST accounts":
                return createAccount(p);
            case "POST accounts/id":
                return updateAccount(object, p);
            case "GET accounts/id/external_accounts":
                return ok(object.get("external_accounts"));
            case "GET accounts/id/external_accounts/id":
                return ok(bank);
            case "POST accounts/id/external_accounts/id":
                Map<String, Object> fields = new LinkedHashMap<>();
                for (Map.Entry<String, String> e : p.entrySet()) put(fields, e.getKey(), e.getValue());
                // Country, currency, routing and account number change here too; Stripe lets an
                // existing bank account update only such fields as its holder name and type.
                setBank(bank, fields.containsKey("external_account") ? (Map<String, Object>) fields.get("external_account") : fields);
                return ok(bank);
            case "DELETE accounts/id/external_accounts/id":
                // Any bank account is removed here, the default for its currency too, which Stripe
                // restricts.
                data(object.get("external_accounts")).remove(bank);
                OBJECTS.remove(path.get(3));
                refresh(object);
                return ok(map("id", path.get(3), "object", "bank_account", "deleted", true));
            case "POST files":
                return createFile(p);
            case "POST ephemeral_keys":
                return createEphemeralKey(p, version);
            case "POST charges":
                return createCharge(p);
            default:
                return error(404, "invalid_request_error", null, "Unrecognized request URL (" + method + ": /v1/" + String.join("/", path) + ")");
        }
    }

    private static Object[] createCustomer(Map<String, String> p) {
        Map<String, Object> customer = create("cus_", "customer");
        customer.put("email", p.get("email"));
        customer.put("description", p.get("description"));
        customer.put("default_source", null);
        customer.put("sources", list("/v1/customers/" + customer.get("id") + "/sources"));
        return ok(customer);
    }

    /** "source" attaches that source and makes it the default, detaching the old default. */
    private static Object[] updateCustomer(Map<String, Object> customer, Map<String, String> p) {
        if (p.containsKey("source")) {
            Map<String, Object> source = find(p.get("source"), "src_");
            if (source == null) return error(404, "invalid_request_error", "resource_missing", "No such source: " + p.get("source"));
            List<Map<String, Object>> sources = data(customer.get("sources"));
            Map<String, Object> old = find((String) customer.get("default_source"), "src_");
            if (old != null && old != source) {
                sources.remove(old);
                old.remove("customer");
            }
            if (!sources.contains(source)) sources.add(source);
            source.put("customer", customer.get("id"));
            customer.put("default_source", source.get("id"));
        }
        // Only email and description are kept; other parameters Stripe would store, such as
        // metadata, are dropped here.
        for (String key : new String[]{"email", "description"}) if (p.containsKey(key)) customer.put(key, p.get(key));
        return ok(customer);
    }

    private static Object[] createSource(Map<String, String> p) {
        if (!"card".equals(p.get("type"))) return error(400, "invalid_request_error", "parameter_invalid", "Invalid source type: " + p.get("type"));
        String number = p.getOrDefault("card[number]", "");
        long month = number(p.get("card[exp_month]"));
        long year = number(p.get("card[exp_year]"));
        Calendar now = Calendar.getInstance();
        // Any Luhn-valid number of 12 to 19 digits is accepted; Stripe in test mode takes only its
        // test card numbers and declines real ones.
        if (!number.matches("\\d{12,19}") || !isLuhnValid(number)) return error(402, "card_error", "incorrect_number", "Your card number is incorrect.");
        if (month < 1 || month > 12) return error(402, "card_error", "invalid_expiry_month", "Your card's expiration month is invalid.");
        if (year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1) return error(402, "card_error", "invalid_expiry_year", "Your card's expiration year is invalid.");
        if (!p.getOrDefault("card[cvc]", "").matches("\\d{3,4}")) return error(402, "card_error", "invalid_cvc", "Your card's security code is invalid.");
        Map<String, Object> source = create("src_", "source");
        source.put("client_secret", source.get("id") + "_secret_" + random(24));
        source.put("type", "card");
        source.put("status", "chargeable");
        source.put("usage", "reusable");
        source.put("card", map("brand", brand(number), "funding", "unknown", "last4", number.substring(number.length() - 4), "exp_month", month, "exp_year", year));
        return ok(source);
    }

    private static Object[] createAccount(Map<String, String> p) {
        // Country is required here; Stripe defaults it to the platform's own country when left
        // out.
        for (String key : new String[]{"country", "type"}) {
            if (p.get(key) == null) return error(400, "invalid_request_error", "parameter_missing", "Missing required param: " + key + ".");
        }
        Map<String, Object> account = create("acct_", "account");
        account.put("type", p.get("type"));
        account.put("country", p.get("country"));
        account.put("email", p.get("email"));
        account.put("default_currency", Currency.getInstance(new Locale("", p.get("country"))).getCurrencyCode().toLowerCase(Locale.US));
        account.put("legal_entity", map("verification", map("status", "unverified")));
        account.put("tos_acceptance", map());
        // A fixed daily schedule with a two-day delay; Stripe's default delay depends on the
        // country.
        account.put("payout_schedule", map("delay_days", 2, "interval", "daily"));
        account.put("external_accounts", list("/v1/accounts/" + account.get("id") + "/external_accounts"));
        refresh(account);
        return ok(account);
    }

    /** Bracketed keys update the nested fields; external_account[...] adds a bank account that replaces the default one of its currency. */
    private static Object[] updateAccount(Map<String, Object> account, Map<String, String> p) {
        boolean addsBank = p.keySet().stream().anyMatch(key -> key.startsWith("external_account"));
        // Both numbers are demanded, so a bank token sent as external_account is refused and an
        // IBAN account without a routing number fails; Stripe accepts either.
        for (String key : new String[]{"account_number", "routing_number"}) {
            if (addsBank && p.getOrDefault("external_account[" + key + "]", "").isEmpty()) return error(400, "invalid_request_error", "parameter_missing", "Missing required param: external_account[" + key + "].");
        }
        Map<String, Object> bankParams = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) put(e.getKey().startsWith("external_account") ? bankParams : account, e.getKey(), e.getValue());
        if (addsBank) {
            Map<String, Object> bank = create("ba_", "bank_account");
            bank.put("account", account.get("id"));
            bank.put("country", account.get("country"));
            bank.put("currency", account.get("default_currency"));
            bank.put("status", "new");
            setBank(bank, (Map<String, Object>) bankParams.get("external_account"));
            List<Map<String, Object>> banks = data(account.get("external_accounts"));
            banks.removeIf(b -> b.get("currency").equals(bank.get("currency")) && Boolean.TRUE.equals(b.get("default_for_currency")));
            bank.put("default_for_currency", true);
            banks.add(bank);
        }
        refresh(account);
        return ok(account);
    }

    private static void setBank(Map<String, Object> bank, Map<String, Object> fields) {
        for (String key : new String[]{"country", "currency", "routing_number", "account_holder_name", "account_holder_type"}) {
            if (fields.containsKey(key)) bank.put(key, fields.get(key));
        }
        String number = (String) fields.get("account_number");
        if (number != null) bank.put("last4", number.substring(Math.max(0, number.length() - 4)));
    }

    /** Works out what the account still needs, its verification status and whether it can be paid out. */
    private static void refresh(Map<String, Object> account) {
        Object front = value(account, "legal_entity.verification.document.front");
        Map<String, Object> file = find(front == null ? null : front.toString(), "file_");
        boolean document = file != null && "identity_document".equals(file.get("purpose"));
        // A fixed list for every account; Stripe's required fields vary by country, account type
        // and API version.
        List<String> required = new ArrayList<>(REQUIRED);
        if ("company".equals(value(account, "legal_entity.type"))) required.addAll(Arrays.asList("legal_entity.business_name", "legal_entity.business_tax_id"));
        List<String> needed = new ArrayList<>();
        if (data(account.get("external_accounts")).isEmpty()) needed.add("external_account");
        for (String field : required) if (field.endsWith(".document") ? !document : value(account, field) == null) needed.add(field);
        // Verified at once when the document and fields are present; Stripe checks the document
        // asynchronously and may report pending first.
        boolean verified = document && needed.stream().noneMatch(field -> field.startsWith("legal_entity."));
        ((Map<String, Object>) value(account, "legal_entity.verification")).put("status", verified ? "verified" : "unverified");
        account.put("verification", map("disabled_reason", needed.isEmpty() ? null : "fields_needed", "fields_needed", needed));
        account.put("payouts_enabled", needed.isEmpty());
    }

    private static Object[] createFile(Map<String, String> p) {
        for (String key : new String[]{"file", "purpose"}) {
            if (p.getOrDefault(key, "").isEmpty()) return error(400, "invalid_request_error", "parameter_missing", "Missing required param: " + key + ".");
        }
        Map<String, Object> file = create("file_", "file");
        file.put("purpose", p.get("purpose"));
        file.put("size", p.get("file").length());
        return ok(file);
    }

    private static Object[] createEphemeralKey(Map<String, String> p, String version) {
        // Any non-empty version passes; Stripe rejects a Stripe-Version it does not know.
        if (version == null || version.isEmpty()) return error(400, "invalid_request_error", null, "Stripe-Version header is required to create ephemeral keys.");
        Map<String, Object> customer = find(p.get("customer"), "cus_");
        if (customer == null) return error(404, "invalid_request_error", "resource_missing", "No such customer: " + p.get("customer"));
        Map<String, Object> key = create("ephkey_", "ephemeral_key");
        key.put("associated_objects", Collections.singletonList(map("id", customer.get("id"), "type", "customer")));
        key.put("expires", (Long) key.get("created") + 3600);
        key.put("secret", "ek_test_" + random(32));
        return ok(key);
    }

    /** Charges the source (or the customer's default source), sending destination[amount] on to destination[account]. */
    private static Object[] createCharge(Map<String, String> p) {
        long amount = number(p.get("amount"));
        // 50 is applied in every currency; Stripe's minimum is set per currency, in that
        // currency's smallest unit.
        if (amount < 50) return error(400, "invalid_request_error", "amount_too_small", "Amount must be at least 50 cents");
        if (p.getOrDefault("currency", "").isEmpty()) return error(400, "invalid_request_error", "parameter_missing", "Missing required param: currency.");
        Map<String, Object> customer = find(p.get("customer"), "cus_");
        if (p.get("customer") != null && customer == null) return error(404, "invalid_request_error", "resource_missing", "No such customer: " + p.get("customer"));
        String sourceId = p.get("source") != null ? p.get("source") : customer == null ? null : (String) customer.get("default_source");
        Map<String, Object> source = find(sourceId, "src_");
        // With neither source nor customer, or a customer with no default, this answers 404 with
        // "No such source: null"; Stripe answers 400 asking for a source or customer.
        if (source == null) return error(404, "invalid_request_error", "resource_missing", "No such source: " + sourceId);
        String destination = p.get("destination[account]");
        if (destination != null && find(destination, "acct_") == null) return error(404, "invalid_request_error", "resource_missing", "No such destination: " + destination);
        Map<String, Object> charge = create("ch_", "charge");
        charge.put("amount", amount);
        charge.put("currency", p.get("currency"));
        charge.put("customer", p.get("customer"));
        charge.put("source", source);
        charge.put("destination", destination);
        charge.put("paid", chargesPay);
        charge.put("captured", chargesPay);
        charge.put("status", chargesPay ? "succeeded" : "failed");
        if (!chargesPay) {
            charge.put("failure_code", "card_declined");
            charge.put("failure_message", "Your card was declined.");
            Object[] declined = error(402, "card_error", "card_declined", "Your card was declined.");
            ((Map<String, Object>) ((Map<String, Object>) declined[1]).get("error")).put("charge", charge.get("id"));
            return declined;
        }
        if (destination != null) {
            Map<String, Object> transfer = create("tr_", "transfer");
            transfer.put("amount", p.containsKey("destination[amount]") ? number(p.get("destination[amount]")) : amount);
            transfer.put("currency", p.get("currency"));
            transfer.put("destination", destination);
            charge.put("transfer", transfer.get("id"));
        }
        return ok(charge);
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Map<String, String> multipart(String body, String type) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int start = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (start >= 0 && name.find()) params.put(name.group(1), part.substring(start + 4, part.length() - 2));
        }
        return params;
    }

    /** Puts a bracketed form key (a[b][c]) into nested maps; an empty value unsets the field. */
    private static void put(Map<String, Object> into, String key, String value) {
        String[] names = key.replace("]", "").split("\\[");
        for (int i = 0; i < names.length - 1; i++) into = (Map<String, Object>) into.computeIfAbsent(names[i], k -> new LinkedHashMap<String, Object>());
        String name = names[names.length - 1];
        if (value.isEmpty()) into.remove(name);
        else into.put(name, NUMBERS.contains(name) && value.matches("\\d{1,12}") ? (Object) Long.valueOf(value) : value);
    }

    private static Object value(Map<String, Object> object, String path) {
        Object value = object;
        for (String key : path.split("\\.")) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value;
    }

    private static Map<String, Object> create(String prefix, String object) {
        Map<String, Object> created = map("id", prefix + random(24), "object", object, "created", System.currentTimeMillis() / 1000, "livemode", false);
        OBJECTS.put((String) created.get("id"), created);
        return created;
    }

    private static Map<String, Object> find(String id, String prefix) {
        return id != null && id.startsWith(prefix) ? OBJECTS.get(id) : null;
    }

    private static Map<String, Object> list(String url) {
        return map("object", "list", "data", new ArrayList<Map<String, Object>>(), "has_more", false, "url", url);
    }

    private static List<Map<String, Object>> data(Object list) {
        return (List<Map<String, Object>>) ((Map<String, Object>) list).get("data");
    }

    private static Object[] ok(Object body) {
        return new Object[]{200, body};
    }

    private static Object[] error(int status, String type, String code, String message) {
        return new Object[]{status, map("error", map("type", type, "code", code, "message", message))};
    }

    private static long number(String value) {
        return value != null && value.matches("\\d{1,15}") ? Long.parseLong(value) : 0;
    }

    private static String random(int length) {
        StringBuilder random = new StringBuilder();
        for (int i = 0; i < length; i++) random.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(RANDOM.nextInt(62)));
        return random.toString();
    }

    private static String brand(String number) {
        if (number.startsWith("4")) return "Visa";
        if (number.matches("(5[1-5]|2[2-7]).*")) return "MasterCard";
        if (number.matches("3[47].*")) return "American Express";
        if (number.matches("(6011|65|64[4-9]).*")) return "Discover";
        if (number.matches("35.*")) return "JCB";
        if (number.matches("(30[0-5]|36|38).*")) return "Diners Club";
        return "Unknown";
    }

    private static boolean isLuhnValid(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }
}
