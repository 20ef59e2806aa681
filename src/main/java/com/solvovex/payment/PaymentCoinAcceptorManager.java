/*
 * Runs one cash machine transaction by opening a DialogTransactionPayment and turning its
 * callbacks into calls on the CoinAcceptorInterface given to the constructor. A completed
 * transaction writes the amount and reference into the Movement and reports onSuccess. An
 * incomplete one does the same only after the operator confirms. A cancellation reports zero
 * inserted. Every error closes the dialog, shows an alert or the fault dialog, and reports
 * onError.
 */
package com.solvovex.payment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;

import com.evvador.R;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.tools.Tools;
import com.solvovex.CoinAcceptor;
import com.solvovex.dialog.DialogErrorGif;
import com.solvovex.dialog.DialogStatusCoinAcceptor;
import com.solvovex.dialog.DialogTransactionPayment;
import com.solvovex.utility.cash.Stacker;

import java.util.List;

/**
 * A payment of the note through the cash machine, reported to a CoinAcceptorInterface.
 */
public class PaymentCoinAcceptorManager {

    private final CoinAcceptorInterface coinAcceptorInterface;

    public PaymentCoinAcceptorManager(CoinAcceptorInterface coinAcceptorInterface) {
        this.coinAcceptorInterface = coinAcceptorInterface;
    }

    /**
     * Opens the machine for toCash: the client pays it (toCash > 0) or the machine pays -toCash
     * out. On success the movement's amount becomes what the client put in, or minus what the
     * machine paid out.
     */
    public void showCoinAcceptor(Activity activity, float toCash, CoinAcceptor coinAcceptor, Movement movement) {
        new DialogTransactionPayment(activity, toCash, coinAcceptor) {

            // This is the subclass's own copy of the last inserted sum, because the base class
            // field is private; it is read when the operator confirms an incomplete transaction.
            private float inserted = 0;

            @Override
            public void payment(String comment, float sum, float sumRefund) {
                // For a payment of 10 with 20 put in, the amount becomes 20; for a payout of 5
                // with 5 given out, it becomes -5.
                movement.setAmount(toCash >= 0 ? sum : -sumRefund);
                movement.setComment(comment);
                coinAcceptorInterface.onSuccess(movement, true, comment);
            }

            @Override
            public void cancel(String comment) {
                // the machine gave the client's money back: nothing is recorded
                coinAcceptorInterface.getCoinsInserted(0, comment);
            }

            @Override
            public void listStackerInformations(List<Stacker> listStacker) {
                // Opens over the transaction dialog, which stays open.
                new DialogStatusCoinAcceptor(activity, listStacker).show();
            }

            @Override
            public void incompleteTransaction(float valueOfCoinsPaid, float valueOfBillPaid, float totalToReturnToClient) {
                // the operator gives the rest by hand; the payment is recorded once they confirm
                String message = Html.fromHtml(activity.getString(R.string.coin_acceptor_incomplete_transaction,
                        Tools.roundDecimals(activity, totalToReturnToClient), MerchantAccount.Companion.getInstance().currency.getCode())).toString();
                // Nothing is recorded until the operator confirms; the machine's coins plus notes
                // are then passed as the amount given out.
                new MyAlertDialog(R.string.coin_acceptor, message, activity, () -> {
                    payment("", inserted, valueOfCoinsPaid + valueOfBillPaid);
                    return null;
                }).show();
            }

            @Override
            public void coinsInserted(float sumCoinAmount, String stringCoinAmount) {
                // The sum is stored before it is forwarded, so the confirmation of an incomplete
                // transaction records the final amount.
                inserted = sumCoinAmount;
                coinAcceptorInterface.getCoinsInserted(sumCoinAmount, stringCoinAmount);
            }

            @Override
            public void error(Bundle result) {
                // The base dialog stays open on error, so it is closed here before any alert
                // appears.
                dismiss();
                String message;
                switch (result.getInt("TypeError")) {
                    // Shows the fault dialog with its reset button instead of the generic alert.
                    case 99:
                        new DialogErrorGif(activity, coinAcceptor, result.getString("errorCode"), result.getString("urlOfGif")).show();
                        coinAcceptorInterface.onError();
                        return;
                    case 3:
                        message = activity.getString(R.string.coin_acceptor_occupy_by_other);
                        break;
                    case 10:
                        // The absolute value shows a payout as a positive figure, unformatted.
                        message = activity.getString(R.string.coin_acceptor_no_enough_change, String.valueOf(Math.abs(amountToPay)));
                        break;
                    case 11:
                        message = activity.getString(R.string.coin_acceptor_exclusive_error_transaction);
                        break;
                    default:
                        // Falls back to the message carried in the bundle, which is the
                        // unreachable text when the machine could not be reached.
                        message = result.getString("TypeErrorMessage", "");
                }
                new MyAlertDialog(R.string.coin_acceptor, Html.fromHtml(message).toString(), activity, null).show();
                coinAcceptorInterface.onError();
            }
        }.show();
    }
}
