/*
 * The sign-in side of the back-office stand-in: accounts (/register, /login, /logout, /account,
 * /token), the start of a synchronization (/instructions), this device and its point of sale
 * (/points_of_sale, /devices, /devices_preferences). A plain sign-in service that lets the till
 * run; the accounts it hands out grant no licence, no activation and no time (see
 * BackOfficeStandIn).
 */
package backoffice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

final class SignIn {

    private final Store store;

    SignIn(Store store) {
        this.store = store;
    }

    void register(Map<String, BackOfficeStandIn.Route> routes) {
        routes.put("register", this::register);
        routes.put("login", this::login);
        routes.put("logout", this::logout);
        routes.put("account", this::account);
        routes.put("token", this::token);
        routes.put("instructions", this::instructions);
        routes.put("points_of_sale", this::pointsOfSale);
        routes.put("devices", this::devices);
        routes.put("devices_preferences", this::devicesPreferences);
    }

    // ------------------------------------------------------------------ accounts

    private Map<String, Object> register(Call call) {
        if (!call.is("POST"))
            return null;
        String mail = call.str("mail").trim();
        String password = call.str("password");
        if (mail.isEmpty() || !mail.contains("@") || password.isEmpty())
            return Call.refused(-3, "missing_fields");
        if (store.account(mail) != null)
            return Call.refused(-4, "mail_already_used");

        Map<String, Object> account = newAccount(mail, call);
        Map<String, Object> entry = Json.obj("mail", mail, "password", hash(password), "hashed", true,
                "country_code", call.str("country_code"), "resaler_code", call.str("resaler_code"),
                "account", account, "sessions", new ArrayList<>());
        store.putAccount(entry);
        openSession(entry, call);
        return Call.ok("message", "registered", "object", Json.copy(account));
    }

    private Map<String, Object> login(Call call) {
        if (!call.is("POST"))
            return null;
        Map<String, Object> entry = store.account(call.str("mail"));
        if (entry == null)
            return Call.refused(-2, "unknown_account");
        if (!passwordMatches(entry, call.str("password")))
            return Call.refused(-1, "wrong_password");
        openSession(entry, call);
        return Call.ok("message", "logged", "object", Json.copy(accountOf(entry)));
    }

    private Map<String, Object> logout(Call call) {
        if (!call.is("POST"))
            return null;
        Map<String, Object> entry = store.account(call.login);
        List<Object> sessions = Json.list(entry, "sessions");
        if (sessions != null)
            sessions.removeIf(s -> sessionKey(call).equals(s));
        return Call.ok("message", "logged_out");
    }

    /**
     * GET: the account (step 1 of the synchronization). POST: the onboarding form, which may set
     * the activity and the merchant's identity, nothing else.
     */
    private Map<String, Object> account(Call call) {
        Map<String, Object> account = accountOf(store.account(call.login));
        if (call.is("POST")) {
            for (String key : new String[]{"id_activity", "denomination", "firstname", "lastname", "address", "postal", "city", "phone", "mobile"}) {
                if (call.params.containsKey(key))
                    account.put(key, Json.copy(call.params.get(key)));
            }
            return Call.ok("message", "account_updated", "object", Json.copy(account));
        }
        if (!call.is("GET"))
            return null;
        return Call.ok("object", Json.copy(account));
    }

    /** A token for the web back office (SSOLinkGenerator): its claims are what the account has. */
    private Map<String, Object> token(Call call) {
        if (!call.is("POST"))
            return null;
        Map<String, Object> account = accountOf(store.account(call.login));
        String claims = Json.write(Json.obj("mail", call.login, "device", call.deviceId,
                "licence", Json.str(Json.object(account, "licence"), "level"), "issued", Call.now()));
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        return Call.ok("token", token, "object", Json.obj("token", token));
    }

    /** The instructions waiting for this device before a synchronization: none are kept. */
    private Map<String, Object> instructions(Call call) {
        if (!call.is("GET"))
            return null;
        Map<String, Object> device = device(call);
        if (device != null) {
            device.put("app_version", call.has("app_version") ? call.str("app_version") : Json.str(device, "app_version"));
            device.put("last_instructions", Call.now());
        }
        return Call.ok("list", new ArrayList<>());
    }

