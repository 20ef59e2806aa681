/*
 * The constructor starts the SumUp SDK, binds the switch to a stored preference and wires one
 * positive button whose effect depends on the SDK's login state at the moment of the click.
 * refresh() keeps the status text and that button's label in step with the merchant code; it runs
 * once at construction and again after a logout. toPay does not use the dialog's views: it builds
 * a checkout and hands it to the SDK, and the activity handles the outcome from there.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.manager.RequestCodeManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sumup.merchant.reader.api.SumUpLogin;
import com.sumup.merchant.reader.api.SumUpPayment;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * SumUp settings (whether the SumUp mean pays through SumUp, the merchant logged in, log in or
 * out) and the checkout of a payment. The results come back to the activity under
 * LOG_WITH_SUMUP_INTENT_CODE and PAY_WITH_SUMUP_INTENT_CODE.
 */
public class SumUpDialog extends MyDialog {

    private final Activity activity;
    private final TextView statusView;

    public SumUpDialog(Activity activity) {
        super(activity, View.inflate(activity, R.layout.sumup_dialog, null), R.string.payments_sumup_login, R.string.back, 0);
        this.activity = activity;
        // The SDK is initialised here, before refresh() and before any login, logout or
        // merchant-code call made later by this dialog.
        SumUpAPI.init(activity);
        setTitle(R.string.payments_sumup);
        setCancelable(true);

        View view = getView();
        statusView = view.findViewById(R.id.sumup_status);
        CompoundButton enable = view.findViewById(R.id.sumup_enable);
        // The switch starts from the stored value, or false when none is stored, and each toggle
        // is written to the preference at once, with no confirm button.
        enable.setChecked(LocalPreferenceManager.getInstance(activity).getBoolean(LocalPreferenceConstant.SUM_UP_GESTION, false));
        enable.setOnCheckedChangeListener((button, checked) ->
                LocalPreferenceManager.getInstance(activity).putBoolean(LocalPreferenceConstant.SUM_UP_GESTION, checked));

        // When logged in, this logs out and stays open so refresh() can switch the label to log
        // in. When logged out, it dismisses the dialog and opens the SDK login screen, whose
        // result returns to the activity under LOG_WITH_SUMUP_INTENT_CODE.
        setPositiveListener(v -> {
            if (SumUpAPI.isLoggedIn()) {
                SumUpAPI.logout();
                refresh();
            } else {
                dismiss();
                SumUpLogin login = SumUpLogin.builder(activity.getString(R.string.payments_sumup_affiliate_key)).build();
                SumUpAPI.openLoginActivity(activity, login, RequestCodeManager.LOG_WITH_SUMUP_INTENT_CODE);
            }
        });
        refresh();
    }

    /**
     * A non-null merchant code means logged in, and the code is shown in the status text. Only the
     * label changes here; the click handler set in the constructor checks isLoggedIn itself on
     * each click.
     */
    private void refresh() {
        String merchant = SumUpAPI.getMerchantCode();
        if (merchant != null) {
            statusView.setText(activity.getString(R.string.payments_sumup_logged_in, merchant));
            setPositiveButton(R.string.payments_sumup_logout, null);
        } else {
            statusView.setText(R.string.payments_sumup_logged_out);
            setPositiveButton(R.string.payments_sumup_login, null);
        }
    }

    /**
     * Starts the SumUp checkout of amount, with the tips on top; the receipt goes to the mail or
     * phone given.
     */
    public void toPay(float amount, String mail, String phone, float tips) {
        // Each amount goes through Float.toString before BigDecimal so it keeps its short decimal
        // form: 12.3f becomes 12.3, not the 12.30000019073486328125 that new BigDecimal(double)
        // would give. A null mail or phone becomes an empty string, and each call gets a fresh
        // random UUID as its foreign transaction id.
        SumUpPayment payment = SumUpPayment.builder()
                .total(new BigDecimal(Float.toString(amount)))
                .tip(new BigDecimal(Float.toString(tips)))
                .currency(MerchantAccount.Companion.getInstance().currency.getCode())
                .title(activity.getString(R.string.app_name))
                .receiptEmail(mail == null ? "" : mail)
                .receiptSMS(phone == null ? "" : phone)
                .foreignTransactionId(UUID.randomUUID().toString())
                .build();
        // The call returns at once; the payment outcome reaches the activity under
        // PAY_WITH_SUMUP_INTENT_CODE.
        SumUpAPI.checkout(activity, payment, RequestCodeManager.PAY_WITH_SUMUP_INTENT_CODE);
    }
}
