package com.evvador.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.Service;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

/**
 * Before a service closes, has the cash in the till counted against the cash fund. A difference
 * becomes one cash movement of that amount (negative when money is missing), handed to onValid
 * to be recorded with the closing. Without the cash fund, or without a service, show() skips the
 * count and calls onValid with no movement.
 */
public abstract class CheckCashFlowDialog extends MyDialog {
    public static final String TAG = "CheckCashFlowDialog";

    private final Activity context;
    private final Service service;
    private final EditText countedEditText;
    private double expected;

    public CheckCashFlowDialog(Activity context, Service service) {
        super(context, View.inflate(context, R.layout.dialog_check_cash_flow, null), R.string.valid, R.string.back, 0, Gravity.CENTER);
        this.context = context;
        this.service = service;

        setTitle(R.string.check_cash_flow);

        countedEditText = getView().findViewById(R.id.editTextCounted);

        setNegativeListener(v -> dismiss());
        setPositiveListener(v -> {
            float counted;
            try {
                counted = Float.parseFloat(countedEditText.getText().toString().replace(",", "."));
            } catch (NumberFormatException e) {
                countedEditText.setError(context.getString(R.string.error_entry));
                return;
            }
            ArrayList<Movement> movements = new ArrayList<>();
            float difference = Tools.round(counted - expected, 2);
            if (difference != 0) {
                movements.add(new Movement(1, 1, MovementConstant.getStaticPaymentMean(context, MovementConstant.CASH), difference,
                        Tools.now(), service.getDate(), context.getString(R.string.check_cash_flow_difference),
                        MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null));
            }
            dismiss();
            onValid(movements);
        });
    }

    @Override
    public void show() {
        if (service == null || !CashFundHelper.isEnable(context)) {
            onValid(new ArrayList<>());
            return;
        }
        // Read when shown, so the amount includes every payment made until now.
        expected = MyApplication.getInstance().getDatabase().cashFundHelper.get();
        TextView expectedTextView = getView().findViewById(R.id.textExpected);
        expectedTextView.setText(context.getString(R.string.check_cash_flow_expected,
                Tools.roundDecimals(context, (float) expected) + MerchantAccount.Companion.getInstance().currency.getSymbol()));
        super.show();
    }

    public abstract void onValid(ArrayList<Movement> movements);
}
