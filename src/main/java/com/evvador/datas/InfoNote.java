package com.evvador.datas;

import android.text.TextUtils;

import com.evvador.utility.Debug;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note attribute (table, number of people, room...) and the values entered for one note.
 */
public class InfoNote implements Serializable {
    private static final String TAG = "InfoNote";

    @Expose
    @SerializedName("a")
    public long id;
    @Expose
    @SerializedName("b")
    public String name;
    @Expose
    @SerializedName("c")
    private boolean numeric;
    @Expose
    @SerializedName("d")
    private boolean average;
    @Expose
    @SerializedName("e")
    private boolean archived;
    @Expose
    @SerializedName("f")
    private boolean required;
    @Expose
    @SerializedName("g")
    private final ArrayList<SaleMethodInfoNote> saleMethods;
    @Expose
    @SerializedName("h")
    private final ArrayList<String> values;

    public InfoNote(long id, String name, boolean numeric, boolean average, boolean archived, ArrayList<SaleMethodInfoNote> saleMethods) {
        this.id = id;
        this.name = name;
        this.numeric = numeric;
        this.average = average;
        this.archived = archived;
        this.required = false;
        this.saleMethods = saleMethods;
        this.values = new ArrayList<>();
    }

    /**
     * id and name are required; the flags default to false when absent. Values are not read.
     */
    public InfoNote(JSONObject object) throws JSONException {
        this(object.getLong("id"),
                object.getString("name"),
                object.optInt("is_numeric", 0) == 1,
                object.optInt("is_average", 0) == 1,
                object.optInt("archive", 0) == 1,
                new ArrayList<>());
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

    public boolean isNumeric() {
        return numeric;
    }

    public void setNumeric(boolean numeric) {
        this.numeric = numeric;
    }

    public boolean isAverage() {
        return average;
    }

    public void setAverage(boolean average) {
        this.average = average;
    }

    public boolean isArchived() {
        return archived;
    }

    /**
     * Whether the attribute must be filled for the note's sale method.
     */
    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public ArrayList<SaleMethodInfoNote> getSaleMethods() {
        return saleMethods;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void addValue(String value) {
        values.add(value);
    }

    /**
     * The first value, or "" when none was entered.
     */
    public String getFirstValue() {
        return values.isEmpty() ? "" : values.get(0);
    }

    /**
     * The first value as an int, 0 when there is none or it is not a number.
     */
    public int getFirstIntValue() {
        try {
            return Integer.parseInt(getFirstValue().trim());
        } catch (NumberFormatException e) {
            Debug.e(TAG, "NumberFormatException " + e.getMessage());
            return 0;
        }
    }

    /**
     * The values that parse as int, in order; the others are skipped.
     */
    public int[] getIntValues() {
        ArrayList<Integer> ints = new ArrayList<>();
        for (String value : values) {
            try {
                ints.add(Integer.parseInt(value.trim()));
            } catch (NumberFormatException e) {
                Debug.e(TAG, "NumberFormatException " + e.getMessage());
            }
        }
        int[] result = new int[ints.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ints.get(i);
        }
        return result;
    }

    /**
     * Joins the values with the separator. Without valuesOnly the attribute name comes first,
     * as "Table : 12, 14". With distinct a value repeated on the note is written once.
     */
    public String getImplode(boolean valuesOnly, boolean distinct, String separator) {
        ArrayList<String> list = new ArrayList<>();
        for (String value : values) {
            if (distinct && list.contains(value))
                continue;
            list.add(value);
        }
        String joined = TextUtils.join(separator, list);
        return valuesOnly ? joined : name + " : " + joined;
    }

    /**
     * An attribute needs a name to be saved.
     */
    public boolean isValid() {
        return name != null && !name.trim().isEmpty();
    }

    /**
     * The form sent to the /attributes API, with the sale methods it is asked for.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("name", name);
            object.put("is_numeric", numeric ? 1 : 0);
            object.put("is_average", average ? 1 : 0);
            object.put("archive", archived ? 1 : 0);
            JSONArray array = new JSONArray();
            for (SaleMethodInfoNote saleMethod : saleMethods) {
                JSONObject item = new JSONObject();
                item.put("id_sale_method", saleMethod.getSaleMethod().getId());
                item.put("is_compulsory", saleMethod.isCompulsory() ? 1 : 0);
                array.put(item);
            }
            object.put("sale_methods", array);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return object;
    }
}
