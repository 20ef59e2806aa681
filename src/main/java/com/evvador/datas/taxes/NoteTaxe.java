/*
 * Holds one tax line of a document: an id, a line number, document and code references, the Tax it
 * applies to and four money totals (before tax, tax, with tax, discount). Totals given to the main
 * constructor pass through Tools.round at 2 places, but the setters store values unchanged, so a
 * total set later can carry more precision than one built in. The note is exported in two shapes:
 * toJSON nests the tax and leaves out id and document, while writeJSON flattens the tax fields and
 * adds id and document.
 */
package com.evvador.datas.taxes;

import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/** classe contenant les totaux par taux sur une commande **/

public class NoteTaxe implements Cloneable {

    private static final String TAG = "NoteTaxe";
    /**
     * Id used when no stored id exists, both here and by the TaxGrouping constructor that takes no
     * id.
     */
    public static final long UNDEFINED = -99;

    /**
     * Builds a note from six strings. Elements 0 and 1 go into a Tax with id UNDEFINED, and
     * elements 2 to 5 become the before-tax, tax, with-tax and discount totals; id and line start
     * at 0. The array needs at least six elements, and elements 1 to 5 must parse as floats, or an
     * ArrayIndexOutOfBoundsException or NumberFormatException escapes.
     */
    public NoteTaxe(String[] noteTaxe) {
        this(0,0, "", "", new Tax(UNDEFINED, String.valueOf(noteTaxe[0]),
                Float.parseFloat(noteTaxe[1])), Float.parseFloat(noteTaxe[2]),
                Float.parseFloat(noteTaxe[3]), Float.parseFloat(noteTaxe[4])
                , Float.parseFloat(noteTaxe[5]));
    }
    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private int line;
    @Expose
    @SerializedName("c")
    private final String document;
    @Expose
    @SerializedName("d")
    private final String code;
    @Expose
    @SerializedName("e")
    private final Tax tvaRate;

    @Expose
    @SerializedName("f")
    private float totalHT = 0.0f;
    @Expose
    @SerializedName("g")
    private float totalTVA = 0.0f;
    @Expose
    @SerializedName("h")
    private float totalTTC = 0.0f;
    @Expose
    @SerializedName("i")
    private float totalDiscount = 0.0f;

    public NoteTaxe(
            long id,
            int line,
            String document,
            String code,
            Tax tvaRate,
            float totalHT,
            float totalTVA,
            float totalTTC,
            float totalDiscount
            )
    {
        this.id = id;
        this.line = line;
        this.code = code;
        this.document = document;
        this.tvaRate = tvaRate;
        this.totalHT = Tools.round(totalHT,2);
        this.totalTVA = Tools.round(totalTVA,2);
        this.totalTTC = Tools.round(totalTTC,2);
        this.totalDiscount = Tools.round(totalDiscount,2);
    }

    /**
     * Shallow copy from Object.clone: the copy and the original share one Tax object, and only the
     * primitive fields are independent.
     */
    @Override
    public NoteTaxe clone() throws CloneNotSupportedException {

        return (NoteTaxe) super.clone();
    }

    public String getCode() {
        return code;
    }

    public long getId() {
        return id;
    }

    public void setLine(int line) {
        this.line = line;
    }

    public int getLine() {
        return line;
    }

    public String getDocument() {
        return document;
    }

    public Tax getTvaRate() {
        return tvaRate;
    }

    public float getTotalHT() {
        return totalHT;
    }

    public float getTotalTVA() {
        return totalTVA;
    }

    public float getTotalTTC() {
        return totalTTC;
    }

    public float getTotalDiscount() {
        return totalDiscount;
    }

    /**
     * Unlike the constructor, the setters apply no rounding, so callers that want two-place totals
     * must round first.
     */
    public void setTotalHT(float totalHT) {
        this.totalHT = totalHT;
    }

    public void setTotalTVA(float totalTVA) {
        this.totalTVA = totalTVA;
    }

    public void setTotalTTC(float totalTTC) {
        this.totalTTC = totalTTC;
    }

    public void setTotalDiscount(float totalDiscount) {
        this.totalDiscount = totalDiscount;
    }

    /**
     * Nested form: the tax is embedded through its own toJSON, and the tax total goes under
     * "total_tax". tvaRate must be non-null because only JSONException is caught; on that
     * exception the partly filled object is still returned.
     */
    public JSONObject toJSON() {
        JSONObject array = new JSONObject();
        try {
            array.put("n_line", line);
            array.put("tax", tvaRate.toJSON());
            array.put("total_ttc", totalTTC);
            array.put("total_ht", totalHT);
            array.put("total_tax", totalTVA);
            array.put("total_discount", totalDiscount);

        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return array;
    }

    /**
     * Flat record form: the tax id, name and percent are separate keys, and the tax total uses
     * "total_tva" instead of "total_tax", so a reader of one form cannot read the other unchanged.
     * Neither method writes code.
     */
    public JSONObject writeJSON() {
        JSONObject array = new JSONObject();
        try {
            array.put("local_id", id);
            array.put("n_line", line);
            array.put("n_document", document);
            array.put("id_tva", tvaRate.getId());
            array.put("n_tva", tvaRate.getName());
            array.put("rate", tvaRate.getPercent());

            array.put("total_ht", totalHT);
            array.put("total_tva", totalTVA);
            array.put("total_ttc", totalTTC);
            array.put("total_discount", totalDiscount);

        } catch (JSONException e) {
            Debug.e(TAG, "JSONException", e);
        }
        return array;
    }

    @Override
    public String toString() {
        return line + " - " + document + " / " +
                tvaRate.getName()+" "+tvaRate.getPercent()
                +" / HT " + totalHT
                +" TVA "+ totalTVA
                + " TTC "+ totalTTC
                + " DISCOUNT "+ totalDiscount;
    }
}