    /** A new account from the seed's template: no licence, not activated, already expired. */
    private Map<String, Object> newAccount(String mail, Call call) {
        Map<String, Object> template = Json.asObject(store.setting("account_template"));
        Map<String, Object> account = template != null ? Json.copyObject(template) : Json.obj();
        account.put("id", store.nextId("accounts"));
        account.put("mail", mail);
        putDefault(account, "is_internal", false);
        putDefault(account, "is_trial", false);
        putDefault(account, "people_attribute", 0L);
        putDefault(account, "table_attribute", 0L);
        putDefault(account, "id_shipping_tax_grouping", 0L);
        putDefault(account, "id_delivery_tax_grouping", 0L);
        putDefault(account, "id_activity", 0L);
        putDefault(account, "resaler", Json.obj("id", 0L, "support_phone", ""));
        putDefault(account, "android_app", Json.obj("version_code", 0L, "minimum_version_code", 0L,
                "version_path", "", "version_path_no_ps", "", "version_path_sunmi", ""));
        putDefault(account, "currency", Json.obj("id", 1L, "symbol", "€", "code", "EUR", "number", 978L, "decimal", 2L));
        putDefault(account, "id_agency", Json.NULL);
        putDefault(account, "id_stripe_subscription", Json.NULL);
        putDefault(account, "prepare_template", Json.NULL);
        putDefault(account, "barcode_templates", new ArrayList<>());
        // Never granted: not activated, no licence, no option, expired as soon as it exists.
        account.put("activate", 0L);
        account.put("licence", Json.obj("name", "None", "level", "none"));
        account.put("options", new ArrayList<>());
        account.put("expiration", Call.now());
        if (call.has("country_code"))
            account.put("country_code", call.str("country_code"));
        return account;
    }

    private static void putDefault(Map<String, Object> map, String key, Object value) {
        if (!map.containsKey(key))
            map.put(key, value);
    }

    static Map<String, Object> accountOf(Map<String, Object> entry) {
        Map<String, Object> account = Json.object(entry, "account");
        if (account == null) {
            account = Json.obj("mail", Json.str(entry, "mail"));
            entry.put("account", account);
        }
        return account;
    }

