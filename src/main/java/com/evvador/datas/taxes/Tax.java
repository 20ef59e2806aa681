/*
 * Holds one tax rate as an immutable value, read from and written to the API's JSON. Gson stores
 * the fields under the keys a, b and c. toJSON writes the API keys id, name and percent instead,
 * so the two forms cannot be read in place of each other.
 */
package com.evvador.datas.taxes;

import com.evvador.utility.Debug;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tax rate (VAT or additional tax): id, label and percent.
 */
public class Tax implements Serializable {
    private static final String TAG = "Tax";

    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private final String name;
    @Expose
    @SerializedName("c")
    private final float percent;

    public Tax(long id, String name, float percent) {
        this.id = id;
        this.name = name;
        this.percent = percent;
    }

    /**
     * Reads id, name and percent; the percent may arrive as text.
     */
    public Tax(JSONObject object) throws JSONException {
        // getString turns a numeric percent into text, so both 20 and "20" parse. Text that is not
        // a number, such as "20%", throws NumberFormatException rather than JSONException.
        this(object.getLong("id"), object.getString("name"), Float.parseFloat(object.getString("percent")));
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPercent() {
        return percent;
    }

    /**
     * A put that fails is logged, and the object is still returned with the keys written so far.
     * Putting the float can only fail when percent is NaN or infinite.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
            object.put("percent", percent);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return object;
    }

    @Override
    public String toString() {
        return name;
    }
}
