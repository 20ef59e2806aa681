/*
 * Holds one Concert request as mutable fields that a caller fills with setters before handing it
 * on. Every field starts with a default, so an unset string reads as "" rather than null and an
 * unset model reads as INGENICO.
 */
package com.torterio;

import com.torterio.utility.ConcertModel;

/**
 * One Concert request: where the terminal is and what it is asked. The amount is a positive
 * number of minor units (1250 for 12.50); the refund flag gives the direction.
 */
public class RequestParameters {

    private String ipAddress = "";
    private String port = "";
    /**
     * Same model that ConcertModel.fromString falls back to for an unknown name, so an unset
     * request and an unreadable setting agree.
     */
    private ConcertModel modelTpe = ConcertModel.INGENICO;
    private String email = "";
    private String phoneNumber = "";
    /**
     * setAmount stores the value as given; a refund of 12.50 is still 1250 here with refund set to
     * true, since the sign gives no direction.
     */
    private int amount = 0;
    private boolean refund = false;
    /**
     * Empty until set; it holds the numeric code, so the euro is "978" and not "EUR".
     */
    private String currency = "";
    private String privateData = "";

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public ConcertModel getModelTpe() {
        return modelTpe;
    }

    public void setModelTpe(ConcertModel modelTpe) {
        this.modelTpe = modelTpe;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isRefund() {
        return refund;
    }

    public void setRefund(boolean refund) {
        this.refund = refund;
    }

    /**
     * Numeric ISO 4217 code, "978" for the euro.
     */
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPrivateData() {
        return privateData;
    }

    public void setPrivateData(String privateData) {
        this.privateData = privateData;
    }
}
