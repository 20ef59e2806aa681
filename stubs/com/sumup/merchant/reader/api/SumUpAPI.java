/*
 * Stand-in for SumUpAPI of the SumUp merchant SDK (served only from SumUp's own repository). The
 * real SDK logs the merchant in and takes card payments on a SumUp reader through its own
 * activities; this one keeps the login in the app's preferences and answers through two small
 * activities: the login succeeds with any affiliate key that is not empty, and a checkout of a
 * logged-in merchant is accepted for the total and tip asked, unless the total is 0 or less or
 * ends in .51 (declined) or .52 (cancelled), as stubs/terminal/PaymentTerminal answers. The till's manifest has to declare
 * SumUpAPI.LoginActivity and SumUpAPI.CheckoutActivity to start them on a device. Results carry
 * "smp-result-code" (1 success, 2 failed, 4 not logged in), "smp-message" and, for a checkout,
 * "tx-info".
 */
package com.sumup.merchant.reader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.sumup.merchant.reader.models.TransactionInfo;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.UUID;

public final class SumUpAPI {

    public static final int RESULT_SUCCESSFUL = 1;
    public static final int RESULT_FAILED = 2;
    public static final int RESULT_NOT_LOGGED_IN = 4;

    public static final String EXTRA_RESULT_CODE = "smp-result-code";
    public static final String EXTRA_MESSAGE = "smp-message";
    public static final String EXTRA_TRANSACTION_INFO = "tx-info";

    private static final String PREFERENCES = "sumup_stand_in";
    private static final String KEY_MERCHANT = "merchant_code";

    private static Context appContext;

    private SumUpAPI() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static SharedPreferences preferences() {
        if (appContext == null)
            throw new IllegalStateException("SumUpAPI.init() has not been called");
        return appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedIn() {
        return getMerchantCode() != null;
    }

    /** The logged-in merchant's code, or null. */
    public static String getMerchantCode() {
        return preferences().getString(KEY_MERCHANT, null);
    }

    public static void logout() {
        preferences().edit().remove(KEY_MERCHANT).apply();
    }

    public static void openLoginActivity(Activity activity, SumUpLogin login, int requestCode) {
        init(activity);
        activity.startActivityForResult(new Intent(activity, LoginActivity.class).putExtra("affiliate_key", login.affiliateKey), requestCode);
    }

    public static void checkout(Activity activity, SumUpPayment payment, int requestCode) {
        init(activity);
        Intent intent = new Intent(activity, CheckoutActivity.class)
                .putExtra("total", payment.total.toPlainString())
                .putExtra("tip", payment.tip.toPlainString())
                .putExtra("currency", payment.currency)
                .putExtra("foreign_transaction_id", payment.foreignTransactionId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static class LoginActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            init(this);
            String key = getIntent().getStringExtra("affiliate_key");
            Intent result = new Intent();
            if (key == null || key.trim().isEmpty()) {
                result.putExtra(EXTRA_RESULT_CODE, RESULT_FAILED).putExtra(EXTRA_MESSAGE, "Invalid affiliate key");
            } else {
                String merchant = "M" + Integer.toHexString(key.trim().hashCode()).toUpperCase(Locale.ROOT);
                preferences().edit().putString(KEY_MERCHANT, merchant).apply();
                result.putExtra(EXTRA_RESULT_CODE, RESULT_SUCCESSFUL).putExtra(EXTRA_MESSAGE, merchant);
            }
            setResult(RESULT_OK, result);
            finish();
        }
    }

    public static class CheckoutActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            init(this);
            Intent result = new Intent();
            BigDecimal total = new BigDecimal(getIntent().getStringExtra("total"));
            BigDecimal tip = new BigDecimal(getIntent().getStringExtra("tip"));
            if (!isLoggedIn()) {
                result.putExtra(EXTRA_RESULT_CODE, RESULT_NOT_LOGGED_IN).putExtra(EXTRA_MESSAGE, "Not logged in");
            } else if (total.signum() <= 0) {
                result.putExtra(EXTRA_RESULT_CODE, RESULT_FAILED).putExtra(EXTRA_MESSAGE, "Invalid amount");
            } else if (total.movePointRight(2).intValue() % 100 == 51 || total.movePointRight(2).intValue() % 100 == 52) {
                result.putExtra(EXTRA_RESULT_CODE, RESULT_FAILED).putExtra(EXTRA_MESSAGE,
                        total.movePointRight(2).intValue() % 100 == 51 ? "Card declined" : "Cancelled by the customer");
            } else {
                String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT);
                TransactionInfo info = new TransactionInfo(code, getIntent().getStringExtra("foreign_transaction_id"),
                        total.add(tip).doubleValue(), tip.doubleValue(), getIntent().getStringExtra("currency"),
                        "SUCCESSFUL", "POS", "VISA", "0000");
                result.putExtra(EXTRA_RESULT_CODE, RESULT_SUCCESSFUL).putExtra(EXTRA_MESSAGE, "Transaction successful")
                        .putExtra(EXTRA_TRANSACTION_INFO, info);
            }
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
