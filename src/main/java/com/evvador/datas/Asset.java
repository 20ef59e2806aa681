package com.evvador.datas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An asset (credit note) or a gift card, as the /assets API lists them: a reference printed as
 * a barcode, a remaining amount and an expiry date.
 */
public class Asset {
    private final long id;
    private final String reference;
    private final int type;
    private final float amount;
    private final String expiration;
    private final boolean used;

    /**
     * id, reference and amount are required; a missing or null expiration gives "".
     */
    public Asset(JSONObject object) throws JSONException {
        this.id = object.getLong("id");
        this.reference = object.getString("reference");
        this.type = object.optInt("type", 0);
        this.amount = Float.parseFloat(object.getString("amount"));
        this.expiration = object.isNull("expiration") ? "" : object.optString("expiration", "");
        this.used = object.optInt("used", 0) == 1;
    }

    public long getId() {
        return id;
    }

    public String getReference() {
        return reference;
    }

    public int getType() {
        return type;
    }

    public float getAmount() {
        return amount;
    }

    public String getExpiration() {
        return expiration;
    }

    public boolean isUsed() {
        return used;
    }
}
