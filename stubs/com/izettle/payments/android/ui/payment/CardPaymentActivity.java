/*
 * Stand-in for CardPaymentActivity of the Zettle (iZettle) payments SDK, which no registry serves.
 * The real activity drives the Zettle card reader; this one completes the payment at once for the
 * amount and reference asked and records it for refunds, except: an amount of 0 or less fails, one
 * whose last two digits in minor units are 51 (x.51) is refused and 52 (x.52) is cancelled, as
 * stubs/terminal/PaymentTerminal answers. The till's manifest has to declare it to start it on a
 * device.
 */
package com.izettle.payments.android.ui.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.izettle.payments.android.payment.Transaction;
import com.izettle.payments.android.payment.TransactionReference;
import com.izettle.payments.android.sdk.IZettleSDK;

public class CardPaymentActivity extends Activity {

    public static final String RESULT_EXTRA_PAYLOAD = "CardPaymentActivity::Result::Payload";

    private static final String EXTRA_AMOUNT = "CardPaymentActivity::amount";
    private static final String EXTRA_REFERENCE = "CardPaymentActivity::reference";
    private static final String EXTRA_TIPPING = "CardPaymentActivity::tipping";
    private static final String EXTRA_INSTALMENTS = "CardPaymentActivity::instalments";
    private static final String EXTRA_LOGIN = "CardPaymentActivity::login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long amount = getIntent().getLongExtra(EXTRA_AMOUNT, 0);
        TransactionReference reference = getIntent().getParcelableExtra(EXTRA_REFERENCE);

        CardPaymentResult result;
        if (reference == null || amount <= 0) {
            result = new CardPaymentResult.Failed("Invalid amount or reference");
        } else if (amount % 100 == 51) {
            result = new CardPaymentResult.Failed("Card refused");
        } else if (amount % 100 == 52) {
            result = new CardPaymentResult.Canceled();
        } else {
            IZettleSDK.Instance.getRefundsManager().recordPayment(reference.getId(), amount);
            result = new CardPaymentResult.Completed(new Transaction.ResultPayload(reference, amount));
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA_PAYLOAD, result));
        finish();
    }

    public static class IntentBuilder {
        private final Context context;
        private long amount;
        private TransactionReference reference;
        private boolean tipping;
        private boolean instalments;
        private boolean login;

        public IntentBuilder(Context context) {
            this.context = context;
        }

        /** In minor units. */
        public IntentBuilder amount(long amount) {
            this.amount = amount;
            return this;
        }

        public IntentBuilder reference(TransactionReference reference) {
            this.reference = reference;
            return this;
        }

        public IntentBuilder enableTipping(boolean enable) {
            this.tipping = enable;
            return this;
        }

        public IntentBuilder enableInstalments(boolean enable) {
            this.instalments = enable;
            return this;
        }

        public IntentBuilder enableLogin(boolean enable) {
            this.login = enable;
            return this;
        }

        public Intent build() {
            return new Intent(context, CardPaymentActivity.class)
                    .putExtra(EXTRA_AMOUNT, amount)
                    .putExtra(EXTRA_REFERENCE, reference)
                    .putExtra(EXTRA_TIPPING, tipping)
                    .putExtra(EXTRA_INSTALMENTS, instalments)
                    .putExtra(EXTRA_LOGIN, login);
        }
    }
}
