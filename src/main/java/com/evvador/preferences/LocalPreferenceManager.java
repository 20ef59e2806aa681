package com.evvador.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.evvador.R;
import com.evvador.utility.Debug;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The local preferences of the device, kept in the default shared preferences so that the
 * settings screen and the code read the same values.
 */
public class LocalPreferenceManager {

    public static final String TAG = "LocalPreferenceManager";

    /** Keys of one exported setting, see getAll() and insert(). */
    public static final String KEY = "key";
    public static final String VALUE = "value";

    private static LocalPreferenceManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private LocalPreferenceManager(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The manager of the application the context belongs to (a new application, as in tests, gets
     * a new one).
     */
    public static synchronized LocalPreferenceManager getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new LocalPreferenceManager(appContext);
        }
        return instance;
    }

    // ------------------------------ read ------------------------------ //

    public boolean getBoolean(LocalPreferenceConstant key, boolean defaultValue) {
        return getBoolean(key.getReference(), defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public String getString(LocalPreferenceConstant key, String defaultValue) {
        return getString(key.getReference(), defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public int getInteger(LocalPreferenceConstant key, int defaultValue) {
        return getInteger(key.getReference(), defaultValue);
    }

    /**
     * A value the settings screen saved as text (EditText and List preferences store strings) is
     * read as a number too.
     */
    public int getInteger(String key, int defaultValue) {
        try {
            return preferences.getInt(key, defaultValue);
        } catch (ClassCastException e) {
            Object value = preferences.getAll().get(key);
            try {
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value).trim());
            } catch (NumberFormatException exception) {
                return defaultValue;
            }
        }
    }

    public long getLong(LocalPreferenceConstant key, long defaultValue) {
        return getLong(key.getReference(), defaultValue);
    }

    /**
     * Same as getInteger: an int or a text value is read as a long.
     */
    public long getLong(String key, long defaultValue) {
        try {
            return preferences.getLong(key, defaultValue);
        } catch (ClassCastException e) {
            Object value = preferences.getAll().get(key);
            try {
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
            } catch (NumberFormatException exception) {
                return defaultValue;
            }
        }
    }

    // ------------------------------ write ----------------------------- //

    public void putBoolean(LocalPreferenceConstant key, boolean value) {
        preferences.edit().putBoolean(key.getReference(), value).apply();
    }

    public void putString(LocalPreferenceConstant key, String value) {
        preferences.edit().putString(key.getReference(), value).apply();
    }

    public void putInt(LocalPreferenceConstant key, int value) {
        preferences.edit().putInt(key.getReference(), value).apply();
    }

    public void putLong(LocalPreferenceConstant key, long value) {
        preferences.edit().putLong(key.getReference(), value).apply();
    }

    // --------------------------- gift ticket -------------------------- //

    /**
     * The title printed on a ticket without prices; "Ticket without prices" until one is set.
     */
    public String getTicketGiftTitle() {
        return getString(LocalPreferenceConstant.TICKET_GIFT_TITLE, context.getString(R.string.ticket_no_price));
    }

    public void putTicketGiftTitle(String title) {
        putString(LocalPreferenceConstant.TICKET_GIFT_TITLE, title);
    }

    // ------------------------- settings sync -------------------------- //

    /**
     * The shared settings (constants flagged multiposSync) that have a stored value, as
     * [{"key": reference, "value": value}, ...]. This is what the device posts to the back office
     * and what a multi-till server hands to its clients; insert() reads it back.
     */
    public JSONArray getAll() {
        JSONArray settings = new JSONArray();
        Map<String, ?> stored = preferences.getAll();
        for (LocalPreferenceConstant constant : LocalPreferenceConstant.values()) {
            if (!constant.isMultiposSync() || stored.get(constant.getReference()) == null) {
                continue;
            }
            try {
                JSONObject setting = new JSONObject();
                setting.put(KEY, constant.getReference());
                setting.put(VALUE, stored.get(constant.getReference()));
                settings.put(setting);
            } catch (JSONException e) {
                Debug.e(TAG, "JSONException " + e.getMessage());
            }
        }
        return settings;
    }

    /**
     * Stores the settings of a JSON array in the getAll() format, all in one edit. A known key is
     * stored with the type of its constant; an unknown one with the type of its JSON value. An
     * entry without key, or with a value that does not fit its type, is skipped.
     */
    public void insert(String jsonArray) {
        JSONArray settings;
        try {
            settings = new JSONArray(jsonArray);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < settings.length(); i++) {
            JSONObject setting = settings.optJSONObject(i);
            if (setting == null || setting.optString(KEY).isEmpty() || !setting.has(VALUE)) {
                continue;
            }
            String key = setting.optString(KEY);
            Object value = setting.opt(VALUE);
            try {
                switch (typeOf(key, value)) {
                    case BOOLEAN:
                        editor.putBoolean(key, value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value)));
                        break;
                    case INTEGER:
                        editor.putInt(key, value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value)));
                        break;
                    case LONG:
                        editor.putLong(key, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value)));
                        break;
                    default:
                        editor.putString(key, JSONObject.NULL.equals(value) ? null : String.valueOf(value));
                        break;
                }
            } catch (NumberFormatException e) {
                Debug.e(TAG, "NumberFormatException " + key + " " + e.getMessage());
            }
        }
        editor.apply();
    }

    /**
     * The storage type of a key: its constant's, ROOM_PLAN_TYPE_SM_ for the keys it prefixes, else
     * the type of the JSON value.
     */
    private static LocalPreferenceConstant.Type typeOf(String key, Object value) {
        for (LocalPreferenceConstant constant : LocalPreferenceConstant.values()) {
            if (constant.getReference().equals(key)) {
                return constant.getType();
            }
        }
        if (key.startsWith(LocalPreferenceConstant.ROOM_PLAN_TYPE_SM_.getReference())) {
            return LocalPreferenceConstant.Type.LONG;
        }
        if (value instanceof Boolean) {
            return LocalPreferenceConstant.Type.BOOLEAN;
        }
        if (value instanceof Integer) {
            return LocalPreferenceConstant.Type.INTEGER;
        }
        if (value instanceof Long) {
            return LocalPreferenceConstant.Type.LONG;
        }
        return LocalPreferenceConstant.Type.STRING;
    }
}
