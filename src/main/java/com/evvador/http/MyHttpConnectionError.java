package com.evvador.http;

import android.content.Context;

import com.evvador.R;

import java.util.Locale;

/**
 * Turns the "message" key of a back-office reply into text for the user. A key is looked up as the
 * string resource "http_" + area + "_" + key (lower case, non-alphanumerics as "_"), then as
 * "http_msg_" + key. A key without a resource is shown as sent, and an empty key gives the area's
 * generic text.
 */
public class MyHttpConnectionError {

    public static String getErrorDataLevel(Context context, String key) {
        return get(context, "http_data_level_", key, R.string.http_error_data_level);
    }

    public static String getMessageAPI(Context context, String key) {
        return get(context, "http_message_", key, R.string.http_message_default);
    }

    public static String getErrorProductAPI(Context context, String key) {
        return get(context, "http_product_", key, R.string.http_error_product);
    }

    public static String getErrorClientAPI(Context context, String key) {
        return get(context, "http_client_", key, R.string.http_error_client);
    }

    public static String getErrorAPI(Context context, String key) {
        return get(context, "http_api_", key, R.string.http_error_api);
    }

    public static String getErrorPointOfSaleAPI(Context context, String key) {
        return get(context, "http_point_of_sale_", key, R.string.http_error_point_of_sale);
    }

    private static String get(Context context, String prefix, String key, int defaultText) {
        if (key == null || key.trim().isEmpty())
            return context.getString(defaultText);
        String name = key.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        int id = context.getResources().getIdentifier(prefix + name, "string", context.getPackageName());
        if (id == 0)
            id = context.getResources().getIdentifier("http_msg_" + name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }
}
