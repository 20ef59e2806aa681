/*
 * Describes how a price is shared between two taxes: each Tax has a percentage share of the price,
 * and an optional additional tax covers the whole price. TaxCalculator reads the shares, the two
 * Tax rates and the additional tax to split amounts. Groupings are built from plain values or from
 * a JSON object and are serialized by Gson under one-letter names, while toJSON sends only the id.
 * Unlike the other fields, the archived flag has no @Expose annotation.
 */
package com.evvador.datas.taxes;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxGrouping implements Serializable {
    public static final int TAX_GROUPING_SALE_DEFAULT = 1;
    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private float percentTva1;
    @Expose
    @SerializedName("c")
    private float percentTva2;
    @Expose
    @SerializedName("d")
    private final Tax tva1;
    @Expose
    @SerializedName("e")
    private final Tax tva2;
    @Expose
    @SerializedName("f")
    private String name;
    @Expose
    @SerializedName("g")
    private Tax additionalTax;

    private boolean archived;

    /**
     * Id-only grouping: name, taxes and shares are empty, so equals, isValid, getIdTva1 and
     * getIdTva2 throw NullPointerException on it.
     */
    public TaxGrouping(long id) {
        this(id, null, null, null, 0, 0);
    }

    public TaxGrouping(String name, Tax tva1, Tax tva2, float percentTva1, float percentTva2) {
        this(NoteTaxe.UNDEFINED, name, tva1, tva2, percentTva1, percentTva2);
    }

    public TaxGrouping(long id, String name, Tax tva1, Tax tva2, Tax additionalTax, float percentTva1, float percentTva2, boolean archived) {
        this.name = name;
        this.id = id;
        this.tva1 = tva1;
        this.tva2 = tva2;
        this.additionalTax = additionalTax;
        this.percentTva1 = percentTva1;
        this.percentTva2 = percentTva2;
        this.archived = archived;
    }

    public TaxGrouping(long id, String name, Tax tva1, Tax tva2, float percentTva1, float percentTva2) {
        this(id, name, tva1, tva2, null, percentTva1, percentTva2, false);


    }

    /**
     * Taxes read from JSON hold only their ids. The shares are parsed from strings, so a
     * non-numeric value throws NumberFormatException, and archive counts as archived only when it
     * equals 1. This path always creates an additionalTax, so TaxCalculator runs its
     * additional-tax step for every grouping read here.
     */
    public TaxGrouping(JSONObject tax_grouping) throws JSONException {
        this(tax_grouping.getLong("id"),
                tax_grouping.getString("name"),
                new Tax(tax_grouping.getLong("id_tax_1"), null, (float) 0),
                new Tax(tax_grouping.getLong("id_tax_2"), null, (float) 0),
                new Tax(tax_grouping.getLong("id_tax_additional"), null, (float) 0),
                Float.parseFloat(tax_grouping.getString("percent_tax_1")),
                Float.parseFloat(tax_grouping.getString("percent_tax_2")),
                tax_grouping.getInt("archive") == 1 );
    }

    public Tax getAdditionalTax() {
        return this.additionalTax;
    }

    public JSONObject toJSON() {
        JSONObject taxe = new JSONObject();

        try {

            taxe.put("id", this.id);

        } catch (JSONException e) {
            // Returns null instead of a partial object when the id cannot be written.
            return null;
        }

        return taxe;
    }

    public Tax getTva1() {
        return this.tva1;
    }
    public Tax getTva2() { return this.tva2; }

    public boolean isArchived() {
        return archived;
    }

    public int getArchived() {
        return (archived) ? 1 : 0;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {this.name = name;}

    public long getId() {
        return this.id;
    }

    public long getIdTva1() {
        return this.tva1.getId();
    }

    /**
     * Returns 0 when no additional tax is set, where getIdTva1 and getIdTva2 throw on a missing
     * tax.
     */
    public long getIdTaxAdditional() {
        if(this.additionalTax != null)
            return additionalTax.getId();
        else return 0;
    }

    public long getIdTva2() {
        return this.tva2.getId();
    }

    public float getPercentTva1() {
        return this.percentTva1;
    }

    /**
     * Takes an int, so a fractional share such as 33.5 cannot be set through this method or
     * setPercentTva2.
     */
    public void setPercentTva1(int percentTva1) {
        this.percentTva1 = percentTva1;
    }

    public float getPercentTva2() {
        return this.percentTva2;
    }

    /**
     * Compares the name, both shares and both tax ids, and ignores the additional tax and the
     * archived flag. Its parameter is a TaxGrouping, so it overloads rather than overrides
     * Object.equals, and collection lookups still use identity.
     */
    public boolean equals(TaxGrouping tax) {
        return this.name.equals(tax.getName())
                && this.percentTva1 == tax.getPercentTva1()
                && this.percentTva2 == tax.getPercentTva2()
                && this.getIdTva1() == tax.getIdTva1()
                && this.getIdTva2() == tax.getIdTva2();
    }

    public void setPercentTva2(int percentTva2) {
        this.percentTva2 = percentTva2;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Labels show the shares, not the tax rates. Shares of 60 and 40 give name1:60.0%, a line
     * break, then name2:40.0%. A share of exactly 100 shows only that tax, and a missing Tax
     * yields an empty string through the caught NullPointerException.
     */
    public String getSubTitle(Context context) {
        try {
            if (percentTva1 == 100) {
                return tva1.getName() + ":" + percentTva1 + "%";
            } else if (percentTva2 == 100) {
                return tva2.getName() + ":" + percentTva2 + "%";
            } else {
                return tva1.getName() + ":" + percentTva1 + "% \n " + tva2.getName() + ":" + percentTva2 + "%";
            }

        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * Branches on the shares as getSubTitle does, but prints the tax rates, e.g. 20.0% / 10.0%.
     */
    public String getTaxValues() {
        try {
            if (percentTva1 == 100) {
                return tva1.getPercent() + "%";
            } else if (percentTva2 == 100) {
                return tva2.getPercent() + "%";
            } else {
                return tva1.getPercent() + "% / "+ tva2.getPercent()+"%";
            }

        } catch (NullPointerException e) {
            return "";
        }
    }

    /**
     * The name must be non-null, or this throws NullPointerException.
     */
    public boolean isValid() {
        return !name.isEmpty();
    }
}
