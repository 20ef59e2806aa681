package com.solvovex.payment;

import com.evvador.datas.payment.Movement;

/**
 * Outcome of a payment through the cash machine (PaymentCoinAcceptorManager).
 */
public interface CoinAcceptorInterface {

    /**
     * @param movement  the payment, its amount set to what the client put in (or, for a payout,
     *                  minus what the machine gave)
     * @param moveFromCa true when money went through the machine
     * @param logFromCa the machine's reference of the transaction
     */
    void onSuccess(Movement movement, boolean moveFromCa, String logFromCa);

    /**
     * The machine could not take the payment; nothing was recorded.
     */
    void onError();

    /**
     * Amount put in so far, as a number and as the text shown to the client.
     */
    void getCoinsInserted(float sumAccepted, String deviceStatus);
}
