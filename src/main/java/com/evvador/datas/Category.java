package com.evvador.datas;

import java.util.ArrayList;
import java.util.List;

/**
 * An option category of a product, or a section of a menu (type 2 product), with the products
 * that can be chosen in it.
 */
public class Category {
    private final long id;
    private final String name;
    private final int quantity;
    private final boolean compulsory;
    private final boolean automatic;
    private final long idKitchenLevel;
    private List<FormulaProduct> products;

    public Category(long id, String name, int quantity, boolean compulsory, boolean automatic, long idKitchenLevel) {
        this.id = id;
        this.name = name;
        this.quantity = quantity;
        this.compulsory = compulsory;
        this.automatic = automatic;
        this.idKitchenLevel = idKitchenLevel;
        this.products = new ArrayList<>();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Maximum number of products that can be chosen in the category.
     */
    public int getQuantity() {
        return quantity;
    }

    public boolean isCompulsory() {
        return compulsory;
    }

    public boolean isAutomatic() {
        return automatic;
    }

    public long getId_kitchen_level() {
        return idKitchenLevel;
    }

    public List<FormulaProduct> getProducts() {
        return products;
    }

    public void setProducts(List<FormulaProduct> products) {
        this.products = products;
    }

    @Override
    public String toString() {
        return name;
    }
}
