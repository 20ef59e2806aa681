package com.evvador.datas.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A payment mean. Positive ids are the merchant's own means; negative ids are the built-in
 * means of MovementConstant (-10 cash, -18 card, -15 client account...).
 */
public class PaymentMean implements Cloneable, Serializable {

    @Expose
    @SerializedName("a")
    private final long id;
    @Expose
    @SerializedName("b")
    private String name;
    /**
     * Value of one unit of the mean in the account currency; 1 for the account currency itself.
     */
    @Expose
    @SerializedName("c")
    private float conversion;
    @Expose
    @SerializedName("d")
    private boolean triggerCashDrawer;
    /**
     * Preset amounts offered as shortcuts when paying with this mean.
     */
    @Expose
    @SerializedName("e")
    private ArrayList<Float> values;

    public PaymentMean(long id, String name) {
        this(id, name, false);
    }

    public PaymentMean(long id, String name, boolean triggerCashDrawer) {
        this.id = id;
        this.name = name;
        this.conversion = 1;
        this.triggerCashDrawer = triggerCashDrawer;
        this.values = new ArrayList<>();
    }

    /**
     * Card means: the ones a payment terminal handles, and SumUp.
     */
    public static boolean isCardPayment(long id) {
        return id == -18L || id == -26L || id == -28L || id == -50L || id == -39L;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getConversion() {
        return conversion;
    }

    public void setConversion(float conversion) {
        this.conversion = conversion;
    }

    public boolean canTriggerCashDrawer() {
        return triggerCashDrawer;
    }

    public void setTriggerCashDrawer(boolean triggerCashDrawer) {
        this.triggerCashDrawer = triggerCashDrawer;
    }

    public ArrayList<Float> getValues() {
        return values;
    }

    public void setValues(ArrayList<Float> values) {
        this.values = values;
    }

    /**
     * The drawable shown for the mean.
     */
    public int getRessource() {
        return PaymentMeanIcon.INSTANCE.getIconForName(this);
    }

    /**
     * A copy that can be renamed or converted without touching the shared mean; the preset
     * values list is copied too.
     */
    @Override
    public PaymentMean clone() {
        try {
            PaymentMean copy = (PaymentMean) super.clone();
            copy.values = new ArrayList<>(values);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
