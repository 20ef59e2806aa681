/*
 * Stand-in for RefundsActivity of the Zettle (iZettle) payments SDK, which no registry serves. It
 * refunds at once what is left on the card payment given (found through RefundsManager) and
 * returns the amount refunded. The till's manifest has to declare it to start it on a device.
 */
package com.izettle.payments.android.ui.refunds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.izettle.payments.android.payment.TransactionReference;
import com.izettle.payments.android.payment.refunds.CardPaymentPayload;
import com.izettle.payments.android.sdk.IZettleSDK;

public class RefundsActivity extends Activity {

    public static final String RESULT_EXTRA_PAYLOAD = "RefundsActivity::Result::Payload";

    private static final String EXTRA_PAYMENT = "RefundsActivity::payment";
    private static final String EXTRA_REFERENCE = "RefundsActivity::reference";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CardPaymentPayload payment = getIntent().getParcelableExtra(EXTRA_PAYMENT);

        RefundResult result;
        if (payment == null) {
            result = new RefundResult.Failed("No card payment to refund");
        } else {
            long refunded = IZettleSDK.Instance.getRefundsManager().recordRefund(payment.getReferenceId(), payment.getAmount());
            result = refunded > 0 ? new RefundResult.Completed(refunded) : new RefundResult.Failed("Already refunded");
        }
        setResult(RESULT_OK, new Intent().putExtra(RESULT_EXTRA_PAYLOAD, result));
        finish();
    }

    public static class IntentBuilder {
        private final Context context;
        private CardPaymentPayload cardPayment;
        private TransactionReference reference;

        public IntentBuilder(Context context) {
            this.context = context;
        }

        public IntentBuilder cardPayment(CardPaymentPayload cardPayment) {
            this.cardPayment = cardPayment;
            return this;
        }

        public IntentBuilder reference(TransactionReference reference) {
            this.reference = reference;
            return this;
        }

        public Intent build() {
            return new Intent(context, RefundsActivity.class)
                    .putExtra(EXTRA_PAYMENT, cardPayment)
                    .putExtra(EXTRA_REFERENCE, reference);
        }
    }
}
