package com.solvovex.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.databinding.DialogTransactionPaymentBinding;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.MyDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.solvovex.CoinAcceptor;
import com.solvovex.utility.cash.Stacker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Runs one transaction on the cash machine while showing the amount put in: a payment when
 * amountToPay is positive, a payout of -amountToPay otherwise. The dialog closes itself when the
 * machine ends the transaction (payment, cancel, incompleteTransaction); on error it stays open and
 * the subclass decides. The positive button shows the machine's contents, the negative one
 * cancels the transaction.
 */
public abstract class DialogTransactionPayment extends MyDialog {

    private static final String TAG = "DialogTransactionPayment";

    protected final float amountToPay;

    private final CoinAcceptor coinAcceptor;
    private final DialogTransactionPaymentBinding binding;
    private boolean started = false;
    private boolean running = false;
    private float inserted = 0;

    /**
     * The machine ended the transaction: sum is what the client put in, sumRefund what the machine
     * gave out (change or payout).
     */
    public abstract void payment(String comment, float sum, float sumRefund);

    public abstract void cancel(String comment);

    public abstract void listStackerInformations(List<Stacker> listStacker);

    /**
     * The machine ended the transaction without giving out all it owed: it gave valueOfCoinsPaid
     * in coins and valueOfBillPaid in notes, totalToReturnToClient is still due to the client.
     */
    public abstract void incompleteTransaction(float valueOfCoinsPaid, float valueOfBillPaid, float totalToReturnToClient);

    public abstract void coinsInserted(float sumCoinAmount, String stringCoinAmount);

    /**
     * Keys: TypeError (int, the machine's error: 3 busy, 10 not enough change, 11 used by another
     * till, 23 out of service or unreachable, 99 hardware fault), TypeErrorMessage, errorCode and
     * urlOfGif (the machine's picture of the fault).
     */
    public abstract void error(Bundle result);

    public DialogTransactionPayment(Context context, float amountToPay, CoinAcceptor coinAcceptor) {
        this(context, DialogTransactionPaymentBinding.inflate(LayoutInflater.from(context)), amountToPay, coinAcceptor);
    }

    private DialogTransactionPayment(Context context, DialogTransactionPaymentBinding binding, float amountToPay, CoinAcceptor coinAcceptor) {
        super(context, binding.getRoot(), R.string.coin_acceptor_stackers, R.string.action_cancel, 0, Gravity.CENTER);
        this.amountToPay = amountToPay;
        this.coinAcceptor = coinAcceptor;
        this.binding = binding;

        binding.setDialogTransaction(this);
        binding.setAmountCoinInserted(format(0));
        setTitle(context.getString(amountToPay >= 0 ? R.string.coin_acceptor_to_pay : R.string.coin_acceptor_to_give_back, format(Math.abs(amountToPay))));

        setPositiveListener(v -> requestStackers());
        setNegativeListener(v -> onCancelButton());
    }

    @Override
    public void show() {
        super.show();
        if (started)
            return;
        started = true;
        running = true;
        coinAcceptor.payment(amountToPay, new CoinAcceptor.Reply() {
            @Override
            public void onProgress(JSONObject line) {
                updateInserted(CoinAcceptor.toAmount(line.optLong("inserted")));
            }

            @Override
            public void onAnswer(JSONObject answer) {
                running = false;
                String status = answer.optString("status");
                if (CoinAcceptor.STATUS_OK.equals(status)) {
                    updateInserted(CoinAcceptor.toAmount(answer.optLong("inserted")));
                    float coins = CoinAcceptor.toAmount(answer.optLong("returnedCoins"));
                    float notes = CoinAcceptor.toAmount(answer.optLong("returnedNotes"));
                    float missing = CoinAcceptor.toAmount(answer.optLong("missing"));
                    dismiss();
                    if (missing > 0)
                        incompleteTransaction(coins, notes, missing);
                    else
                        payment(answer.optString("reference"), inserted, coins + notes);
                } else if (CoinAcceptor.STATUS_CANCELLED.equals(status)) {
                    dismiss();
                    cancel(answer.optString("message"));
                } else {
                    Bundle result = new Bundle();
                    result.putInt("TypeError", answer.optInt("error"));
                    result.putString("TypeErrorMessage", answer.optString("message"));
                    result.putString("errorCode", answer.optString("errorCode"));
                    result.putString("urlOfGif", answer.optString("gif"));
                    error(result);
                }
            }

            @Override
            public void onFailure() {
                running = false;
                Bundle result = new Bundle();
                result.putInt("TypeError", CoinAcceptor.ERROR_OUT_OF_SERVICE);
                result.putString("TypeErrorMessage", getContext().getString(R.string.coin_acceptor_unreachable));
                result.putString("errorCode", "");
                result.putString("urlOfGif", "");
                error(result);
            }
        });
    }

    private void onCancelButton() {
        if (running) {
            setSubTitle(R.string.coin_acceptor_cancelling);
            coinAcceptor.cancelPayment();
        } else {
            dismiss();
        }
    }

    private void requestStackers() {
        coinAcceptor.request(CoinAcceptor.TYPE_COUNTING, 0, new CoinAcceptor.Reply() {
            @Override
            public void onAnswer(JSONObject answer) {
                try {
                    if (CoinAcceptor.STATUS_OK.equals(answer.optString("status")))
                        listStackerInformations(Stacker.fromJSON(answer.getJSONArray("stackers")));
                    else
                        Toast.makeText(getContext(), answer.optString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Debug.e(TAG, "JSONException", e);
                }
            }

            @Override
            public void onFailure() {
                Toast.makeText(getContext(), R.string.coin_acceptor_unreachable, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateInserted(float value) {
        if (value == inserted)
            return;
        inserted = value;
        String text = format(value);
        binding.setAmountCoinInserted(text);
        coinsInserted(value, text);
    }

    private String format(float value) {
        return Tools.roundDecimals(getContext(), value) + MerchantAccount.Companion.getInstance().currency.getSymbol();
    }
}