    private static boolean passwordMatches(Map<String, Object> entry, String password) {
        String stored = Json.str(entry, "password");
        if (Json.num(entry, "hashed", 0) == 1 || Boolean.TRUE.equals(entry.get("hashed")))
            return stored.equals(hash(password));
        return stored.equals(password);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sessionKey(Call call) {
        return call.hasDevice ? "device:" + call.deviceId : "sn:" + call.str("sn");
    }

    private static void openSession(Map<String, Object> entry, Call call) {
        List<Object> sessions = Json.list(entry, "sessions");
        if (sessions == null) {
            sessions = new ArrayList<>();
            entry.put("sessions", sessions);
        }
        String key = sessionKey(call);
        if (!sessions.contains(key))
            sessions.add(key);
    }

    // ------------------------------------------------------------------ device and point of sale

    /**
     * The device row of the caller (X-Device-Id), made on its first call and attached to the first
     * point of sale; null for a call made without the header (an account-level call).
     */
    Map<String, Object> device(Call call) {
        return device(store, call);
    }

    static Map<String, Object> device(Store store, Call call) {
        if (!call.hasDevice)
            return null;
        for (Map<String, Object> device : store.all("devices")) {
            if (call.deviceId.equals(Json.str(device, "android_id"))) {
                device.put("x_claimed", 1L);
                return device;
            }
        }
        // A seeded device without an android id takes the first caller (a till whose id cannot be
        // read sends an empty one, and keeps that device).
        for (Map<String, Object> device : store.all("devices")) {
            if (Json.str(device, "android_id").isEmpty() && Json.lng(device, "x_claimed", 0) == 0) {
                device.put("android_id", call.deviceId);
                device.put("x_claimed", 1L);
                return device;
            }
        }
        List<Map<String, Object>> pointsOfSale = store.all("points_of_sale");
        long idPointOfSale = pointsOfSale.isEmpty() ? 0 : Json.lng(pointsOfSale.get(0), "id", 0);
        int count = store.all("devices").size() + 1;
        Map<String, Object> device = Json.obj("android_id", call.deviceId, "name", "Device " + count,
                "code", (long) count, "id_point_of_sale", idPointOfSale, "home_screen_html", "",
                "messaging_topics", new ArrayList<>(List.of(idPointOfSale)));
        return store.insert("devices", device);
    }

    /** The point of sale of the caller's device, or the first one. */
    static Map<String, Object> pointOfSale(Store store, Call call) {
        Map<String, Object> device = device(store, call);
        if (device != null) {
            Map<String, Object> pos = store.get("points_of_sale", Json.lng(device, "id_point_of_sale", 0));
            if (pos != null)
                return pos;
        }
        List<Map<String, Object>> all = store.all("points_of_sale");
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * GET with a device id: this device's point of sale with "country" and "device" (step 3 of the
     * synchronization). GET without one (account-level call): the list of points of sale.
     * POST /points_of_sale/{id}: the onboarding form (identity, address, invoicing terms).
     */
    private Map<String, Object> pointsOfSale(Call call) {
        if (call.is("GET") && call.size() == 1 && !call.hasDevice) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> pos : store.all("points_of_sale"))
                list.add(Json.obj("id", pos.get("id"), "name", Json.str(pos, "name")));
            return Call.ok("list", list);
        }
        if (call.is("GET")) {
            Map<String, Object> device = device(call);
            Map<String, Object> pos = call.size() > 1 ? store.get("points_of_sale", call.segId(1)) : pointOfSale(store, call);
            if (pos == null)
                return Call.refused(-2, "no_point_of_sale");
            if (device != null) {
                for (String key : new String[]{"os_version", "ip_address", "app_version", "sn", "extra_data"}) {
                    if (call.params.containsKey(key))
                        device.put(key, Json.copy(call.params.get(key)));
                }
                device.put("last_sync", Call.now());
            }
            Map<String, Object> reply = Call.ok();
            Map<String, Object> view = Json.copyObject(pos);
            view.remove("date");
            reply.putAll(view);
            if (!reply.containsKey("country")) {
                Object country = store.setting("country");
                reply.put("country", country == null ? Json.NULL : Json.copy(country));
            }
            reply.put("device", device == null ? Json.NULL : deviceView(device));
            return reply;
        }
        if (call.is("POST") && call.size() > 1) {
            Map<String, Object> pos = store.get("points_of_sale", call.segId(1));
            if (pos == null)
                return Call.refused(-2, "not_found");
            for (String key : new String[]{"name", "address", "postal", "city", "phone", "phone_2", "invoicing_terms", "website", "description"}) {
                if (call.params.containsKey(key))
                    pos.put(key, Json.copy(call.params.get(key)));
            }
            return Call.ok("message", "point_of_sale_updated", "object", Json.copy(pos));
        }
        return null;
    }

    private static Map<String, Object> deviceView(Map<String, Object> device) {
        Map<String, Object> view = Json.copyObject(device);
        view.keySet().removeIf(k -> k.startsWith("x_"));
        if (!view.containsKey("home_screen_html") || Json.isNull(view, "home_screen_html"))
            view.put("home_screen_html", "");
        if (Json.list(view, "messaging_topics") == null)
            view.put("messaging_topics", new ArrayList<>());
        return view;
    }

    /** POST /devices/{id} (0 = the caller): the topics the device follows (points of sale ids). */
    private Map<String, Object> devices(Call call) {
        if (!call.is("POST") && !call.is("GET"))
            return null;
        long id = call.segId(1);
        Map<String, Object> device = id > 0 ? store.get("devices", id) : device(call);
        if (device == null)
            return Call.refused(-2, "not_found");
        if (call.is("POST")) {
            for (String key : new String[]{"messaging_topics", "name", "home_screen_html"}) {
                if (call.params.containsKey(key))
                    device.put(key, Json.copy(call.params.get(key)));
            }
        }
        return Call.ok("object", deviceView(device));
    }

    /**
     * The settings shared by the account's tills. POST stores what a till pushes (printers,
     * preferences, payment-mean choices) and dates it; GET with a date gives the preferences
     * stored after that date, or an empty list.
     */
    private Map<String, Object> devicesPreferences(Call call) {
        Map<String, Object> stored = Json.asObject(store.setting("devices_preferences"));
        if (call.is("POST")) {
            Map<String, Object> data = call.data();
            String date = Call.now();
            data.put("date", date);
            Map<String, Object> device = device(call);
            if (device != null) {
                device.put("printers", Json.copy(data.get("printers")));
                data.put("id_device", device.get("id"));
            }
            store.setting("devices_preferences", data);
            return Call.ok("date", date);
        }
        if (!call.is("GET"))
            return null;
        List<Object> preferences = new ArrayList<>();
        String date = stored == null ? "" : Json.str(stored, "date");
        if (stored != null && date.compareTo(call.str("date")) > 0 && Json.list(stored, "preferences") != null)
            preferences = Json.asList(Json.copy(stored.get("preferences")));
        Map<String, Object> reply = Call.ok("preferences", preferences);
        if (!date.isEmpty())
            reply.put("date", date);
        return reply;
    }
}
