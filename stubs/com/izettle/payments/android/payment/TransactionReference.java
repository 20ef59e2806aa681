/*
 * Stand-in for TransactionReference of the Zettle (iZettle) payments SDK, which no registry
 * serves: the till's own id for a card payment, kept by the SDK so the payment can be found again
 * for a refund.
 */
package com.izettle.payments.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class TransactionReference implements Parcelable {

    private final String id;

    private TransactionReference(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public static class Builder {
        private final String id;

        public Builder(String id) {
            this.id = id;
        }

        public TransactionReference build() {
            return new TransactionReference(id);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<TransactionReference> CREATOR = new Creator<TransactionReference>() {
        @Override
        public TransactionReference createFromParcel(Parcel in) {
            return new TransactionReference(in.readString());
        }

        @Override
        public TransactionReference[] newArray(int size) {
            return new TransactionReference[size];
        }
    };
}
