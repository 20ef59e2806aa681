/*
 * One request to the back-office stand-in, as the app's MyHttpConnection sends it: the verb, the
 * path cut into segments, the parameters (the query string of a GET, the JSON body otherwise), the
 * X-Login and X-Device-Id headers, and the raw body for the multipart uploads. Also the helpers
 * that build the reply envelope the app reads: "code" above 0 when accepted, else 0 or below with
 * a "message" key, plus "date", the server time.
 */
package backoffice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Call {

    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    final String method;
    final List<String> path;
    final Map<String, Object> params;
    final String login;
    final String deviceId;
    /** True when X-Device-Id came at all (a call for this device); its value may be empty. */
    final boolean hasDevice;
    final String contentType;
    final byte[] body;
    /** "http://127.0.0.1:port", for the links the stand-in hands out. */
    final String baseUrl;

    Call(String method, List<String> path, Map<String, Object> params, String login, String deviceId,
         String contentType, byte[] body, String baseUrl) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.login = login == null ? "" : login.trim();
        this.deviceId = deviceId == null ? "" : deviceId.trim();
        this.hasDevice = deviceId != null;
        this.contentType = contentType == null ? "" : contentType;
        this.body = body;
        this.baseUrl = baseUrl;
    }

    boolean is(String verb) {
        return method.equalsIgnoreCase(verb);
    }

    int size() {
        return path.size();
    }

    String seg(int i) {
        return i < path.size() ? path.get(i) : "";
    }

    long segId(int i) {
        try {
            return Long.parseLong(seg(i));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    String str(String key) {
        return Json.str(params, key, "");
    }

    long lng(String key, long fallback) {
        return Json.lng(params, key, fallback);
    }

    int integer(String key, int fallback) {
        return Json.integer(params, key, fallback);
    }

    /** True when the key holds something other than null or an empty text. */
    boolean has(String key) {
        if (Json.isNull(params, key))
            return false;
        Object value = params.get(key);
        return !(value instanceof String) || !((String) value).trim().isEmpty();
    }

    /** The body's "action" (ADD, UPDATE, DELETE) upper-cased, "" without one. */
    String action() {
        return str("action").toUpperCase(Locale.ROOT);
    }

    /** The request parameters without the transport keys (action, callback). */
    Map<String, Object> data() {
        Map<String, Object> data = Json.copyObject(params);
        data.remove("action");
        data.remove("callback");
        return data;
    }

    // ------------------------------------------------------------------ replies

    static String now() {
        return new SimpleDateFormat(DATE_PATTERN, Locale.ROOT).format(new Date());
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /** An accepted reply: code 1, the server date, then the given key, value pairs. */
    static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> reply = Json.obj("code", 1L, "date", now());
        reply.putAll(Json.obj(keyValues));
        return reply;
    }

    /** A refused reply: code (0 or below) and the message key the app turns into text. */
    static Map<String, Object> refused(long code, String message) {
        return Json.obj("code", code, "message", message, "date", now());
    }
}
