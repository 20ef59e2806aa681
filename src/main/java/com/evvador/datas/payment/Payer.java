package com.evvador.datas.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One of the payers of a note split in parts. A payer is in charge of a number of parts and so
 * of a share of the total; movements carry its number (Movement.getnPayer()).
 */
public class Payer implements Serializable {
    @Expose
    @SerializedName("a")
    private long id;
    @Expose
    @SerializedName("b")
    private final int numberPayer;
    @Expose
    @SerializedName("c")
    private final String name;
    @Expose
    @SerializedName("d")
    private final int numberPayerInCharge;
    @Expose
    @SerializedName("e")
    private final float totalToPay;
    /**
     * Set by PaymentArrayList.getRestTotalToPay(Payer) from the note's payments.
     */
    private boolean payed;

    public Payer(long id, int numberPayer, String name, int numberPayerInCharge, float totalToPay) {
        this.id = id;
        this.numberPayer = numberPayer;
        this.name = name;
        this.numberPayerInCharge = numberPayerInCharge;
        this.totalToPay = totalToPay;
        this.payed = false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getNumberPayer() {
        return numberPayer;
    }

    public String getName() {
        return name;
    }

    /**
     * Number of parts of the note this payer pays for.
     */
    public int getNumberPayerInCharge() {
        return numberPayerInCharge;
    }

    public float getTotalToPay() {
        return totalToPay;
    }

    public boolean hasPayed() {
        return payed;
    }

    public void setPayed(boolean payed) {
        this.payed = payed;
    }
}
