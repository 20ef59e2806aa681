package com.evvador.datas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A kitchen sending level (starter, main course...): lines of a note are sent to the kitchen
 * level by level. The colour is a "#RRGGBB" string.
 */
public class KitchenLevel implements Serializable {
    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private final String color;
    @Expose
    @SerializedName("c")
    private final String name;
    @Expose
    @SerializedName("d")
    private final int position;

    public KitchenLevel(long id, String color, String name, int position) {
        this.id = id;
        this.color = color;
        this.name = name;
        this.position = position;
    }

    public long getId() {
        return id;
    }

    public String getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
