/*
 * Holds one payment or refund line of a note and moves it between JSON and Java objects. The JSON
 * constructor reads the same keys that toJSON writes, and AdvancePayment builds its funding
 * payments with that constructor. Gson persists the exposed fields under one-letter keys. The sum
 * methods turn unit amount, tips and quantity into signed totals. clone gives each copy its own
 * PaymentMean, so changing one copy's mean leaves the other's alone.
 */
package com.evvador.datas.payment;

import com.evvador.utility.Debug;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment (or a refund) of a note. The amount is the unit value paid with the mean, tips
 * excluded; the quantity (1, or -1 for a refund, or a number of vouchers) multiplies it, so the
 * value of the movement is getSum().
 */
public class Movement implements Cloneable, Serializable {
    /**
     * Log tag used when toJSON cannot add a key.
     */
    private static final String TAG = "Movement";

    /**
     * Gson writes and reads these one-letter keys, so renaming one stops data stored under the old
     * key from loading into that field.
     */
    @Expose
    @SerializedName("a")
    private long id;
    /**
     * Operation code, stored in CODE_OPERATION.
     */
    @Expose
    @SerializedName("b")
    private int action;
    /**
     * Signs and multiplies both amount and tips: 1 for a payment, -1 for a refund, or a count of
     * vouchers.
     */
    @Expose
    @SerializedName("c")
    private int quantity;
    @Expose
    @SerializedName("d")
    private PaymentMean paymentMean;
    /**
     * Unit value before the quantity is applied; getSum does not apply the payment mean's
     * conversion.
     */
    @Expose
    @SerializedName("e")
    private float amount;
    @Expose
    @SerializedName("f")
    private String date;
    @Expose
    @SerializedName("g")
    private String serviceDate;
    @Expose
    @SerializedName("h")
    private String comment;
    @Expose
    @SerializedName("i")
    private long log;
    @Expose
    @SerializedName("j")
    private String uuid;
    /**
     * Tips for one unit; getSumForTips multiplies them by quantity.
     */
    @Expose
    @SerializedName("k")
    private float tips;
    /**
     * Number of the payer this movement belongs to, compared with Payer.getNumberPayer; 0 when
     * read from JSON without n_payer.
     */
    @Expose
    @SerializedName("l")
    private int nPayer;
    @Expose
    @SerializedName("m")
    private String document;
    @Expose
    @SerializedName("n")
    private int type;
    @Expose
    @SerializedName("o")
    private String typeText;
    @Expose
    @SerializedName("p")
    private int idCurrency;
    @Expose
    @SerializedName("q")
    private String nCurrency;
    @Expose
    @SerializedName("r")
    private int bank;
    @Expose
    @SerializedName("s")
    private int codeDevice;
    @Expose
    @SerializedName("t")
    private String profitCenter;
    @Expose
    @SerializedName("u")
    private String codeOperation;
    @Expose
    @SerializedName("v")
    private int client;
    /**
     * 0 means the movement is tied to no order; toJSON leaves id_order out in that case.
     */
    @Expose
    @SerializedName("w")
    private long idOrder;

    /**
     * @param log  id of the operator who recorded the movement
     * @param uuid the movement's unique id; null gives a new one
     */
    public Movement(int action, int quantity, PaymentMean paymentMean, float amount, String date, String serviceDate, String comment, long log, String uuid) {
        // id stays 0 until setId is called; the text fields below start empty rather than null.
        this.action = action;
        this.quantity = quantity;
        this.paymentMean = paymentMean;
        this.amount = amount;
        this.date = date;
        this.serviceDate = serviceDate;
        this.comment = comment;
        this.log = log;
        // A null uuid gets a new random one, so every movement has an identifier once built.
        this.uuid = uuid != null ? uuid : UUID.randomUUID().toString();
        this.document = "";
        this.typeText = "";
        this.nCurrency = "";
        this.profitCenter = "";
        this.codeOperation = "";
    }

