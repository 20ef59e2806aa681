/*
 * Stand-in for CardPaymentResult of the Zettle (iZettle) payments SDK, which no registry serves:
 * what CardPaymentActivity returns under "CardPaymentActivity::Result::Payload".
 */
package com.izettle.payments.android.ui.payment;

import android.os.Parcel;
import android.os.Parcelable;

import com.izettle.payments.android.payment.Transaction;

public abstract class CardPaymentResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Completed extends CardPaymentResult {
        private final Transaction.ResultPayload payload;

        public Completed(Transaction.ResultPayload payload) {
            this.payload = payload;
        }

        public Transaction.ResultPayload getPayload() {
            return payload;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(payload, flags);
        }

        public static final Creator<Completed> CREATOR = new Creator<Completed>() {
            @Override
            public Completed createFromParcel(Parcel in) {
                return new Completed(in.readParcelable(Transaction.ResultPayload.class.getClassLoader()));
            }

            @Override
            public Completed[] newArray(int size) {
                return new Completed[size];
            }
        };
    }

    public static class Canceled extends CardPaymentResult {
        @Override
        public void writeToParcel(Parcel dest, int flags) {
        }

        public static final Creator<Canceled> CREATOR = new Creator<Canceled>() {
            @Override
            public Canceled createFromParcel(Parcel in) {
                return new Canceled();
            }

            @Override
            public Canceled[] newArray(int size) {
                return new Canceled[size];
            }
        };
    }

    public static class Failed extends CardPaymentResult {
        private final String reason;

        public Failed(String reason) {
            this.reason = reason;
        }

        /** The reason, readable through toString(). */
        public Object getReason() {
            return reason;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(reason);
        }

        public static final Creator<Failed> CREATOR = new Creator<Failed>() {
            @Override
            public Failed createFromParcel(Parcel in) {
                return new Failed(in.readString());
            }

            @Override
            public Failed[] newArray(int size) {
                return new Failed[size];
            }
        };
    }
}
