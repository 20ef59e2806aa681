/*
 * Stand-in for RefundsManager of the Zettle (iZettle) payments SDK, which no registry serves. The
 * real one asks the Zettle back office; this one keeps the card payments made through the
 * stand-in CardPaymentActivity (by reference) and what is left to refund on each.
 */
package com.izettle.payments.android.payment.refunds;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class RefundsManager {

    public interface Callback<T, E> {
        void onSuccess(T result);

        void onFailure(E reason);
    }

    private final Map<String, Long> refundable = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Answers on the main thread with the payment and the amount left to refund.
     */
    public void retrieveCardPayment(String referenceId, Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> callback) {
        Long amount;
        synchronized (refundable) {
            amount = refundable.get(referenceId);
        }
        handler.post(() -> {
            if (amount == null)
                callback.onFailure(RetrieveCardPaymentFailureReason.NotFound);
            else if (amount <= 0)
                callback.onFailure(RetrieveCardPaymentFailureReason.AlreadyRefunded);
            else
                callback.onSuccess(new CardPaymentPayload(referenceId, amount));
        });
    }

    /** A completed card payment (from CardPaymentActivity). */
    public void recordPayment(String referenceId, long amount) {
        synchronized (refundable) {
            refundable.put(referenceId, amount);
        }
    }

    /** Takes up to the amount asked from what is left on the payment; returns what was refunded. */
    public long recordRefund(String referenceId, long amount) {
        synchronized (refundable) {
            Long left = refundable.get(referenceId);
            if (left == null || left <= 0)
                return 0;
            long refunded = Math.min(left, amount);
            refundable.put(referenceId, left - refunded);
            return refunded;
        }
    }
}
