/*
 * Holds a product's identity, names, rubric, flags, stock and kitchen settings, loyalty points,
 * barcodes, categories and a list of Price entries, each tied to one sale method. It is built
 * either from explicit arguments or from a JSON object whose nested rubric id and 0/1 integer
 * flags become fields. Only setName and setShortName raise data-binding notifications for their
 * @Bindable getters. getTvaCode reads the tax grouping from the first price, and clone copies the
 * price list deeply while sharing the other lists.
 */
package com.evvador.datas;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;

import com.evvador.datas.taxes.TaxGrouping;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Product  extends BaseObservable implements Cloneable {

    public static final int STANDARD_PRODUCT = 0;
    public static final int OPTIONS_PRODUCT = 1;
    public static final int FORMULA_PRODUCT = 2;
    public static final int GIFT_CARD_PRODUCT = 3;

    public static final int PRESTATION_DISPLAY_SQUARE = 1;
    public static final int PRESTATION_DISPLAY_ROW = 2;

    public static String TAG = "Product";

    public static final int PRODUCT_SYSTEM_SHIPPING = -2;
    public static final int PRODUCT_SYSTEM_DELIVERY = -3;
    public static final int PRODUCT_SYSTEM_PROCESSING_FEE = -4;
    public static final int PRODUCT_SYSTEM_PARTICIPATION = -5;
    public static final int PRODUCT_SYSTEM_FIDELITY_GAIN = -6;
    protected String image, urlPath;
    protected long id;
    protected String shortName;
    protected String name;
    protected long rubric;
    protected int type;
    protected boolean archived;
    protected int minimumStock;
    protected long category;
    protected ArrayList<Price> prices;
    protected ArrayList<Category> categories;
    protected boolean freePrice;
    protected int prestationQuantity;
    protected String orderName;
    protected int prestationDisplay;
    protected String externalID;
    private boolean blocked;
    protected float fidelityPoints;
    protected float points;
    protected boolean favorite;
    protected String kitchenSuffix;

    protected long id_kitchen_level;
    protected long accountId;

    private boolean optionalSelection;

    protected ArrayList<ProductBarcode> barcodeVariations;

    /**
     * The argument constructor does not set this, so it stays 0 unless it is read from JSON or
     * set.
     */
    protected int expiration;

    /**
     * Stores the price and barcode lists as passed, without copying; prices may be null, but
     * getTvaCode and clone then throw. Account id starts at 0, image and kitchen suffix empty, URL
     * path null and categories as a new empty list; category, kitchen level and expiration stay 0.
     */
    public Product(long id, String name, String shortName, String orderName, long rubric, ArrayList<Price> prices, boolean archived,boolean favorite, boolean freePrice, ArrayList<ProductBarcode> barcodeVariations, int prestationQuantity, int preestationDisplay, int minimumStock, String externalID,  int type,boolean optionalSelection, boolean blocked){
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.orderName = orderName;
        this.rubric = rubric;
        this.accountId = 0;
        this.prices = prices;
        this.blocked = blocked;
        this.image = "";
        this.kitchenSuffix = "";
        this.urlPath = null;
        this.externalID = externalID;
        this.type = type;
        this.archived = archived;
        this.minimumStock = minimumStock;
        this.optionalSelection = optionalSelection;
        this.prestationQuantity = prestationQuantity;
        this.prestationDisplay = preestationDisplay;
        this.barcodeVariations = barcodeVariations;
        this.favorite = favorite;
        this.freePrice = freePrice;
        this.categories = new ArrayList<>();
        this.fidelityPoints = 0;
        this.points = 0;
    }

    public int getExpiration() {
        return expiration;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setOptionalSelection(boolean optionalSelection) {
        this.optionalSelection = optionalSelection;
    }

    public boolean isOptionalSelection() {
        return optionalSelection;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void setFidelityPoints(float fidelityPoints) {
        this.fidelityPoints = fidelityPoints;
    }

    public void setPoints(float points) {
        this.points = points;
    }

    public float getFidelityPoints() {
        return fidelityPoints;
    }

    public float getPoints() {
        return points;
    }

    public void setCategory(long id) {
        this.category = id;
    }

    public long getCategory() {
        return category;
    }

    /**
     * A missing key throws JSONException. The rubric id comes from a nested rubric object, and
     * archive, free_price, optional_selection and blocked count as true only when equal to 1.
     * Favourite always starts false, and prices and barcodes start as empty lists.
     */
    public Product(JSONObject jsonObject) throws  JSONException{
        this(jsonObject.getLong("id"),
                jsonObject.getString("name"),
                jsonObject.getString("short_name"),
                jsonObject.getString("order_name"),
                jsonObject.getJSONObject("rubric").getLong("id"),
                new ArrayList<Price>(),
                jsonObject.getInt("archive")==1,
                false,
                jsonObject.getInt("free_price")==1,
                new ArrayList<ProductBarcode>(),
                jsonObject.getInt("prestation_quantity"),
                jsonObject.getInt("prestation_display"),
                jsonObject.getInt("minimum_stock"),
                jsonObject.getString("external_id"),
                jsonObject.getInt("product_type"),
                jsonObject.getInt("optional_selection")==1,
                jsonObject.getInt("blocked")==1
        );
        // account_id is read as an int and widened into the long field.
        this.accountId = jsonObject.getInt("account_id");
        this.id_kitchen_level = jsonObject.getLong("id_kitchen_level");
        this.kitchenSuffix = jsonObject.getString("kitchen_suffix");
        this.expiration = jsonObject.getInt("expiration");
        // points and fidelity_points arrive as strings; when either is null, the zero set by the
        // other constructor stays. A non-numeric string throws NumberFormatException rather than
        // JSONException.
        if (!jsonObject.isNull("points")) {
            points = Float.parseFloat(jsonObject.getString("points"));
        }
        if (!jsonObject.isNull("fidelity_points")) {
            fidelityPoints = Float.parseFloat(jsonObject.getString("fidelity_points"));
        }

    }


    public String getKitchenSuffix() {
        return kitchenSuffix;
    }

    public void setKitchenSuffix(String kitchenSuffix) {
        this.kitchenSuffix = kitchenSuffix;
    }

    public void setId_kitchen_level(long id_kitchen_level) {
        this.id_kitchen_level = id_kitchen_level;
    }

    public long getId_kitchen_level() {
        return id_kitchen_level;
    }

    public int getType() {
        return this.type;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public void setMinimumStock(int minimumStock) {
        this.minimumStock = minimumStock;
    }

    public int getMinimumStock() {
        return minimumStock;
    }

    public String getExternalID() {
        return externalID;
    }

    public void setAccountId(long id_account) {
        this.accountId = id_account;
    }

    public long getAccountId() {
        return accountId;
    }

    public int getPrestationQuantity() {
        return prestationQuantity;
    }

    public int getPrestationDisplay() {
        return prestationDisplay;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setRubric(long rubric) {
        this.rubric = rubric;
    }

    public long getRubric() {
        return rubric;
    }

    public void setName(String name) {
        this.name = name;
        notifyPropertyChanged(43);
    }

    @Bindable
    public String getName() {
        return name;
    }

    /**
     * Same store-then-notify order as setName, for the short name that toString also returns.
     */
    public void setShortName(String shortName) {
        this.shortName = shortName;
        notifyPropertyChanged(61);
    }

    @Bindable
    public String getShortName() {
        return shortName;
    }

    public boolean isFreePrice() {
        return freePrice;
    }

    public void setFreePrice(boolean freePrice) {
        this.freePrice = freePrice;
    }

    public void setBarcodes(ArrayList<ProductBarcode> barcodes) {
        this.barcodeVariations = barcodes;
    }

    /**
     * Creates and keeps an empty list when none is held, so this never returns null, even after
     * setBarcodes(null).
     */
    public ArrayList<ProductBarcode> getBarcodeVariations() {
        if (barcodeVariations == null) {
            barcodeVariations = new ArrayList<>();
        }
        return barcodeVariations;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    public String getImage() {
        return image;
    }

    /**
     * A null image is ignored, keeping the empty default or the last non-null value.
     */
    public void setImage(String image) {
        if (image != null) {
            this.image = image;
        }
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public boolean isArchived() {
        return this.archived;
    }

    /**
     * Integer form of the archived flag, 1 or 0, the same encoding the JSON constructor reads from
     * archive.
     */
    public int getArchived() {
        return archived ? 1 : 0;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public ArrayList<Price> getPrices() {
        return this.prices;
    }

    /**
     * Linear scan that returns the first Price whose sale method matches, or null when none
     * matches or prices is null. With prices for methods 1, 2, 2, asking for 2 returns the second
     * entry, and the third is never reached.
     */
    public Price getPriceForSm(long sale_method) {
        if (prices != null) {
            for (Price price : prices) {
                if (price.saleMethod == sale_method) {
                    return price;
                }
            }
        }
        return null;
    }

    public void setPrices(ArrayList<Price> prices) {
        this.prices = prices;
    }

    /**
     * Takes the tax grouping of the first price only, whatever its sale method; an empty list
     * gives null, while a null list throws NullPointerException.
     */
    public TaxGrouping getTvaCode() {
        return getPrices().isEmpty() ? null : getPrices().get(0).getTvaCode();
    }

    /**
     * Object.clone copies field references, so the price list is replaced with a new list of
     * per-entry Price clones. Categories and barcode lists stay shared with the original, each
     * cloned Price still shares its TaxGrouping, and prices must not be null here.
     */
    @Override
    public Product clone() throws CloneNotSupportedException {
        Product product = (Product) super.clone();
        ArrayList<Price> clonedPrices = new ArrayList<>();
        for (Price price : prices) {
            clonedPrices.add(price.clone());
        }
        product.setPrices(clonedPrices);
        return (Product) product;
    }

    /**
     * String conversion yields the short name, which is null if none was given.
     */
    @Override
    public String toString() {
        return shortName;
    }
}
