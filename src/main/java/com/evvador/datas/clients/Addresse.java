/*
 * Holds one client address and converts it to and from the API's JSON, where keys are snake_case
 * and the professional and default flags travel as 1 or 0. The JSONObject constructor and
 * fromArrayJSON read server data, toJSON builds the outgoing object, and Gson uses the one-letter
 * names a to j. The id, client id and default flag are fixed at construction; the other fields
 * have setters, so an address can be edited before toJSON is called.
 */
package com.evvador.datas.clients;

import com.evvador.utility.Debug;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A postal address of a client (shipping or billing), as the /client_addresses API handles it.
 */
public class Addresse implements Serializable {
    private static final String TAG = "Addresse";

    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private final long idClient;
    @Expose
    @SerializedName("c")
    private String name;
    @Expose
    @SerializedName("d")
    private String address;
    @Expose
    @SerializedName("e")
    private String postal;
    @Expose
    @SerializedName("f")
    private String city;
    @Expose
    @SerializedName("g")
    private String country;
    @Expose
    @SerializedName("h")
    private String comment;
    @Expose
    @SerializedName("i")
    private boolean professionnal;
    /**
     * There is no setter, so changing which address is the default needs a new Addresse.
     */
    @Expose
    @SerializedName("j")
    private final boolean isDefault;

    public Addresse(long id, long idClient, String name, String address, String postal, String city, String country, String comment, boolean professionnal, boolean isDefault) {
        this.id = id;
        this.idClient = idClient;
        this.name = name;
        this.address = address;
        this.postal = postal;
        this.city = city;
        this.country = country;
        this.comment = comment;
        this.professionnal = professionnal;
        this.isDefault = isDefault;
    }

    /**
     * Every key must be present or JSONException is thrown; a JSON null comment becomes "".
     */
    public Addresse(JSONObject object) throws JSONException {
        // Only 1 counts as true for the two flags, so 0, 2 or -1 all give false; the field
        // professionnal is filled from the key spelled professional.
        this(object.getLong("id"),
                object.getLong("id_client"),
                object.getString("name"),
                object.getString("address"),
                object.getString("postal"),
                object.getString("city"),
                object.getString("country"),
                object.isNull("comment") ? "" : object.getString("comment"),
                object.getInt("professional") == 1,
                object.getInt("is_default") == 1);
    }

    /**
     * Stops at the first element that is not an object or lacks a key, so one bad address fails
     * the whole list; an empty array gives an empty list.
     */
    public static ArrayList<Addresse> fromArrayJSON(JSONArray array) throws JSONException {
        ArrayList<Addresse> addresses = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            addresses.add(new Addresse(array.getJSONObject(i)));
        }
        return addresses;
    }

    /**
     * Uses the same keys and the same 1/0 flags that the JSONObject constructor reads.
     */
    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("id_client", idClient);
            object.put("name", name);
            object.put("address", address);
            object.put("postal", postal);
            object.put("city", city);
            object.put("country", country);
            object.put("comment", comment);
            object.put("professional", professionnal ? 1 : 0);
            object.put("is_default", isDefault ? 1 : 0);
        } catch (JSONException e) {
            // A failing put is only logged, and the object built so far is still returned.
            Debug.e(TAG, "JSONException", e);
        }
        return object;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isProfessionnal() {
        return professionnal;
    }

    public void setProfessionnal(boolean professionnal) {
        this.professionnal = professionnal;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * Spinner label: "name - address, postal city".
     */
    @Override
    public String toString() {
        // Country and comment are left out, and a null field prints as the text null.
        return name + " - " + address + ", " + postal + " " + city;
    }
}
