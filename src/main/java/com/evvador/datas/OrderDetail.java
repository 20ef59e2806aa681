/*
 * Models one sale line on a ticket: a product (Orderable) with a whole and a decimal quantity, a
 * percentage discount or a free code, a send state, stored HT/TTC amounts with a per-tax
 * breakdown, and nested child lines kept in attributes. The discount, free and fidelity-point
 * setters push their value down the attribute tree, and blocked products refuse a positive
 * discount or free code. Amounts are recomputed on demand: the unit amount applies the discount to
 * the base price, the line total multiplies by both quantities and adds child totals, and
 * TaxCalculator derives TTC/HT from those. Lines are serialized through Gson short keys or two
 * hand-built JSON shapes, and testCumul decides whether a new line can merge into an existing one
 * on a NoteTicket.
 */
package com.evvador.datas;

import android.content.Context;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.taxes.Tax;
import com.evvador.datas.taxes.TaxCalculator;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetail implements Cloneable {
    public static final String TAG = "OrderDetail";
    public static final String ORIGIN_IN = "In";
    public static final String ORIGIN_EX = "Ex";
    public static final String NO_COMMENT = "";
    /**
     * Default that the short constructor gives to id and log, and that every constructed line
     * gives to idLine until setIdLine is called.
     */
    public static final long DEFAULT_ID = -99L;
    /**
     * Values held in the sended field; isNotSended, isSended and isClaimed each compare against
     * one of them, and setQuantity only works while the state is NOT_SENDED.
     */
    public static final int NOT_SENDED = 0;
    public static final int SENDED = 1;
    public static final int CLAIMED = 2;
    public static final int PREPARED = 3;

    /**
     * One of the send-state constants above; the Gson keys in this class are single letters, so
     * renaming a SerializedName value breaks reading of already stored data.
     */
    @Expose
    @SerializedName("a")
    private int sended = 0;
    @Expose
    @SerializedName("b")
    private long id;
    @Expose
    @SerializedName("d")
    private long idLine;
    @Expose
    @SerializedName("e")
    private int line;
    @Expose
    @SerializedName("i")
    private final int codeDevice;
    /**
     * TypeFree id; isFree treats any value above NO_FREE's id as free, and every amount getter
     * then returns 0.
     */
    @Expose
    @SerializedName("p")
    private int free;
    @Expose
    @SerializedName("c")
    private final long log;
    @Expose
    @SerializedName("q")
    private String comment;
    @Expose
    @SerializedName("r")
    private final String origin;
    @Expose
    @SerializedName("s")
    private final String date;
    @Expose
    @SerializedName("f")
    private Orderable orderable;
    /**
     * Multiplied with quantityDecimal in every total and points figure; setQuantity ignores
     * changes once the line has left the NOT_SENDED state.
     */
    @Expose
    @SerializedName("h")
    private int quantity;
    @Expose
    @SerializedName("g")
    private float quantityDecimal;
    /**
     * Percentage between 0 and 100 applied to the orderable base price in getUnitLineAmount;
     * setManualDiscount turns a value of 100 into a free line instead of storing it.
     */
    @Expose
    @SerializedName("j")
    private float discount;
    /**
     * Kept at 0 by setManualDiscount; only setAutomaticDiscount or setIdDiscount give it another
     * value, and toJSON writes it only when positive.
     */
    @Expose
    @SerializedName("x")
    private long idDiscount;
    @Expose
    @SerializedName("k")
    private float unitHT;
    /**
     * Stored amounts that are serialized as-is; they are set from outside and are not kept in step
     * with the getDynamic* methods, which recompute from the product price.
     */
    @Expose
    @SerializedName("l")
    private float totalHT;
    @Expose
    @SerializedName("m")
    private float unitTTC;
    @Expose
    @SerializedName("n")
    private float totalTTC;
    @Expose
    @SerializedName("t")
    private final String codeOperation;
    @Expose
    @SerializedName("u")
    private String uuid;
    @Expose
    @SerializedName("v")
    private boolean usedFidelityPoints;

    /**
     * Per-tax breakdown of this line; toJSON and writeJSON export each entry, and getDiscountTotal
     * sums their discountTotal.
     */
    @Expose
    @SerializedName("y")
    private ArrayList<DetailTVACursor> taxes;

    @Expose
    @SerializedName("o")
    private float basePrice;

    /**
     * Has no Expose annotation, so a Gson instance that only serializes exposed fields leaves it
     * out.
     */
    public OrderDetail parent;

    public OrderDetail(long id, int codeDevice, long log, int line, String date, Orderable orderable,
                       int quantity, float discount, String origin, String uuid) {

        this.id = id;

        // The comment starts as NO_COMMENT rather than null because testCumul compares comments
        // with equals and writeJSON URL-encodes it.
        this.comment = NO_COMMENT;
        this.line = line;
        this.codeDevice = codeDevice;
        this.free = TypeFree.NO_FREE.getId();
        this.log = log;
        this.date = date;
        this.orderable = orderable;
        this.quantity = quantity;
        this.uuid = uuid;
        // A null or empty uuid gets a fresh random one, so every constructed line ends with a
        // usable uuid; the short constructor passes "" to take this path.
        if (uuid == null || uuid.isEmpty()) {
            resetUuid();
        }

        this.origin = origin;

        this.quantityDecimal = 1F;
        this.unitHT = 0F;
        this.totalHT = 0F;
        this.idLine = DEFAULT_ID;

        // Both lists must exist before setManualDiscount runs below, because it walks the
        // attributes.
        taxes = new ArrayList<>();
        attributes = new ArrayList<>();
        this.codeOperation = "Vente";
        this.usedFidelityPoints = false;

        // Routed through setManualDiscount so a discount of 100 makes the line free and a blocked
        // product keeps no positive discount; with 0 the orderable is not consulted.
        setManualDiscount(discount);
    }

    public OrderDetail(Orderable orderable, int quantity) {
        this(DEFAULT_ID, -99, DEFAULT_ID,0, Tools.now(),
                orderable, quantity, 0F, NO_COMMENT, "");
    }

    public boolean getUsedFidelityPoints() {
        return usedFidelityPoints;
    }

    /**
     * Sets the free code and clears the discount directly, without the blocked-product check that
     * setFree applies, then repeats the same for every attribute.
     */
    public void setUsedFidelityPoints(boolean usedFidelityPoints) {
        this.usedFidelityPoints = usedFidelityPoints;

        this.free = (usedFidelityPoints)?TypeFree.FREE_OTHER.getId():TypeFree.NO_FREE.getId();
        this.discount = 0F;

        for (OrderDetail attribute: this.attributes) {
            attribute.setUsedFidelityPoints(usedFidelityPoints);
        }
    }

    /**
     * Counts the lines in details whose uuid equals the given one; true only when at least two
     * match, e.g. three lines with uuids A, A, B and uuid A give 2, so true.
     */
    public boolean hasSameParticipation(List<OrderDetail> details, String uuid) {
        int count = 0;

        for (OrderDetail detail: details) {
            if (detail.getUuid().equals(uuid)) {
                count++;
            }
        }

        return count > 1;
    }

    /**
     * Per-unit points times both quantities, e.g. 10 points, quantity 2, quantityDecimal 0.5 gives
     * 10.
     */
    public float getTotalPoints() {
        return this.orderable.getPoints() * this.quantity * this.quantityDecimal;
    }

    public float getTotalFidelitesPoints() {
        return this.orderable.getFidelityPoints() * this.quantity * this.quantityDecimal;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void resetUuid() {
        this.uuid = UUID.randomUUID().toString();
    }

    public long getIdLine() {
        return idLine;
    }

    public void setIdLine(long idLine) {
        this.idLine = idLine;
    }

    /**
     * Nested child lines; most recursive methods here (discounts, free, reverse, totals, JSON,
     * getNLines) walk this list, and several of them iterate it without a null check.
     */
    @Expose
    @SerializedName("w")
    private ArrayList<OrderDetail> attributes;

    public ArrayList<OrderDetail> getAttributes() {
        return attributes;
    }

    // add detail to the list
    public void addAttribute(OrderDetail detail) {
        // A child added to a free line takes the parent's free code, so a free parent never
        // carries paid children.
        if (this.isFree()) {
            detail.setFree(this.free);
        }
        attributes.add(detail);
    }

    // Set a list of details
    public void setAttributes(ArrayList<OrderDetail> attributes) {
        // Builds a new list and goes through addAttribute so each child inherits the free code;
        // the caller's list itself is not kept.
        this.attributes = new ArrayList<>();
        for (OrderDetail attribute: attributes) {
            this.addAttribute(attribute);
        }
    }

    public void setTaxes(ArrayList<DetailTVACursor> taxes) {
        this.taxes = taxes;
    }

    public ArrayList<DetailTVACursor> getTaxes() {
        // When taxes is null the fresh empty list is not stored, so adding to the returned list
        // has no effect on the line.
        return (this.taxes == null)?new ArrayList<>():this.taxes;
    }

    public void setBasePrice(float basePrice){
        this.basePrice = basePrice;
    }

    public int getCodeDevice() {
        return this.codeDevice;
    }

    public String getCodeOperation() {
        return this.codeOperation;
    }

    public long getLog() {
        return this.log;
    }

    public String getOrigin() {
        return this.origin;
    }

    public String getDate() {
        return this.date;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getLine() {
        return this.line;
    }

    public float getQuantityDecimal() {
        return this.quantityDecimal;
    }

    public void setQuantityDecimal(float quantityDecimal) {
        // Zero is ignored and the previous value kept, so quantityDecimal stays non-zero when it
        // starts non-zero.
        if (quantityDecimal != 0F) {
            this.quantityDecimal = quantityDecimal;
        }
    }

    public float getUnitTTC() {
        return this.unitTTC;
    }

    public void setUnitTTC(float value) {
        this.unitTTC = value;
    }

    public float getUnitHT() {
        return this.unitHT;
    }

    public void setUnitHT(float value) {
        this.unitHT = value;
    }

    public float getTotalTTC() {
        return this.totalTTC;
    }

    public void setTotalTTC(float value) {
        this.totalTTC = value;
    }

    public float getTotalHT() {
        return this.totalHT;
    }

    public void setTotalHT(float value) {
        this.totalHT = value;
    }

    public String getUuid() {
        return uuid;
    }

    public String getShortName() {
        StringBuilder name = new StringBuilder(this.orderable.getShortName());

        // Produces for example "Soda (-10.0%) (0.5)" for a 10 percent discount and a
        // quantityDecimal of 0.5; either suffix is left out when it does not apply.
        if (this.discount > 0F) {
            name.append(" (-");
            name.append(this.discount);
            name.append("%)");
        }
        if (this.quantityDecimal != 1F) {
            name.append(" (");
            name.append(this.quantityDecimal);
            name.append(")");
        }

        return name.toString();
    }

    public String getName(NoteTicket note) {
        StringBuilder name = new StringBuilder(this.orderable.getName());

        // The percentage suffix is left out when the note reports its own discount.
        if (!note.hasDiscount() && this.discount > 0F) {
            name.append(" (-");
            name.append(this.discount);
            name.append("%)");
        }
        if (this.quantityDecimal != 1F) {
            name.append(" (");
            name.append(this.quantityDecimal);
            name.append(")");
        }

        return name.toString();
    }

    public JSONObject writeInternalJSON(Context context) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", this.orderable.getName());
        // The image entry comes from the product gallery helper keyed by the orderable id.
        object.put("image", MyApplication.getInstance().getDatabase().productGalleryHelper.get(this.orderable.getId()));
        object.put("quantity", this.getQuantity());
        // Free lines show the localized free label; others show the tax-inclusive total with
        // attributes, rounded for display, followed by the merchant currency symbol.
        object.put("total_value", (this.isFree())?context.getString(R.string.free)
                : Tools.roundDecimals(context, this.getDynamicTotalTTC(true))
                    + MerchantAccount.Companion.getInstance().currency.getSymbol());
        return object;
    }

    /**
     * Builds the line's export JSON with the tax breakdown and child lines nested recursively; a
     * JSONException is only logged, so the caller can receive a partially filled object.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id_product", this.orderable.getId());
            json.put("id_operator", this.log);

            json.put("state", this.sended);

            json.put("name", this.orderable.getName());
            json.put("comment", this.comment);

            json.put("price", this.basePrice);
            json.put("discount", this.discount);
            // id_discount is omitted entirely when no discount group is set.
            if (this.idDiscount > 0) {
                json.put("id_discount", this.idDiscount);
            }
            json.put("free", this.free);

            json.put("excluded", this.orderable.isExcluded() ? 1 : 0);

            json.put("id_tax_grouping", this.orderable.getTvaCode().getId());

            json.put("rate_1", this.orderable.getTvaCode().getTva1().getPercent());
            json.put("rate_2", this.orderable.getTvaCode().getTva2().getPercent());
            json.put("percent_1", this.orderable.getTvaCode().getPercentTva1());
            json.put("percent_2", this.orderable.getTvaCode().getPercentTva2());

            json.put("quantity", this.quantity);
            json.put("quantity_decimal", this.quantityDecimal);
            json.put("date", this.date);


            json.put("unit_ht", this.unitHT);
            json.put("total_ht", this.totalHT);
            json.put("unit_ttc", this.unitTTC);
            json.put("total_ttc", this.totalTTC);

            json.put("uuid", this.uuid);

            json.put("use_fidelity_points", (this.usedFidelityPoints) ? 1 : 0);

            if (this.orderable.getKitchenLevel() != null) {
                json.put("id_kitchen_level", this.orderable.getKitchenLevel().getId());
            }

            JSONArray jsonTaxes = new JSONArray();
            if (this.taxes != null) {
                for (DetailTVACursor tax : this.taxes) {
                    JSONObject jsonTax = new JSONObject();
                    jsonTax.put("repartition", tax.repartition);

                    jsonTax.put("unit_ht", tax.htUnit);
                    jsonTax.put("unit_ttc", tax.ttcUnit);
                    jsonTax.put("total_ht", tax.htTotal);
                    jsonTax.put("total_ttc", tax.ttcTotal);
                    jsonTax.put("total_discount", tax.discountTotal);

                    // Each tax entry is exported through a Tax object built from its nTva and
                    // rate, with -99 as the id.
                    jsonTax.put("tax", (new Tax(-99, tax.nTva, tax.rate)).toJSON());

                    jsonTaxes.put(jsonTax);
                }
            }

            json.put("taxes", jsonTaxes);
            JSONArray jsonDetails = new JSONArray();
            if (this.attributes != null) {
                for (OrderDetail orderDetail : this.attributes) {
                    jsonDetails.put(orderDetail.toJSON());
                }
            }
            json.put("details", jsonDetails);
        } catch (JSONException e){
            Debug.e(TAG, "JSONException", e);
        }

        return json;
    }

    /**
     * True when any attribute's orderable id equals -5; the attributes list must not be null.
     */
    public boolean hasParticipation() {
        for (OrderDetail attribute: this.attributes) {
            if (attribute.getOrderable().getId() == -5L) {
                return true;
            }
        }

        return false;
    }

    public float getDiscountTotal() {
        float discountTotal = 0F;

        if (this.taxes != null) {
            for (DetailTVACursor tax: this.taxes) {
                discountTotal += tax.discountTotal;
            }
        }

        return discountTotal;
    }

    /**
     * Second JSON shape, with tax ids, line and note ids and URL-encoded text; any exception,
     * including a null orderable or tax code, is logged and the object built so far is returned.
     */
    public JSONObject writeJSON() {
        JSONObject mJSONObject = new JSONObject();
        try {
            JSONArray jsonTaxDetails = new JSONArray();
            for (DetailTVACursor tax: getTaxes()) {
                JSONObject jsonTax = new JSONObject();
                jsonTax.put("id", tax.id);
                jsonTax.put("id_line", tax.idLine);
                jsonTax.put("id_note", tax.idNote);
                jsonTax.put("rate", tax.rate);
                jsonTax.put("repartition", tax.repartition);

                jsonTax.put("unit_ht", tax.htUnit);
                jsonTax.put("unit_ttc", tax.ttcUnit);
                jsonTax.put("total_ht", tax.htTotal);
                jsonTax.put("total_ttc", tax.ttcTotal);
                jsonTax.put("total_discount", tax.discountTotal);

                jsonTax.put("n_tva", tax.nTva);

                jsonTaxDetails.put(jsonTax);
            }
            mJSONObject.put("taxes", jsonTaxDetails);

            mJSONObject.put("date", this.date);
            mJSONObject.put("product", this.orderable.getId());
            mJSONObject.put("id_product", this.orderable.getId());
            // Name and comment are URL-encoded in UTF-8; a null product name is written as
            // "Undefined".
            mJSONObject.put("name", URLEncoder.encode((this.orderable.getName()) != null ? this.orderable.getName() : "Undefined", "UTF8"));
            mJSONObject.put("comment", URLEncoder.encode(this.comment, "UTF8"));
            mJSONObject.put("points", this.orderable.getBasePrice());
            // totalTTC is recomputed through TaxCalculator including attributes, unlike total_ttc
            // below, which is the stored field.
            mJSONObject.put("totalTTC", this.getDynamicTotalTTC(true));
            mJSONObject.put("quantity", this.quantity);
            mJSONObject.put("quantity_decimal", this.quantityDecimal);
            mJSONObject.put("free", this.free);

            JSONArray jsonDetails = new JSONArray();
            for (OrderDetail detail: this.getAttributes()) {
                jsonDetails.put(detail.writeJSON());
            }
            mJSONObject.put("details", jsonDetails);

            mJSONObject.put("discount", this.discount);
            mJSONObject.put("id_discount", this.idDiscount);
            mJSONObject.put("id_log", this.log);

            mJSONObject.put("rate_1", this.orderable.getTvaCode().getTva1().getPercent());
            mJSONObject.put("rate_2", this.orderable.getTvaCode().getTva2().getPercent());
            mJSONObject.put("percent_1", this.orderable.getTvaCode().getPercentTva1());
            mJSONObject.put("percent_2", this.orderable.getTvaCode().getPercentTva2());

            mJSONObject.put("excluded", this.orderable.isExcluded() ? 1 : 0);
            mJSONObject.put("tva_code", this.orderable.getTvaCode().getId());
            mJSONObject.put("id_tva_code", this.orderable.getTvaCode().getId());

            mJSONObject.put("price", this.basePrice);

            mJSONObject.put("unit_ht", this.unitHT);
            mJSONObject.put("unit_ttc", this.unitTTC);
            mJSONObject.put("total_ht", this.totalHT);
            mJSONObject.put("total_ttc", this.totalTTC);
        } catch (JSONException e) {
            Debug.e("OrderDetail", "JSONException", e);
        } catch (UnsupportedEncodingException e) {
            Debug.e("OrderDetail", "UnsupportedEncodingException", e);
        } catch (Exception e) {
            Debug.e("OrderDetail", "Exception", e);
        }

        return mJSONObject;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Permet de renvoyer la remise appliquée au produit
     *
     * @return float
     */
    public float getDiscount() {
        return this.discount;
    }

    public float getIDDiscount() {
        return this.idDiscount;
    }

    public String getComment() {
        return this.comment;
    }

    public Boolean isFree() {
        return (this.free > TypeFree.NO_FREE.getId());
    }

    public int getQuantity() {
        return this.quantity;
    }

    public Orderable getOrderable() {
        return this.orderable;
    }

    /**
     * Permet de calculer le prix de la ligne du ticket sans la remise, en tenant compte de la quantité
     * Note: Si le produit est offert on ne calcule pas le montant
     *
     * @return float
     */
    public float getPriceWithoutDiscount() {
        if (this.isFree()) {
            return 0F;
        }
        // For example a base price of 2.40, quantity 2 and quantityDecimal 1.5 give 7.20.
        return Tools.round(this.orderable.getBasePrice() * this.quantity * this.quantityDecimal, 2);
    }

    /**
     * Unit price scaled by quantityDecimal plus the same figure for each attribute; unlike the
     * other getters, a free line still counts when it was made free by fidelity points. Example:
     * base 4.00 and quantityDecimal 0.5 give 2.00 plus the children.
     */
    public float getFidelityTheoricUnitTTC() {
        if (this.isFree() && !usedFidelityPoints) {
            return 0F;
        }

        float amount = this.orderable.getBasePrice();

        float attributesAmount = 0f;
        for (OrderDetail detail: this.getAttributes()) {
            if (detail == null) {
                continue;
            }
            attributesAmount += detail.getFidelityTheoricUnitTTC();
        }

        return Tools.round(amount * this.quantityDecimal, 2) + attributesAmount;
    }

    /**
     * Feeds the tax code, undiscounted price, discount and line total into a TaxCalculator and
     * reads the result after execute(); getDynamicTotalHT below does the same and returns the HT
     * side.
     */
    public float getDynamicTotalTTC(boolean withDetail) {
        final TaxCalculator taxCalculator = new TaxCalculator(this.getOrderable().getTvaCode(),
                                                                this.getPriceWithoutDiscount(),
                                                                this.getDiscount(),
                                                                this.getTotalLineAmount(withDetail));
        taxCalculator.execute();
        return taxCalculator.getPriceTTC();
    }

    public float getDynamicTotalHT(boolean withDetail) {
        final TaxCalculator taxCalculator = new TaxCalculator(this.getOrderable().getTvaCode(),
                this.getPriceWithoutDiscount(),
                this.getDiscount(),
                this.getTotalLineAmount(withDetail));
        taxCalculator.execute();
        return taxCalculator.getPriceHT();
    }

    public float getDynamicUnitTTC() {
        // Only when the country's default price type equals 1 is the unit amount passed through
        // the tax calculator; otherwise it is returned as is.
        if (MyApplication.getPointOfSaleInfos().getCountry().getDefault_price_type() == 1) {
            final TaxCalculator taxCalculator = new TaxCalculator(
                    this.getOrderable().getTvaCode(),
                    this.getPriceWithoutDiscount(),
                    this.getDiscount(),
                    this.getUnitLineAmount()
            );
            taxCalculator.execute();
            return taxCalculator.getPriceTTC();
        }

        return this.getUnitLineAmount();
    }

    /**
     * Permet de calculer le montant d'une ligne
     *
     * @param withAttributes : with attributes
     * @return float
     */
    public float getTotalLineAmount(boolean withAttributes) {
        if (isFree()) {
            return 0F;
        }

        // Child totals are each computed with their own attributes and added after this line's own
        // amount is rounded.
        float amount = 0f;
        if (withAttributes) {
            for (OrderDetail detail: this.getAttributes()) {
                if (detail == null) {
                    continue;
                }

                amount += detail.getTotalLineAmount(true);
            }
        }
        // Example: unit amount 10.00, quantity 3 and quantityDecimal 0.5 give 15.00, plus child
        // totals, then currency-specific rounding and a final round to 2 decimals.
        return Tools.round(MyApplication.roundForSpecificCurrency(Tools.round(this.getUnitLineAmount() *
                        this.quantity * this.quantityDecimal, 2) + amount), 2);
    }

    public float getUnitLineAmount() {
        if (isFree()) {
            return 0F;
        }

        // Example: base price 12.50 with a 20 percent discount gives 12.50 × 0.8 = 10.00, rounded
        // to 2 decimals before and after the currency-specific rounding.
        return Tools.round(
                MyApplication.roundForSpecificCurrency(Tools.round(this.getOrderable().getBasePrice() *
                        ((100F - this.discount) / 100F), 2)), 2);
    }

    public float getAmountWithoutDiscount() {
        if (this.isFree()) {
            return 0F;
        }

        // Adds each child's base price times its own quantity to the unit price, then scales the
        // sum: base 5.00 plus one child at 1.00 × 2 gives 7.00, times quantity 3 gives 21.00.
        float amount = this.orderable.getBasePrice();

        for (OrderDetail detail: this.getAttributes()) {
            if (detail == null) {
                continue;
            }

            amount += detail.getOrderable().getBasePrice() * detail.getQuantity();
        }

        return Tools.round(amount * this.quantity * this.quantityDecimal, 2);
    }

    /**
     * Permer de récupérer l'identifiant de remise sur le produit
     * @return long
     */
    public long getDiscountGroupId() {
        return idDiscount;
    }

    /**
     * A positive discount is refused for blocked products but 0 still applies, so a discount can
     * always be cleared; unlike the manual path, the free code is left untouched.
     */
    public void setAutomaticDiscount(float discount, long idDiscount) {
        if (discount > 0F && this.orderable.isBlocked()) {
            return;
        }

        this.discount = discount;
        this.idDiscount = idDiscount;

        for (OrderDetail detail: this.getAttributes()) {
            if (detail == null) {
                continue;
            }

            detail.setAutomaticDiscount(discount, idDiscount);
        }
    }

    public void setIdDiscount(long idDiscount) {
        this.idDiscount = idDiscount;
    }

    /**
     * Permet de définir une remise manuelle sur tout le produit
     *
     * @param discount : value
     */
    public void setManualDiscount(float discount) {
        // The group id is cleared before the blocked check, so even a refused manual discount
        // detaches the line from its automatic discount group.
        this.idDiscount = 0L;

        if (discount > 0F && this.orderable.isBlocked()) {
            return;
        }

        // Example: 100 marks the line free and returns here; 15 clears the free code, stores 15
        // and passes it to every attribute; 0 keeps the current free state and clears the
        // discount.
        if (discount == 100F) {
            this.setFree(TypeFree.FREE_OTHER.getId());
            return;
        } else if (discount > 0F) {
            this.setFree(TypeFree.NO_FREE.getId());
        }

        this.discount = discount;
        for (OrderDetail detail: this.attributes) {
            detail.setManualDiscount(discount);
        }
    }

    /**
     * Permet de définir un commentaire sur le produit
     *
     * @param comment : value
     */
    public void setComment(String comment) {
        if (comment != null) {
            this.comment = comment;
        }
    }

    /**
     * Permet de définir un produit offert
     *
     * @param free : if greater than 0, the product is offered (free)
     */
    public void setFree(int free) {
        // Blocked products cannot be made free, but a free code of 0 or less always applies.
        boolean blocked = (free > 0) && this.orderable.isBlocked();

        if (blocked) {
            return;
        }

        // A free line carries no percentage discount, so both never combine in the amount getters.
        if (free > 0) {
            this.discount = 0F;
        }

        this.free = free;

        for (OrderDetail detail: this.attributes) {
            detail.setFree(free);
        }
    }

    public int getFree() {
        return this.free;
    }

    /**
     * Permet de définir la quantité
     *
     * @param quantity : value
     */
    public void setQuantity(int quantity) {
        if (this.sended == NOT_SENDED) {
            this.quantity = quantity;
        }
    }

    /**
     * Sets the quantity regardless of the send state, unlike setQuantity.
     */
    public void setRQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Permet d'inverser la quantité pour l'annulation
     */
    public void reverse() {
        this.quantity = -this.quantity;

        if (this.attributes != null) {
            for (OrderDetail detail : this.attributes) {
                detail.reverse();
            }
        }
    }

    public boolean isClaimed() {
        return (this.sended == CLAIMED);
    }

    public boolean isSended() {
        return (this.sended == SENDED);
    }

    public boolean isNotSended() {
        return (this.sended == NOT_SENDED);
    }

    public void setSended(int sended) {
        this.sended = sended;
    }

    public int getSended() {
        return this.sended;
    }

    public float getFidelityPoints() {
        return this.orderable.getFidelityPoints() * this.quantity * this.quantityDecimal;
    }

    /**
     * True when this line is claimed or sent, or, for orderables of type 2, when any attribute is
     * claimed or sent; each such attribute overwrites receiveKey, and either state gives the same
     * true result.
     */
    public boolean isClaimedSendedWithDetail() {
        int receiveKey = this.sended;
        if (this.getOrderable().getType() == 2) {
            // si au moins un des détails est validé, alors on valide la ligne
            for (OrderDetail detail: this.getAttributes()) {
                if (detail.isClaimed()) {
                    receiveKey = CLAIMED;
                } else if (detail.isSended()) {
                    receiveKey = SENDED;
                }
            }
        }

        return ((receiveKey == CLAIMED) || (receiveKey == SENDED));
    }

    public void setOrderable(Orderable orderable) {
        this.orderable = orderable;
    }

    @Override
    public OrderDetail clone() throws CloneNotSupportedException {
        // super.clone copies field references, so the attributes and taxes lists and parent stay
        // shared with the original; only the orderable gets its own copy.
        OrderDetail clone = (OrderDetail) super.clone();
        clone.setOrderable(this.orderable.clone());
        return clone;
    }

    /**
     * Permet de tester si l'on peut fusionner la ligne de produit
     * @param note: le ticket
     * @param detail : le détail sur lequel on veut accumuler la quantité
     * @return int
     */
    public static int testCumul(NoteTicket note, OrderDetail detail) {
        // Returns the index of the first note line that the new detail can be merged into, or -1;
        // any exception during the scan is logged and also yields -1.
        Debug.d(TAG, "testCumul() is called");

        try {
            for (int i = 0; i < note.getDetails().size(); i++) {
                OrderDetail j = note.getDetails().get(i);

                if (detail.getOrderable().getId() == j.getOrderable().getId()) {
                    //si l'on est sur une façon de saisir le cursus et que l'une des lignes à des niveaux, alors interdiction de fusionner
                    boolean sameLevel = true;
                    // Only when the sale method's kitchen level equals 2: if either line has a
                    // kitchen level, both must have one with the same id.
                    if (note.getSaleMethod().getKitchenLevel() == 2) {
                        if ((detail.getOrderable().getKitchenLevel() != null) || (j.getOrderable().getKitchenLevel() != null)) {
                            sameLevel = (detail.getOrderable().getKitchenLevel() != null) && (j.getOrderable().getKitchenLevel() != null)
                                    && (detail.getOrderable().getKitchenLevel().getId() == j.getOrderable().getKitchenLevel().getId());
                        }
                    }
                    // The existing line must be paid, with the same discount, comment and base
                    // price, a decimal quantity of 1, no attributes, not yet sent and owned by the
                    // logged operator, and the summed quantity must stay within ±9999; e.g. 9998
                    // plus 2 gives 10000, so no merge.
                    if (!j.isFree() && (j.getDiscount() == detail.getDiscount())
                            && (j.getQuantityDecimal() == 1F) && j.isNotSended()
                            && (j.getComment().equals(detail.getComment()))
                            && (detail.getOrderable().getBasePrice() == j.getOrderable().getBasePrice())
                            && (j.getAttributes().isEmpty())
                            && (j.getLog() == MyApplication.getInstance().getUserLogManager().getLoggedOperatorID())
                            && (sameLevel)
                            && (detail.getQuantity() + j.getQuantity() <= 9999)
                            && (detail.getQuantity() + j.getQuantity() >= -9999)) {

                        Debug.d(TAG, "testCumul() found = " + i);
                        return i;
                    }
                }
            }
        } catch (Exception e) {
            Debug.e(TAG, e.getMessage());
        }
        Debug.d(TAG, "testCumul() not found");

        return -1;
    }

    /**
     * Appends each variation option's short name and name to the product's own; if any option is
     * not found it returns false before renaming, otherwise it overwrites the orderable's names
     * and returns true.
     */
    public static boolean handleVariations(OrderDetail detail) {
        // Si il y a des variations, on recharge les infos en fonction des variarions
        StringBuilder shortName = new StringBuilder(detail.getOrderable().getShortName());
        StringBuilder name = new StringBuilder(detail.getOrderable().getName());

        for (ProductBarcodeVariation variation: detail.getOrderable().getProductBarcode().getVariations()) {
            Orderable optionOrderable = MyApplication.getInstance().getDatabase().productCategoryHelper.
                    getVariation(detail.getOrderable(), variation.getIdCategory(), variation.getIdOption());
            if (optionOrderable != null) {
                shortName.append(" ").append(optionOrderable.getShortName());
                name.append(" ").append(optionOrderable.getName());
            } else {
                return false;
            }
        }

        detail.getOrderable().setShortName(shortName.toString());
        detail.getOrderable().setName(name.toString());

        return true;
    }

    /**
     * Counts this line plus every descendant, e.g. a line with two attributes, one of which has
     * its own attribute, gives 4.
     */
    public int getNLines() {
        int nLines = 1;

        for (OrderDetail detail: this.attributes) {
            nLines += detail.getNLines();
        }

        return nLines;
    }
}
