/*
 * Holds one price of an item for a sale method and price period, with its tax grouping and a
 * for-sale flag. It converts to and from a JSON shape keyed id_sale_method, id_price_period,
 * id_tax_grouping, price and for_sale, and NO_PRICE is the sentinel price value that toJSON treats
 * specially.
 */
package com.evvador.datas;

import com.evvador.datas.taxes.TaxGrouping;

import org.json.JSONException;
import org.json.JSONObject;

public class Price implements Cloneable {

    public static int NO_PRICE = -999999;
    protected long idPricePeriod;
    protected float price;
    protected  long saleMethod;
    protected TaxGrouping tvaCode;
    protected boolean forSale;
    public boolean displayHeader = true;

    public Price(float price, long saleMethod, long idPricePeriod, TaxGrouping tvaCode, boolean forSale) {
        this.price = price;
        this.saleMethod = saleMethod;
        this.idPricePeriod = idPricePeriod;
        this.tvaCode = tvaCode;
        this.forSale = forSale;
    }

    /**
     * Sale method and period 0, no tax grouping and not for sale; toJSON calls tvaCode.getId(), so
     * setTvaCode must run before it.
     */
    public Price(float price){
        this(price, 0, 0, null, false);
    }

    /**
     * The price arrives as a string parsed with Float.valueOf. A null id_price_period becomes 0
     * and a null id_tax_grouping becomes TaxGrouping(0), and for_sale is true only for 1. A
     * missing key or an unparsable price throws.
     */
    public Price(JSONObject jsonObject) throws JSONException {
        this(Float.valueOf(jsonObject.getString("price")),
                jsonObject.getLong("id_sale_method"),
                jsonObject.isNull("id_price_period") ? 0 : jsonObject.getLong("id_price_period"),
                new TaxGrouping(!jsonObject.isNull("id_tax_grouping") ? jsonObject.getLong("id_tax_grouping") : 0),
                jsonObject.getInt("for_sale")==1);
    }

    public boolean isForSale() {
        return forSale;
    }

    public void setForSale(boolean forSale) {
        this.forSale = forSale;
    }

    public JSONObject toJSON(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id_sale_method", saleMethod);
            jsonObject.put("id_price_period", idPricePeriod);
            // JSONObject.put with a null value removes the key, so a negative tax id or a price
            // equal to NO_PRICE leaves that key out; only JSONException is caught, and it turns
            // the whole result into null.
            jsonObject.put("id_tax_grouping", tvaCode.getId() < 0 ? null : tvaCode.getId());
            jsonObject.put("price", price ==NO_PRICE? null : price);
            jsonObject.put("for_sale", forSale ? 1 : 0);
            return jsonObject;
        }catch (JSONException jsonException){
            return null;
        }
    }

    public long getIdPricePeriod() {
        return idPricePeriod;
    }

    public void setIdPricePeriod(long idPricePeriod) {
        this.idPricePeriod = idPricePeriod;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public void setTvaCode(TaxGrouping tvaCode) {
        this.tvaCode = tvaCode;
    }

    public long getSaleMethod() {
        return saleMethod;
    }

    public TaxGrouping getTvaCode() {
        return tvaCode;
    }

    /**
     * Shallow copy: the clone shares the same TaxGrouping object as the original.
     */
    @Override
    public Price clone() throws CloneNotSupportedException {
        return (Price) super.clone();
    }
}
