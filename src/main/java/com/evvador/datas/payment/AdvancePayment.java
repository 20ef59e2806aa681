package com.evvador.datas.payment;

import android.content.Context;

import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An advance payment put on a client account, with the payments that funded it. It is built
 * from the /advance_payments API, where "id" is the cloud id; the local id comes from
 * AdvancePaymentHelper.
 */
public class AdvancePayment {
    private static final String TAG = "AdvancePayment";

    private long id;
    private final long idCloud;
    private final long idClient;
    private final String date;
    private final String serviceDate;
    private final float amount;
    private final long idCancelled;
    private final String uuid;
    private final String comment;
    private final ArrayList<Movement> payments;

    /**
     * id, id_client, date, service_date, amount and payments are required; id_cancelled, uuid
     * and comment may be absent or null.
     */
    public AdvancePayment(JSONObject object) throws JSONException {
        this.id = -99;
        this.idCloud = object.getLong("id");
        this.idClient = object.getLong("id_client");
        this.date = object.getString("date");
        this.serviceDate = object.getString("service_date");
        this.amount = Float.parseFloat(object.getString("amount"));
        this.idCancelled = object.isNull("id_cancelled") ? 0 : object.optLong("id_cancelled", 0);
        this.uuid = object.isNull("uuid") ? UUID.randomUUID().toString() : object.optString("uuid", UUID.randomUUID().toString());
        this.comment = object.isNull("comment") ? "" : object.optString("comment", "");
        this.payments = new ArrayList<>();
        JSONArray array = object.getJSONArray("payments");
        for (int i = 0; i < array.length(); i++) {
            payments.add(new Movement(array.getJSONObject(i)));
        }
    }

    /**
     * The form posted to /advance_payments. In reverse mode it cancels this advance payment:
     * amounts are negated, id_cancelled points to it and a new uuid identifies the cancellation.
     */
    public JSONObject toJSON(Context context, boolean reverse) {
        JSONObject json = new JSONObject();
        try {
            json.put("id_client", idClient);
            json.put("date", date);
            json.put("service_date", serviceDate);
            json.put("amount", reverse ? -amount : amount);
            json.put("comment", comment);
            json.put("code_device", LocalPreferenceManager.getInstance(context).getInteger(LocalPreferenceConstant.prefix, 1));
            if (reverse) {
                json.put("id_cancelled", idCloud);
                json.put("uuid", UUID.randomUUID().toString());
            } else {
                json.put("uuid", uuid);
            }
            JSONArray array = new JSONArray();
            for (Movement movement : payments) {
                JSONObject payment = movement.toJSON();
                if (reverse) {
                    payment.put("quantity", -movement.getQuantity());
                    payment.put("total", -movement.getSum());
                    if (payment.has("uuid")) {
                        payment.put("uuid", UUID.randomUUID().toString());
                    }
                }
                array.put(payment);
            }
            json.put("payments", array);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return json;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getIdCloud() {
        return idCloud;
    }

    public long getIdClient() {
        return idClient;
    }

    public String getDate() {
        return date;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public float getAmount() {
        return amount;
    }

    public long getIdCancelled() {
        return idCancelled;
    }

    public String getUuid() {
        return uuid;
    }

    public ArrayList<Movement> getPayments() {
        return payments;
    }
}