    /**
     * Reads a payment in the form NoteTicket sends (id_payment_mean, name, rate_currency,
     * amount, quantity, tips, date, service_date, comment, n_document, type, id_operator,
     * n_payer, id_order, uuid). id_payment_mean and amount are required.
     */
    public Movement(JSONObject object) throws JSONException {
        // action is always 1 here, quantity defaults to 1 and a missing id_operator gives -99; an
        // explicit null uuid leads to a fresh one.
        this(1,
                object.optInt("quantity", 1),
                new PaymentMean(object.getLong("id_payment_mean"), object.optString("name", "")),
                Float.parseFloat(object.getString("amount")),
                object.optString("date", ""),
                object.optString("service_date", ""),
                object.isNull("comment") ? "" : object.optString("comment", ""),
                object.optLong("id_operator", -99L),
                object.isNull("uuid") ? null : object.optString("uuid", null));
        // Only a present, non-null rate_currency replaces the conversion of 1 set by the
        // PaymentMean constructor; the value is read as a string and parsed.
        if (object.has("rate_currency") && !object.isNull("rate_currency"))
            paymentMean.setConversion(Float.parseFloat(object.getString("rate_currency")));
        // Tips stay 0 when the key is absent or null.
        if (object.has("tips") && !object.isNull("tips"))
            tips = Float.parseFloat(object.getString("tips"));
        // A null or missing n_document becomes an empty string.
        document = object.isNull("n_document") ? "" : object.optString("n_document", "");
        type = object.optInt("type", 0);
        nPayer = object.optInt("n_payer", 0);
        idOrder = object.optLong("id_order", 0);
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // Mirrors the JSON constructor's keys, plus "total" (getSum), which that constructor
            // ignores. paymentMean must be non-null. On a JSONException the error is logged and
            // the partly filled object is still returned.
            json.put("id_payment_mean", paymentMean.getId());
            json.put("name", paymentMean.getName());
            json.put("rate_currency", paymentMean.getConversion());
            json.put("amount", amount);
            json.put("quantity", quantity);
            json.put("total", getSum());
            json.put("tips", tips);
            json.put("date", date);
            json.put("service_date", serviceDate);
            json.put("comment", comment);
            json.put("n_document", document);
            json.put("type", type);
            json.put("id_operator", log);
            json.put("n_payer", nPayer);
            // Skipped when 0 or negative, so reading the JSON back gives an idOrder of 0.
            if (idOrder > 0)
                json.put("id_order", idOrder);
            json.put("uuid", uuid);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return json;
    }

    /**
     * Value of the movement: amount times quantity, tips excluded.
     */
    public float getSum() {
        // Examples: 3 vouchers of 5.0 give 15.0; a refund with amount 20.0 and quantity -1 gives
        // -20.0.
        return amount * quantity;
    }

    /**
     * Value of the tips of the movement, signed by the quantity.
     */
    public float getSumForTips() {
        // Example: tips 2.0 with quantity -1 give -2.0, so refunded tips come off too.
        return tips * quantity;
    }

    /**
     * What the movement brings to the order: its value and its tips.
     */
    public float getSumForOrder() {
        // Example: amount 20.0, tips 2.0, quantity 1 give 22.0.
        return getSum() + getSumForTips();
    }

    /**
     * A copy with its own payment mean; id and uuid are kept.
     */
    @Override
    public Movement clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly. Replacing paymentMean keeps a setConversion or
        // setName on the copy from reaching the original. The other reference fields are Strings,
        // which cannot change.
        Movement copy = (Movement) super.clone();
        copy.paymentMean = paymentMean.clone();
        return copy;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getAction() {
        return action;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public PaymentMean getPaymentMean() {
        return paymentMean;
    }

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public String getServiceDate() {
        return serviceDate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getLog() {
        return log;
    }

    public String getUuid() {
        return uuid;
    }

    public float getTips() {
        return tips;
    }

    public void setTips(float tips) {
        this.tips = tips;
    }

    public int getnPayer() {
        return nPayer;
    }

    public void setnPayer(int nPayer) {
        this.nPayer = nPayer;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeText() {
        return typeText;
    }

    public void setIdCurrency(int idCurrency) {
        this.idCurrency = idCurrency;
    }

    public String getnCurrency() {
        return nCurrency;
    }

    public void setnCurrency(String nCurrency) {
        this.nCurrency = nCurrency;
    }

    public void setBank(int bank) {
        this.bank = bank;
    }

    public void setCodeDevice(int codeDevice) {
        this.codeDevice = codeDevice;
    }

    public void setProfitCenter(String profitCenter) {
        this.profitCenter = profitCenter;
    }

    public void setCodeOperation(String codeOperation) {
        this.codeOperation = codeOperation;
    }

    public int getClient() {
        return client;
    }

    public void setClient(int client) {
        this.client = client;
    }

    public long getIdOrder() {
        return idOrder;
    }

    public void setIdOrder(long idOrder) {
        this.idOrder = idOrder;
    }
}
