/*
 * Holds one orderable item's catalogue data (names, tax grouping, price, stock, kitchen and
 * loyalty settings) as a plain object that both Gson and Java serialization can write. Exposed
 * fields carry one-letter JSON keys. externalID, description, favorite, freePrice, orderName and
 * optionalSelection have no @Expose, so Gson skips them whenever it is built to honour that
 * annotation. Rubric, minimum stock, decimals, the excluded, free-price and optional-selection
 * flags, and externalID are fixed at construction; the other fields can change through setters.
 * The base price passes through Tools.round with 2 places on every write and on every read.
 */
package com.evvador.datas;

import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.tools.Tools;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Orderable implements Cloneable, Serializable {

    public static final String TAG = "Orderable";
    @Expose
    @SerializedName("b")
    private long id;
    @Expose
    @SerializedName("c")
    private final long rubric;
    @Expose
    @SerializedName("g")
    private String shortName;
    @Expose
    @SerializedName("f")
    private String name;
    @Expose
    @SerializedName("i")
    private TaxGrouping tvaCode;
    @Expose
    @SerializedName("j")
    private float basePrice;
    @Expose
    @SerializedName("a")
    private final int minimumStock;
    @Expose
    @SerializedName("k")
    private final boolean excluded;
    @Expose
    @SerializedName("e")
    private final int decimals;
    @Expose
    @SerializedName("l")
    private int prestationQuantity;
    @Expose
    @SerializedName("m")
    private int prestationDisplay;
    @Expose
    @SerializedName("s")
    private ProductBarcode productBarcode;
    @Expose
    @SerializedName("h")
    private String kitchenSuffix;
    @Expose
    @SerializedName("p")
    protected float fidelityPoints;
    @Expose
    @SerializedName("q")
    protected float points;
    @Expose
    @SerializedName("d")
    private long category;
    @Expose
    @SerializedName("o")
    protected int type;
    @Expose
    @SerializedName("n")
    private KitchenLevel kitchenLevel;
    @Expose
    @SerializedName("r")
    protected long idPricePeriod;
    /**
     * Set once in the constructor and read only by getProductRef; no getter exposes it directly.
     */
    private final String externalID;
    private String description;
    private boolean favorite;
    private final boolean freePrice;
    private String orderName;
    @Expose
    @SerializedName("t")
    private boolean blocked;
    private final boolean optionalSelection;

    public static int NO_DECIMALS;

    /**
     * Short form with rubric -99, no tax grouping, zero price, decimals, minimum stock and type,
     * empty externalID and every flag false; barcode, kitchen level, category and price period
     * keep their default null or 0.
     */
    public Orderable(long id, String name, String shortName) {
        this(id, -99, name, shortName, null, 0,0, false,  false, 0, "", 0, false, false);
    }

    public Orderable(long id, long rubric, String name, String shortName, TaxGrouping tvaCode, float basePrice,int decimals, boolean freePrice, boolean excluded, int minimumStock, String externalID, int type, boolean optionalSelection, boolean blocked) {
        this.id = id;
        this.rubric = rubric;
        this.tvaCode = tvaCode;
        // Both this constructor and setBasePrice pass the price through Tools.round with 2 places,
        // so every path that writes basePrice rounds it first.
        this.basePrice = Tools.round(basePrice, 2);
        this.name = name;
        this.minimumStock = minimumStock;
        this.externalID = externalID;
        this.shortName = shortName;
        this.blocked = blocked;

        // Description, order name and kitchen suffix start as empty strings rather than null, so
        // readers need no null check until a setter stores null.
        this.description = "";
        this.orderName = "";
        this.decimals=decimals;
        this.type=type;
        this.kitchenSuffix="";
        this.favorite = false;
        this.optionalSelection= optionalSelection;
        this.excluded = excluded;
        this.freePrice = freePrice;

        fidelityPoints = 0;
        points = 0;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public ProductBarcode getProductBarcode() {
        return productBarcode;
    }

    public void setProductBarcode(ProductBarcode productBarcode) {
        this.productBarcode = productBarcode;
    }

    public boolean isOptionalSelection() {
        return optionalSelection;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getIdPricePeriod() {
        return idPricePeriod;
    }

    public void setIdPricePeriod(long idPricePeriod) {
        this.idPricePeriod = idPricePeriod;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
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

    public String getKitchenSuffix() {
        return kitchenSuffix;
    }

    public void setKitchenSuffix(String kitchenSuffix) {
        this.kitchenSuffix = kitchenSuffix;
    }

    public KitchenLevel getKitchenLevel() {
        return kitchenLevel;
    }

    public void setKitchenLevel(KitchenLevel kitchenLevel) {
        this.kitchenLevel = kitchenLevel;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public long getCategory() {
        return category;
    }

    public void setCategory(long category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns the part after the colon only when externalID splits into exactly two pieces and the
     * lower-cased first piece equals one of the two accepted prefixes; anything else gives null.
     * An accepted prefix in upper case followed by ":1234" returns "1234". A third colon-separated
     * piece gives three pieces and returns null. A trailing colon also returns null, because
     * String.split drops the trailing empty piece and leaves one.
     */
    public String getProductRef() {
        if (externalID != null && !externalID.isEmpty()) {
            String[] rep = externalID.split(":");
            if (rep.length == 2 && rep[0].toLowerCase().equals("leni")) {
                return rep[1];
            }
            if (rep.length == 2 && rep[0].toLowerCase().equals("i-kontrols")) {
                return rep[1];
            }
        }
        return null;
    }

    /**
     * Matches on id alone. This overloads rather than overrides Object.equals, so it runs only
     * when the argument's static type is Orderable; the argument must not be null.
     */
    public boolean equals(Orderable orderable) {
        return orderable.getId() == id;
    }

    public int getMinimumStock() {
        return minimumStock;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getPrestationQuantity() {
        return prestationQuantity;
    }

    public void setPrestationQuantity(int prestationQuantity) {
        this.prestationQuantity = prestationQuantity;
    }

    public int getPrestationDisplay() {
        return prestationDisplay;
    }

    public void setPrestationDisplay(int prestationDisplay) {
        this.prestationDisplay = prestationDisplay;
    }

    public int getDecimals() {
        return decimals;
    }

    public boolean isFreePrice() {
        return freePrice;
    }

    public String getShortName() {
        return shortName;
    }

    public String getName() {
        return name;
    }

    public void setId(long id) {
        this.id=id;
    }

    public long getId() {
        return this.id;
    }

    public long getRubric() {
        return rubric;
    }

    public TaxGrouping getTvaCode() {
        return tvaCode;
    }

    public void setTvaCode(TaxGrouping tvaCode) {
        this.tvaCode = tvaCode;
    }

    /**
     * Applies Tools.round with 2 places again on read, on top of the rounding done on every write.
     */
    public float getBasePrice() {
        return Tools.round(basePrice, 2);
    }

    public void setBasePrice(float basePrice) {
        this.basePrice = Tools.round(basePrice, 2);
    }

    /**
     * Shallow copy from Object.clone: primitives and strings are copied, but the tax grouping,
     * barcode and kitchen level objects are shared with the original, so changing one of them
     * through the copy changes both.
     */
    @Override
    public Orderable clone() throws CloneNotSupportedException {
        return (Orderable) super.clone();
    }
}
