package com.evvador.datas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A sale method (eat in, take away, delivery...). Each one has its own prices, its colour and
 * the way its notes are sent to the kitchen.
 */
public class SaleMethod implements Serializable {
    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private final String name;
    @Expose
    @SerializedName("c")
    private final String color;
    @Expose
    @SerializedName("d")
    private final long keyboardInfo;
    @Expose
    @SerializedName("e")
    private final int kitchenLevel;
    @Expose
    @SerializedName("f")
    private final boolean enableDelivery;
    @Expose
    @SerializedName("g")
    private final boolean archived;

    /**
     * A sale method known only by id and name (placeholders, webshop orders): no colour, no
     * keyboard attribute, no kitchen sending, no delivery.
     */
    public SaleMethod(long id, String name) {
        this(id, name, null, 0, 0, false, false);
    }

    /**
     * @param keyboardInfo id of the note attribute (InfoNote) typed on the home keypad, 0 for none
     * @param kitchenLevel 0 no kitchen sending, 1 one preparation ticket, 2 level by level
     */
    public SaleMethod(long id, String name, String color, long keyboardInfo, int kitchenLevel, boolean enableDelivery, boolean archived) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.keyboardInfo = keyboardInfo;
        this.kitchenLevel = kitchenLevel;
        this.enableDelivery = enableDelivery;
        this.archived = archived;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * "#RRGGBB", or null when none is set.
     */
    public String getColor() {
        return color;
    }

    public long getKeyboardInfo() {
        return keyboardInfo;
    }

    public int getKitchenLevel() {
        return kitchenLevel;
    }

    public boolean isEnableDelivery() {
        return enableDelivery;
    }

    public boolean isArchived() {
        return archived;
    }

    @Override
    public String toString() {
        return name;
    }
}
