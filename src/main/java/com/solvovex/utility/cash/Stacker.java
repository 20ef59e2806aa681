/*
 * Turns the machine's counting answer into one immutable Stacker per denomination. fromJSON walks
 * the array in order and builds each entry from its object, so the list keeps the order of the
 * answer.
 */
package com.solvovex.utility.cash;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One denomination held by the cash machine, as its counting answer gives it: {"type":"coin"|"note",
 * "value" (minor units), "quantity", "capacity", "enabled"}.
 */
public class Stacker {

    private final boolean coin;
    private final int value;
    private final int quantity;
    private final int capacity;
    private final boolean enabled;

    public Stacker(JSONObject object) throws JSONException {
        // Any type other than "coin", including "note" or a misspelt value, gives a note; a
        // missing type throws JSONException.
        coin = "coin".equals(object.getString("type"));
        value = object.getInt("value");
        quantity = object.getInt("quantity");
        // Capacity and enabled are optional, and absent keys give 0 and true; value and quantity
        // must be present or the constructor throws.
        capacity = object.optInt("capacity", 0);
        enabled = object.optBoolean("enabled", true);
    }

    public static List<Stacker> fromJSON(JSONArray array) throws JSONException {
        List<Stacker> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new Stacker(array.getJSONObject(i)));
        }
        return list;
    }

    public boolean isCoin() {
        return coin;
    }

    /**
     * Denomination in minor units (cents).
     */
    public int getValue() {
        return value;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
