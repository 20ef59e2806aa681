package com.lornerex.utility;

import CCVCH.OPI.Message.PrinterStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the CCV settings, kept as one JSON string (PROTOCOL_CCV_PREFERENCES): terminal ip and
 * port, whether the till's printer takes the terminal's receipts, and whether the day is closed
 * automatically. An empty or unreadable string reads as no settings.
 */
public class PreferencesManager {

    public static final String KEY_IP = "ip";
    public static final String KEY_PORT = "port";
    public static final String KEY_PRINTER_STATUS = "printer_status";
    public static final String KEY_CLOSE_DAY_AUTOMATICALLY = "close_day_automatically";

    private final JSONObject preferences;

    public PreferencesManager(String json) {
        JSONObject object;
        try {
            object = json == null || json.isEmpty() ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            object = new JSONObject();
        }
        this.preferences = object;
    }

    public String getIp() {
        return preferences.optString(KEY_IP, "");
    }

    public String getPort() {
        return preferences.optString(KEY_PORT, "");
    }

    /**
     * Available unless the settings say otherwise; an unknown name throws IllegalArgumentException.
     */
    public PrinterStatus getPrinterStatus() {
        return PrinterStatus.valueOf(preferences.optString(KEY_PRINTER_STATUS, PrinterStatus.Available.name()));
    }

    public boolean isCloseDayAutomatically() {
        return preferences.optBoolean(KEY_CLOSE_DAY_AUTOMATICALLY, false);
    }
}
