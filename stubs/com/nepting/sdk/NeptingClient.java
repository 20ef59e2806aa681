/*
 * Stand-in for the Nepting payment SDK client (not served by any registry) that drives the card
 * reader of a PAX E600 for a merchant of the Nepting web service. It connects when a merchant id
 * and the web service address are given and answers every transaction with the amount, tips and
 * merchant data asked for, under a new transaction id: accepted, except, as
 * stubs/terminal/PaymentTerminal answers, an amount of 0 or one whose last two digits in minor
 * units are 51 (x.51), refused ("2"), and 52 (x.52), aborted ("3"). Callbacks come on the main
 * thread.
 */
package com.nepting.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class NeptingClient {

    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_ERROR = "4";

    public enum TransactionType { DEBIT, REFUND }

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(String reason);
    }

    public interface TransactionListener {
        void onTransactionResult(TransactionResult result);
    }

    private static final AtomicLong sequence = new AtomicLong(1);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String merchantId;
    private final String webServiceUrl;
    private boolean connected = false;

    public NeptingClient(Context context, String merchantId, String webServiceUrl) {
        this.merchantId = merchantId == null ? "" : merchantId.trim();
        this.webServiceUrl = webServiceUrl == null ? "" : webServiceUrl.trim();
    }

    public void connect(ConnectionListener listener) {
        handler.post(() -> {
            if (merchantId.isEmpty() || webServiceUrl.isEmpty()) {
                connected = false;
                listener.onConnectionFailed(merchantId.isEmpty() ? "no merchant id" : "no web service address");
            } else {
                connected = true;
                listener.onConnected();
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void startTransaction(TransactionRequest request, TransactionListener listener) {
        handler.post(() -> {
            if (!connected) {
                listener.onTransactionResult(new TransactionResult(STATUS_ERROR, 0, 0, "", "", ""));
                return;
            }
            String id = merchantId + "-" + String.format(Locale.ROOT, "%08d", sequence.getAndIncrement());
            String ticket = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(new Date()) + "\n"
                    + (request.type == TransactionType.DEBIT ? "DEBIT" : "REFUND") + " "
                    + request.amount + " (" + request.currencyCode + ", 10^-" + request.currencyFraction + ")\n"
                    + "TIPS " + request.tips + "\nTRS " + id + "\n" + request.merchantPrivateData + "\n";
            long cents = request.amount % 100;
            String status = request.amount == 0 || cents == 51 ? "2" : cents == 52 ? "3" : STATUS_SUCCESS;
            listener.onTransactionResult(new TransactionResult(status, request.amount, request.tips, id,
                    "CARDHOLDER\n" + ticket, "MERCHANT " + merchantId + "\n" + ticket));
        });
    }

    /** Amounts in minor units. */
    public static class TransactionRequest {
        final TransactionType type;
        final long amount;
        final long tips;
        final String currencyCode;
        final int currencyFraction;
        final String merchantPrivateData;

        public TransactionRequest(TransactionType type, long amount, long tips, String currencyCode, int currencyFraction, String merchantPrivateData) {
            this.type = type;
            this.amount = amount;
            this.tips = tips;
            this.currencyCode = currencyCode;
            this.currencyFraction = currencyFraction;
            this.merchantPrivateData = merchantPrivateData == null ? "" : merchantPrivateData;
        }
    }

    /** Global status "1" success, "2" refused, "3" aborted, "4" error; amounts in minor units. */
    public static class TransactionResult {
        private final String globalStatus;
        private final long finalAmount;
        private final long tipsAmount;
        private final String merchantTransactionId;
        private final String holderTicket;
        private final String merchantTicket;

        TransactionResult(String globalStatus, long finalAmount, long tipsAmount, String merchantTransactionId, String holderTicket, String merchantTicket) {
            this.globalStatus = globalStatus;
            this.finalAmount = finalAmount;
            this.tipsAmount = tipsAmount;
            this.merchantTransactionId = merchantTransactionId;
            this.holderTicket = holderTicket;
            this.merchantTicket = merchantTicket;
        }

        public String getGlobalStatus() {
            return globalStatus;
        }

        public long getFinalAmount() {
            return finalAmount;
        }

        public long getTipsAmount() {
            return tipsAmount;
        }

        public String getMerchantTransactionId() {
            return merchantTransactionId;
        }

        public String getHolderTicket() {
            return holderTicket;
        }

        public String getMerchantTicket() {
            return merchantTicket;
        }
    }
}
