/*
 * Splits one price between the two VAT rates of a TaxGrouping and derives, for each part, the
 * before-tax amount, the with-tax amount, the tax and a discount, plus an optional additional tax
 * on the whole price. The constructor only stores inputs; execute must run before any getter,
 * otherwise every computed value reads 0. execute chooses the direction from the point of sale's
 * country: default price type 0 treats price_Global as a with-tax price and works back, and any
 * other value treats it as before-tax and works forward. Both paths write the same fields, so one
 * instance holds the result of one run.
 */
package com.evvador.datas.taxes;

import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

public class TaxCalculator {
    private static final String TAG = "TaxCalculator";
    private final TaxGrouping taxGrouping;
    private float priceDiscount_1;
    private float priceDiscount_2;
    private float priceTTC_1; //TVA 1
    private float priceTTC_2; //TVA 2
    private float priceHT_1;
    private float priceHT_2;
    private float priceTTC_Additional;
    private float priceHT_Additional;
    private float coefficient1; //TVA 1
    private float coefficient2; //TVA 2
    private float priceTTC;
    private float priceHT;
    private float priceTax_1;
    private float priceTax_2;
    private float priceTax_Additional;
    /**
     * With-tax amount the discounts are taken from, split by the same share as the price.
     */
    private final float priceTTCWd_Global;
    /**
     * Discount as a percentage, divided by 100 when applied.
     */
    private final float getDiscount;
    /**
     * Price being split; whether it includes tax depends on which execute path runs.
     */
    private final float price_Global;

    public TaxCalculator(TaxGrouping taxGrouping, float priceTTCWd_Global, float getDiscount, float price_Global) {
        Debug.d(TAG, "TaxCalculator is called");
        this.priceTTC_Additional = 0.0F;
        this.priceHT_Additional = 0.0F;
        this.priceTax_Additional = 0.0F;
        this.taxGrouping = taxGrouping;
        this.priceTTCWd_Global = priceTTCWd_Global;
        this.getDiscount = getDiscount;
        this.price_Global = price_Global;
    }

    /**
     * Returns this, so construction and calculation can be chained.
     */
    public TaxCalculator execute() {
        Debug.d(TAG, "execute() is called");
        if(MyApplication.getPointOfSaleInfos().getCountry().getDefault_price_type() == 0)
            executeFromTTC();
        else
            executeFromHT();

        return this;
    }

    /**
     * Example: price_Global 100, a 60 share on rate 1 of 20 and rate 2 of 10 give before-tax parts
     * 60 and 40, with-tax parts 72 and 44, taxes 12 and 4, and priceTTC 116.
     */
    private void executeFromHT()
    {
        Debug.d(TAG, "executeFromHT() is called");
        this.priceHT = this.price_Global;
        this.coefficient1 = this.getCoefficient(this.getRate1());
        this.coefficient2 = this.getCoefficient(this.getRate2());
        this.priceHT_1 = Tools.round(this.taxGrouping.getPercentTva1() * price_Global / 100.0F, 2);
        // Part 2 is the remainder, not its own percentage, so percentTva2 is never read and the
        // two parts add back to the price.
        this.priceHT_2 = Tools.round(price_Global - this.priceHT_1, 2);
        float priceTTCWd_1 = Tools.round(this.taxGrouping.getPercentTva1() * this.priceTTCWd_Global / 100.0F, 2);
        float priceTTCWd_2 = Tools.round(this.priceTTCWd_Global - priceTTCWd_1, 2);
        // Discount example: priceTTCWd_Global 100, a 60 share and a discount of 10 give shares of
        // 60 and 40 and discounts of 6 and 4.
        this.priceDiscount_1 = Tools.round(priceTTCWd_1 * this.getDiscount / 100.0F, 2);
        this.priceDiscount_2 = Tools.round(priceTTCWd_2 * this.getDiscount / 100.0F, 2);
        this.priceTTC_1 = Tools.round(this.priceHT_1 * this.coefficient1, 2);
        this.priceTTC_2 = Tools.round(this.priceHT_2 * this.coefficient2, 2);
        this.priceTax_1 = Tools.round(this.priceTTC_1 - this.priceHT_1, 2);
        this.priceTax_2 = Tools.round(this.priceTTC_2 - this.priceHT_2, 2);

         /*taxe additionnelle */
        if(this.taxGrouping.getAdditionalTax() != null) {
            // The additional tax is charged on the whole before-tax price, not per part, and is
            // added to priceTTC below. With 5 percent, the example gives an additional with-tax
            // amount of 105, a tax of 5 and priceTTC 121.
            priceTax_Additional = Tools.round((priceTTC_Additional = Tools.round((priceHT_Additional = price_Global)*getCoefficient(taxGrouping.getAdditionalTax().getPercent()),2)) - priceHT_Additional, 2);

        }
        this.priceTTC = this.priceHT_1 + this.priceHT_2 + priceTax_1 + priceTax_2 + priceTax_Additional;
    }

