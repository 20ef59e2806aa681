package com.evvador.datas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A barcode of a product. A barcode may also stand for a variation of the product: the options
 * it selects are listed in variations.
 */
public class ProductBarcode implements Serializable {
    @Expose
    @SerializedName("a")
    private final String reference;
    @Expose
    @SerializedName("b")
    private final long idProduct;
    @Expose
    @SerializedName("c")
    private final ArrayList<ProductBarcodeVariation> variations;

    /**
     * A barcode not yet tied to a product (id -99).
     */
    public ProductBarcode(String reference) {
        this(reference, -99);
    }

    public ProductBarcode(String reference, long idProduct) {
        this(reference, idProduct, new ArrayList<>());
    }

    public ProductBarcode(String reference, long idProduct, ArrayList<ProductBarcodeVariation> variations) {
        this.reference = reference;
        this.idProduct = idProduct;
        this.variations = variations;
    }

    public String getReference() {
        return reference;
    }

    public long getIdProduct() {
        return idProduct;
    }

    public ArrayList<ProductBarcodeVariation> getVariations() {
        return variations;
    }
}
