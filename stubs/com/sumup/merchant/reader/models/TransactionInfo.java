/*
 * Stand-in for TransactionInfo of the SumUp merchant SDK (served only from SumUp's own
 * repository): a finished card transaction, returned under the "tx-info" extra. The amount
 * includes the tip.
 */
package com.sumup.merchant.reader.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionInfo implements Parcelable {

    private final String transactionCode;
    private final String foreignTransactionId;
    private final Double amount;
    private final Double tipAmount;
    private final String currency;
    private final String status;
    private final String paymentType;
    private final String cardType;
    private final String cardLast4Digits;

    public TransactionInfo(String transactionCode, String foreignTransactionId, Double amount, Double tipAmount, String currency,
                           String status, String paymentType, String cardType, String cardLast4Digits) {
        this.transactionCode = transactionCode;
        this.foreignTransactionId = foreignTransactionId;
        this.amount = amount;
        this.tipAmount = tipAmount;
        this.currency = currency;
        this.status = status;
        this.paymentType = paymentType;
        this.cardType = cardType;
        this.cardLast4Digits = cardLast4Digits;
    }

    public String getTransactionCode() {
        return transactionCode;
    }

    public String getForeignTransactionId() {
        return foreignTransactionId;
    }

    public Double getAmount() {
        return amount;
    }

    public Double getTipAmount() {
        return tipAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getStatus() {
        return status;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardLast4Digits() {
        return cardLast4Digits;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionCode);
        dest.writeString(foreignTransactionId);
        dest.writeDouble(amount);
        dest.writeDouble(tipAmount);
        dest.writeString(currency);
        dest.writeString(status);
        dest.writeString(paymentType);
        dest.writeString(cardType);
        dest.writeString(cardLast4Digits);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(in.readString(), in.readString(), in.readDouble(), in.readDouble(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
