package com.evvador.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;

/**
 * Shows the change to give back, in large type, with the mean it is given in. When cashDrawer is
 * true the drawer opens as the dialog shows, under the same rule as a payment: the mean can open
 * it and automatic opening is on. The positive button calls onValid; the subclass dismisses.
 */
public abstract class OverPaymentDialog extends MyDialog {
    public static final String TAG = "OverPaymentDialog";

    private final Movement overPayment;
    private final boolean cashDrawer;

    protected OverPaymentDialog(Context context, Movement overPayment, boolean cashDrawer) {
        super(context, View.inflate(context, R.layout.dialog_over_payment, null), R.string.ok, R.string.back, 0, Gravity.CENTER);
        this.overPayment = overPayment;
        this.cashDrawer = cashDrawer;

        setTitle(R.string.change_to_give);

        TextView amount = getView().findViewById(R.id.amount);
        TextView paymentMean = getView().findViewById(R.id.payment_mean);
        // The change is stored as a negative sum; the amount to hand over is shown positive.
        amount.setText(Tools.roundDecimals(context, Math.abs(overPayment.getSum())) + MerchantAccount.Companion.getInstance().currency.getSymbol());
        paymentMean.setText(overPayment.getPaymentMean().getName());

        setNegativeVisibility(View.GONE);
        setPositiveListener(v -> onValid());
    }

    @Override
    public void show() {
        super.show();
        if (cashDrawer && overPayment.getPaymentMean().canTriggerCashDrawer()
                && LocalPreferenceManager.getInstance(getContext()).getBoolean(LocalPreferenceConstant.autoCashDrawer, false)) {
            MyApplication.getInstance().getPrintService().cashDrawerManual();
        }
    }

    public abstract void onValid();
}
