/*
 * Builds and runs OkHttp requests against the back office and other URLs, and returns each reply
 * parsed as a JSONObject. The back-office calls share buildApiRequest, which joins the path to
 * getBaseUrl and places the parameters according to the HTTP verb. They then add the login header
 * and, in the device-bound variants, the device id header. Every entry point ends in execute,
 * which runs the call on the calling thread, closes the response and turns an empty body or any
 * I/O or JSON failure into null. Each instance holds a client derived from one shared base client,
 * with its own timeouts.
 */
package com.evvador.http;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.provider.Settings;

import com.evvador.http.api.ApiFulleAppsRequest;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP link to the back office. Every call is blocking and must run off the UI thread. A call
 * returns the JSON object of the reply, or null when the server could not be reached or did not
 * answer with a JSON object.
 *
 * Paths are joined to the base URL, read at each call from the system property
 * {@link #PROPERTY_BASE_URL} (for example "http://127.0.0.1:8080"), else {@link #DEFAULT_BASE_URL}.
 * GET parameters go in the query string; other verbs send them as a JSON body.
 */
public class MyHttpConnection {

    public static final String TAG = "MyHttpConnection";

    public static final String PROPERTY_BASE_URL = "evvador.api.url";
    public static final String DEFAULT_BASE_URL = "https://api.posvendor.example";

    /** Header carrying the account login, on every back-office call. */
    public static final String HEADER_LOGIN = "X-Login";
    /** Header carrying this device's id, on the secure calls only. */
    public static final String HEADER_DEVICE = "X-Device-Id";

    /** Seconds. */
    public static final int DEFAULT_TIMEOUT = 30;

    /**
     * Content type of every JSON body sent by buildApiRequest.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Shared by all instances. Clients made with newBuilder reuse its connection pool and
     * dispatcher, so instances with different timeouts still share those resources.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private final Context context;
    private final OkHttpClient client;

    public MyHttpConnection(Context context) {
        this(context, DEFAULT_TIMEOUT);
    }

    /**
     * @param timeout connect, read and write timeout in seconds
     */
    public MyHttpConnection(Context context, int timeout) {
        this.context = context;
        // The single timeout value applies to connect, read and write alike; for example, 30 gives
        // each phase 30 seconds.
        this.client = BASE_CLIENT.newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }

    public static String getBaseUrl() {
        // Read at each call, so changing the property redirects later requests without needing a
        // new instance.
        String url = System.getProperty(PROPERTY_BASE_URL);
        if (url == null || url.trim().isEmpty())
            url = DEFAULT_BASE_URL;
        url = url.trim();
        // Trailing slashes are stripped so that joining with a path that starts with "/" never
        // yields "//"; for example, "  x// " becomes "x".
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Call made for the logged account from this device.
     */
    public JSONObject apiFulleApps(Context ctx, String method, String path, JSONObject params) {
        // The context given to the call wins; the one from construction is used when it is null.
        Context c = ctx != null ? ctx : context;
        Request.Builder builder = buildApiRequest(method, path, params);
        // Null when the joined URL cannot be parsed, in which case no request is sent.
        if (builder == null)
            return null;
        // An unknown login is sent as an empty header rather than omitted.
        builder.header(HEADER_LOGIN, getLogin());
        builder.header(HEADER_DEVICE, getDeviceId(c));
        return execute(client, builder.build());
    }

    public JSONObject apiFulleApps(Context ctx, ApiFulleAppsRequest request) {
        return apiFulleApps(ctx, request.getMethod(), request.getPath(), request.getParams());
    }

    /**
     * Call made with the given login only, without the device identity (account-level requests,
     * onboarding).
     */
    public JSONObject apiFulleAppsNOSECURE(String login, String method, String path, JSONObject params) {
        Request.Builder builder = buildApiRequest(method, path, params);
        if (builder == null)
            return null;
        // A null login is sent as an empty header value.
        builder.header(HEADER_LOGIN, login != null ? login : "");
        return execute(client, builder.build());
    }

    /**
     * Sends a file as the multipart part "file", named fileName, to an absolute URL.
     */
    public JSONObject apiFulleAppsUpload(Context ctx, String url, String mimeType, File file, String fileName) {
        Context c = ctx != null ? ctx : context;
        HttpUrl httpUrl = HttpUrl.parse(url);
        // These checks happen before anything is sent: an unparsable URL, a null file or a file
        // that does not exist all return null.
        if (httpUrl == null || file == null || !file.exists()) {
            Debug.e(TAG, "apiFulleAppsUpload: nothing to send to " + url);
            return null;
        }
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(file, MediaType.parse(mimeType)))
                .build();
        Request request = new Request.Builder()
                .url(httpUrl)
                .header(HEADER_LOGIN, getLogin())
                .header(HEADER_DEVICE, getDeviceId(c))
                .post(body)
                .build();
        return execute(client, request);
    }

    /**
     * Plain request to an absolute URL: a GET when values is empty, otherwise a form POST.
     */
    public JSONObject launchURLRequest(String url, ContentValues values) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Debug.e(TAG, "launchURLRequest: bad url " + url);
            return null;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        // With no values the builder keeps its default method, a GET without a body.
        if (values != null && values.size() > 0) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                // A null value is sent as an empty field, not dropped.
                form.add(entry.getKey(), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
            }
            builder.post(form.build());
        }
        return execute(client, builder.build());
    }

    /**
     * Request to a device on the local network whose certificate cannot be checked: TLS
     * certificates and host names are not verified.
     */
    public JSONObject launchURLRequestUNSAFE(String url, RequestBody body, String method) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            Debug.e(TAG, "launchURLRequestUNSAFE: bad url " + url);
            return null;
        }
        OkHttpClient unsafe;
        try {
            unsafe = getUnsafeClient();
        } catch (Exception e) {
            Debug.e(TAG, "launchURLRequestUNSAFE: " + e.getMessage());
            return null;
        }
        Request request;
        try {
            request = new Request.Builder().url(httpUrl).method(method, body).build();
        } catch (IllegalArgumentException e) {
            Debug.e(TAG, "launchURLRequestUNSAFE: " + e.getMessage());
            return null;
        }
        return execute(unsafe, request);
    }

    private Request.Builder buildApiRequest(String method, String path, JSONObject params) {
        // A path with or without a leading slash gives the same URL; "orders" and "/orders" both
        // map to the base URL plus "/orders".
        HttpUrl httpUrl = HttpUrl.parse(getBaseUrl() + (path.startsWith("/") ? path : "/" + path));
        if (httpUrl == null) {
            Debug.e(TAG, "bad url for path " + path);
            return null;
        }
        // Null params are treated as no params, which gives an empty query or the body "{}".
        JSONObject p = params != null ? params : new JSONObject();
        Request.Builder builder = new Request.Builder();
        if ("GET".equalsIgnoreCase(method)) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            Iterator<String> keys = p.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = p.opt(key);
                // JSON null and missing values both become an empty query value. Other values use
                // their string form, so the number 5 becomes "5".
                urlBuilder.addQueryParameter(key, value == null || value == JSONObject.NULL ? "" : String.valueOf(value));
            }
            builder.url(urlBuilder.build()).get();
        } else {
            // The verb is upper-cased, so "post" is sent as POST with the parameters as a JSON
            // body.
            builder.url(httpUrl).method(method.toUpperCase(Locale.ROOT), RequestBody.create(p.toString(), JSON));
        }
        Debug.d(TAG, method + " " + path + " " + p);
        return builder;
    }

    private JSONObject execute(OkHttpClient httpClient, Request request) {
        // try-with-resources closes the response, which frees the connection even when parsing
        // fails.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            String text = body != null ? body.string() : "";
            // The status code is only logged. A reply with an error status but a JSON body is
            // returned like a success, so callers must read the outcome from the JSON.
            Debug.d(TAG, request.method() + " " + request.url() + " -> " + response.code());
            // An empty or blank body gives null. So does a body that is not a JSON object, through
            // the JSONException below.
            if (text.trim().isEmpty())
                return null;
            return new JSONObject(text);
        } catch (IOException e) {
            Debug.e(TAG, "IOException " + request.url() + " " + e.getMessage());
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + request.url() + " " + e.getMessage());
        }
        return null;
    }

    private static String getLogin() {
        MyApplication application = MyApplication.getInstance();
        // Falls back to an empty login when the application instance or its login is null.
        String login = application != null ? application.getLogin() : null;
        return login != null ? login : "";
    }

    @SuppressLint("HardwareIds")
    private static String getDeviceId(Context ctx) {
        String id = null;
        if (ctx != null)
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    private OkHttpClient getUnsafeClient() throws Exception {
        X509TrustManager trustAll = new X509TrustManager() {
            @SuppressLint("TrustAllX509TrustManager")
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @SuppressLint("TrustAllX509TrustManager")
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustAll}, new SecureRandom());
        return client.newBuilder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustAll)
                .hostnameVerifier((hostname, session) -> true)
                .build();
    }
}
