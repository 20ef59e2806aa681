package com.evvador.datas;

/**
 * A product offered in a menu section or option category, with its supplement price, the
 * quantity chosen and the tax grouping of the supplement (0 or less = none).
 */
public class FormulaProduct {
    private final long id;
    private final Product product;
    private float price;
    private int quantity;
    private final long idCategory;
    private long vatGroup;

    public FormulaProduct(long id, Product product, float price, int quantity, long idCategory, long vatGroup) {
        this.id = id;
        this.product = product;
        this.price = price;
        this.quantity = quantity;
        this.idCategory = idCategory;
        this.vatGroup = vatGroup;
    }

    public Product getProduct() {
        return product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * The supplement price added when the product is chosen.
     */
    public float getPoints() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public long getVatGroup() {
        return vatGroup;
    }

    public void setVatGroup(long vatGroup) {
        this.vatGroup = vatGroup;
    }
}
