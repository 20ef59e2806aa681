/*
 * Holds one order state: a fixed id, plus a name and a colour string that can be edited. The
 * colour is turned into an Android colour int only when asked, and the state is written back as
 * id, name and color JSON.
 */
package com.evvador.datas.webshop;

import android.graphics.Color;

import com.evvador.utility.Debug;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A state of a webshop order or a booking, with its display colour ("#RRGGBB").
 */
public class OrderLevel {
    private static final String TAG = "OrderLevel";

    private final long id;
    private String name;
    private String color;

    public OrderLevel(long id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Throws IllegalArgumentException when the colour is not a parsable colour string.
     */
    public int getColorInt() {
        // Color.parseColor also accepts "#AARRGGBB" and colour names such as "red". A "#RRGGBB"
        // value gives a fully opaque colour.
        return Color.parseColor(color);
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
            object.put("color", color);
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
