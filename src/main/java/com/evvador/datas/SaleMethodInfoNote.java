package com.evvador.datas;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Link between a note attribute and a sale method: whether the attribute is asked for notes of
 * that sale method, and whether it must be filled.
 */
public class SaleMethodInfoNote implements Serializable {
    @Expose
    @SerializedName("a")
    private boolean activated;
    @Expose
    @SerializedName("b")
    private final SaleMethod saleMethod;
    @Expose
    @SerializedName("c")
    private boolean compulsory;

    public SaleMethodInfoNote(boolean activated, SaleMethod saleMethod, boolean compulsory) {
        this.activated = activated;
        this.saleMethod = saleMethod;
        this.compulsory = compulsory;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public SaleMethod getSaleMethod() {
        return saleMethod;
    }

    public boolean isCompulsory() {
        return compulsory;
    }

    public void setCompulsory(boolean compulsory) {
        this.compulsory = compulsory;
    }
}
