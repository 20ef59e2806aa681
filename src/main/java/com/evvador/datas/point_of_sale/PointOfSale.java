package com.evvador.datas.point_of_sale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.evvador.utility.Debug;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of sale of the merchant: the one this till belongs to (MyApplication
 * .getPointOfSaleInfos) or one listed by the API. Its header data is printed on tickets.
 */
public class PointOfSale {
    private static final String TAG = "PointOfSale";

    private final long id;
    private String name;
    private String address;
    private String postalCode;
    private String city;
    private String phone;
    private String mobile;
    private final String website;
    private final String reference;
    private final boolean mandatoryClient;
    private final String logoBase64;
    private final boolean activated;
    private final int closeDay;
    private final int closeMonth;
    private final boolean enableOrder;
    private final PointOfSaleCountry country;
    private JsonArray invoicingTerms;
    private String description;
    private long idPointOfStock;

    private transient Bitmap bitmapLogo;

    /**
     * @param phone  the "phone_2" number of the API
     * @param mobile the "phone" number of the API
     */
    public PointOfSale(long id, String name, String address, String postalCode, String city, String phone, String mobile,
                       String website, String reference, boolean mandatoryClient, String logoBase64, boolean activated,
                       int closeDay, int closeMonth, boolean enableOrder, PointOfSaleCountry country) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.postalCode = postalCode;
        this.city = city;
        this.phone = phone;
        this.mobile = mobile;
        this.website = website;
        this.reference = reference;
        this.mandatoryClient = mandatoryClient;
        this.logoBase64 = logoBase64;
        this.activated = activated;
        this.closeDay = closeDay;
        this.closeMonth = closeMonth;
        this.enableOrder = enableOrder;
        this.country = country;
        this.invoicingTerms = new JsonArray();
        this.description = "";
        this.idPointOfStock = 0;
    }

    /**
     * Builds a point of sale from its API form; null when id or name is missing. A light point
     * of sale (as listed by the API or embedded in an order) skips the logo and the invoicing
     * terms; the full one, the till's own, reads them too. Activation is never assumed: without
     * "activated" = 1 the point of sale is not activated.
     */
    public static PointOfSale get(JSONObject object, boolean light) {
        try {
            PointOfSaleCountry country = null;
            Gson gson = new Gson();
            if (object.has("country") && !object.isNull("country")) {
                country = new PointOfSaleCountry(gson.fromJson(object.getJSONObject("country").toString(), JsonObject.class));
            }
            PointOfSale pointOfSale = new PointOfSale(
                    object.getLong("id"),
                    object.getString("name"),
                    optString(object, "address"),
                    optString(object, "postal"),
                    optString(object, "city"),
                    optString(object, "phone_2"),
                    optString(object, "phone"),
                    optString(object, "website"),
                    optString(object, "reference"),
                    object.optInt("mandatory_client", 0) == 1,
                    light ? "" : optString(object, "logo_base64"),
                    object.optInt("activated", 0) == 1,
                    object.optInt("close_day", 0),
                    object.optInt("close_month", 0),
                    object.optInt("enable_order", 0) == 1,
                    country);
            pointOfSale.description = optString(object, "description");
            pointOfSale.idPointOfStock = object.optLong("id_point_of_stock", 0);
            if (!light && object.has("invoicing_terms") && !object.isNull("invoicing_terms")) {
                pointOfSale.invoicingTerms = gson.fromJson(object.getJSONArray("invoicing_terms").toString(), JsonArray.class);
            }
            return pointOfSale;
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
            return null;
        }
    }

    private static String optString(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key, "");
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

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Mobile then phone, the empty ones left out, joined by " / ".
     */
    public String getPhones() {
        ArrayList<String> phones = new ArrayList<>();
        if (mobile != null && !mobile.isEmpty())
            phones.add(mobile);
        if (phone != null && !phone.isEmpty())
            phones.add(phone);
        return TextUtils.join(" / ", phones);
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Footer text printed under the tickets.
     */
    public String getDescription() {
        return description;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isEnableOrder() {
        return enableOrder;
    }

    public PointOfSaleCountry getCountry() {
        return country;
    }

    public long getIdPointOfStock() {
        return idPointOfStock;
    }

    public JsonArray getInvoicingTerms() {
        return invoicingTerms;
    }

    public void setInvoicingTerms(JsonArray invoicingTerms) {
        this.invoicingTerms = invoicingTerms;
    }

    /**
     * The logo decoded from its base64 form (a data URI prefix is accepted), or null when there
     * is none or it cannot be decoded. Decoded once.
     */
    public Bitmap getBitmapLogo() {
        if (bitmapLogo == null && logoBase64 != null && !logoBase64.isEmpty()) {
            try {
                String data = logoBase64.contains(",") ? logoBase64.substring(logoBase64.indexOf(',') + 1) : logoBase64;
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                bitmapLogo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IllegalArgumentException e) {
                Debug.e(TAG, "IllegalArgumentException " + e.getMessage());
            }
        }
        return bitmapLogo;
    }

    /**
     * The logo narrowed to the given width in dots, keeping its ratio; a narrower logo is
     * returned as is. Null without a logo.
     */
    public Bitmap getScaledBitmapLogo(Context context, int width) {
        Bitmap logo = getBitmapLogo();
        if (logo == null || width <= 0 || logo.getWidth() <= width)
            return logo;
        int height = Math.max(1, Math.round(logo.getHeight() * (width / (float) logo.getWidth())));
        return Bitmap.createScaledBitmap(logo, width, height, true);
    }
}
