package com.evvador.datas.webshop;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.evvador.utility.Debug;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delivery or pick-up time slot of the webshop; hours are kept as the server sends them.
 */
public class TimeSlot implements Serializable {
    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private final String name;
    @Expose
    @SerializedName("c")
    private final String startHour;
    @Expose
    @SerializedName("d")
    private final String endHour;

    public TimeSlot(long id, String name, String startHour, String endHour) {
        this.id = id;
        this.name = name;
        this.startHour = startHour;
        this.endHour = endHour;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStartHour() {
        return startHour;
    }

    public String getEndHour() {
        return endHour;
    }

    /**
     * The slot as /time_slots reads it; "id" only once the server knows the slot.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            if (id > 0)
                json.put("id", id);
            json.put("name", name);
            json.put("start_hour", startHour);
            json.put("end_hour", endHour);
        } catch (JSONException e) {
            Debug.e("TimeSlot", "JSONException " + e.getMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        return name;
    }
}