    /**
     * The same example from a with-tax price of 100: with-tax parts 60 and 40, coefficients 1.2
     * and 1.1, before-tax parts 50 and 36.36, taxes 10 and 3.64, and priceHT 86.36.
     */
    private void executeFromTTC() {
        Debug.d(TAG, "executeFromTTC() is called");
        this.priceTTC = this.price_Global;
        this.priceTTC_1 = Tools.round(this.taxGrouping.getPercentTva1() * price_Global / 100.0F, 2);
        this.priceTTC_2 = Tools.round(price_Global - this.priceTTC_1, 2);
        float priceTTCWd_1 = Tools.round(this.taxGrouping.getPercentTva1() * this.priceTTCWd_Global / 100.0F, 2);
        float priceTTCWd_2 = Tools.round(this.priceTTCWd_Global - priceTTCWd_1, 2);
        this.priceDiscount_1 = Tools.round(priceTTCWd_1 * this.getDiscount / 100.0F, 2);
        this.priceDiscount_2 = Tools.round(priceTTCWd_2 * this.getDiscount / 100.0F, 2);
        this.coefficient1 = this.getCoefficient(this.getRate1());
        this.coefficient2 = this.getCoefficient(this.getRate2());
        this.priceHT_1 = Tools.round(this.priceTTC_1 / this.coefficient1, 2);
        this.priceHT_2 = Tools.round(this.priceTTC_2 / this.coefficient2, 2);
        this.priceTax_1 = Tools.round(this.priceTTC_1 - this.priceHT_1, 2);
        this.priceTax_2 = Tools.round(this.priceTTC_2 - this.priceHT_2, 2);
        this.priceHT = this.priceHT_1 + this.priceHT_2;

         /*taxe additionnelle */
        if(this.taxGrouping.getAdditionalTax() != null) {
            priceTTC_Additional = price_Global;
            priceHT_Additional = Tools.round(priceTTC_Additional/(getCoefficient(taxGrouping.getAdditionalTax().getPercent())),2);
            priceTax_Additional = Tools.round(priceTTC_Additional - priceHT_Additional, 2);
            // Here the additional tax comes out of priceHT while priceTTC stays at the given
            // price. With 5 percent, 100 / 1.05 gives 95.24, a tax of 4.76, so priceHT falls to
            // 81.6.
            this.priceHT -= priceTax_Additional;
        }
    }

    public float getPriceDiscount_1() {
        return priceDiscount_1;
    }

    public float getPriceDiscount_2() {
        return priceDiscount_2;
    }

    /**
     * Turns a percentage into a multiplier kept to 3 places: 20 gives 1.2, and 5.5 gives 1.055.
     */
    private float getCoefficient(float rate) {
        return Tools.round(rate / 100.0F + 1.0F, 3);
    }

    public float getPriceTTC_1() {
        return priceTTC_1;
    }

    public float getPriceTTC_2() {
        return priceTTC_2;
    }

    public float getPriceTTC() {
        return priceTTC;
    }

    public TaxGrouping getTaxGrouping() {
        return this.taxGrouping;
    }

    public float getPriceHT() {
        return priceHT;
    }

    public float getPriceHT_1() {
        return priceHT_1;
    }

    public float getPriceHT_2() {
        return priceHT_2;
    }

    public float getPriceTax_1() {
        return priceTax_1;
    }

    public float getPriceTax_2() {
        return priceTax_2;
    }

    /**
     * Reads the rate from the grouping's first Tax, which must be non-null. This is the tax rate,
     * not the grouping's share percentTva1.
     */
    public float getRate1() {
        return this.taxGrouping.getTva1().getPercent();
    }

    public float getRate2() {
        return this.taxGrouping.getTva2().getPercent();
    }

    public float getPriceTTC_Additional() {
        return priceTTC_Additional;
    }

    public float getPriceHT_Additional() {
        return priceHT_Additional;
    }

    public float getPriceTax_Additional() {
        return priceTax_Additional;
    }
}
