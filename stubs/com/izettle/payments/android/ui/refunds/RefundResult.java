/*
 * Stand-in for RefundResult of the Zettle (iZettle) payments SDK, which no registry serves: what
 * RefundsActivity returns under "RefundsActivity::Result::Payload".
 */
package com.izettle.payments.android.ui.refunds;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class RefundResult implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /** The refunded amount, in minor units. */
    public static class Payload {
        private final long refundedAmount;

        public Payload(long refundedAmount) {
            this.refundedAmount = refundedAmount;
        }

        public long getRefundedAmount() {
            return refundedAmount;
        }
    }

    public static class Reason {
        private final String description;

        public Reason(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    public static class Completed extends RefundResult {
        private final Payload payload;

        public Completed(long refundedAmount) {
            this.payload = new Payload(refundedAmount);
        }

        public Payload getPayload() {
            return payload;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(payload.getRefundedAmount());
        }

        public static final Creator<Completed> CREATOR = new Creator<Completed>() {
            @Override
            public Completed createFromParcel(Parcel in) {
                return new Completed(in.readLong());
            }

            @Override
            public Completed[] newArray(int size) {
                return new Completed[size];
            }
        };
    }

    public static class Canceled extends RefundResult {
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

    public static class Failed extends RefundResult {
        private final Reason reason;

        public Failed(String description) {
            this.reason = new Reason(description);
        }

        public Reason getReason() {
            return reason;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(reason.getDescription());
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
