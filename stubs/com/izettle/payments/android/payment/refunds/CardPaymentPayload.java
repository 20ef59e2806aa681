/*
 * Stand-in for CardPaymentPayload of the Zettle (iZettle) payments SDK, which no registry serves:
 * a card payment found again for a refund, with its reference and the amount still refundable
 * (minor units).
 */
package com.izettle.payments.android.payment.refunds;

import android.os.Parcel;
import android.os.Parcelable;

public class CardPaymentPayload implements Parcelable {

    private final String referenceId;
    private final long amount;

    public CardPaymentPayload(String referenceId, long amount) {
        this.referenceId = referenceId;
        this.amount = amount;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public long getAmount() {
        return amount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(referenceId);
        dest.writeLong(amount);
    }

    public static final Creator<CardPaymentPayload> CREATOR = new Creator<CardPaymentPayload>() {
        @Override
        public CardPaymentPayload createFromParcel(Parcel in) {
            return new CardPaymentPayload(in.readString(), in.readLong());
        }

        @Override
        public CardPaymentPayload[] newArray(int size) {
            return new CardPaymentPayload[size];
        }
    };
}
