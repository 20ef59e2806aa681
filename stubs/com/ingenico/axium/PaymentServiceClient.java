/*
 * Stand-in for the payment service client of the Ingenico Axium DX8000 (the terminal's own
 * payment application, reached through the vendor's Android SDK, which no registry serves). Bound
 * once the till asks for it; it approves every sale or refund of a positive amount for the amount
 * and currency asked, under a new transaction id, with a customer and a merchant receipt; an amount
 * of 0 or less or ending in .51 is declined, one ending in .52 cancelled (as stubs/terminal/PaymentTerminal). Callbacks come on the main thread.
 */
package com.ingenico.axium;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class PaymentServiceClient {

    public enum Type { SALE, REFUND }

    public enum Status { APPROVED, DECLINED, CANCELLED, ERROR }

    public interface BindListener {
        void onBound();

        void onUnbound();
    }

    public interface TransactionListener {
        void onResult(TransactionResult result);
    }

    private static PaymentServiceClient instance;
    private static final AtomicLong sequence = new AtomicLong(1);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean bound = false;
    private BindListener bindListener;

    private PaymentServiceClient() {
    }

    public static synchronized PaymentServiceClient getInstance() {
        if (instance == null)
            instance = new PaymentServiceClient();
        return instance;
    }

    public void bind(Context context, BindListener listener) {
        bindListener = listener;
        handler.post(() -> {
            bound = true;
            if (bindListener != null)
                bindListener.onBound();
        });
    }

    public void unbind() {
        bound = false;
        if (bindListener != null)
            bindListener.onUnbound();
        bindListener = null;
    }

    public boolean isBound() {
        return bound;
    }

    /** amount in minor units, currency as its numeric ISO code. */
    public void startTransaction(Type type, long amount, String currency, String reference, TransactionListener listener) {
        handler.post(() -> {
            if (!bound) {
                listener.onResult(new TransactionResult(Status.ERROR, 0, currency, "", "", "", "Payment service not bound"));
            } else if (amount <= 0 || amount % 100 == 51) {
                listener.onResult(new TransactionResult(Status.DECLINED, 0, currency, "", "", "", "Declined"));
            } else if (amount % 100 == 52) {
                listener.onResult(new TransactionResult(Status.CANCELLED, 0, currency, "", "", "", "Cancelled"));
            } else {
                String id = String.format(Locale.ROOT, "AX%010d", sequence.getAndIncrement());
                String ticket = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(new Date()) + "\n"
                        + type + " " + amount + " (" + currency + ")\n" + "TRANSACTION " + id + "\n" + reference + "\n";
                listener.onResult(new TransactionResult(Status.APPROVED, amount, currency, id,
                        "CUSTOMER COPY\n" + ticket, "MERCHANT COPY\n" + ticket, "Approved"));
            }
        });
    }

    public static class TransactionResult {
        private final Status status;
        private final long amount;
        private final String currency;
        private final String transactionId;
        private final String customerReceipt;
        private final String merchantReceipt;
        private final String message;

        TransactionResult(Status status, long amount, String currency, String transactionId, String customerReceipt, String merchantReceipt, String message) {
            this.status = status;
            this.amount = amount;
            this.currency = currency;
            this.transactionId = transactionId;
            this.customerReceipt = customerReceipt;
            this.merchantReceipt = merchantReceipt;
            this.message = message;
        }

        public Status getStatus() {
            return status;
        }

        /** In minor units. */
        public long getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getTransactionId() {
            return transactionId;
        }

        public String getCustomerReceipt() {
            return customerReceipt;
        }

        public String getMerchantReceipt() {
            return merchantReceipt;
        }

        public String getMessage() {
            return message;
        }
    }
}
