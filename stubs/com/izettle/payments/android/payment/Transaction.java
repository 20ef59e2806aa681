/*
 * Stand-in for Transaction of the Zettle (iZettle) payments SDK, which no registry serves: only
 * the payload of a completed card payment (its reference and amount in minor units).
 */
package com.izettle.payments.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

public final class Transaction {

    private Transaction() {
    }

    public static class ResultPayload implements Parcelable {

        private final TransactionReference reference;
        private final long amount;

        public ResultPayload(TransactionReference reference, long amount) {
            this.reference = reference;
            this.amount = amount;
        }

        public TransactionReference getReference() {
            return reference;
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
            dest.writeParcelable(reference, flags);
            dest.writeLong(amount);
        }

        public static final Creator<ResultPayload> CREATOR = new Creator<ResultPayload>() {
            @Override
            public ResultPayload createFromParcel(Parcel in) {
                TransactionReference reference = in.readParcelable(TransactionReference.class.getClassLoader());
                return new ResultPayload(reference, in.readLong());
            }

            @Override
            public ResultPayload[] newArray(int size) {
                return new ResultPayload[size];
            }
        };
    }
}
