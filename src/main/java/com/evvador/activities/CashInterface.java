package com.evvador.activities;

import com.evvador.datas.NoteTicket;
import com.evvador.datas.payment.Movement;

import java.util.ArrayList;

/**
 * The payment screen as PaymentAdapter sees it.
 */
public interface CashInterface {
    NoteTicket getTicket();

    /**
     * Redraws the payments and the amounts after the list changed.
     */
    void update();

    /**
     * Adds the movements a terminal gave back, e.g. the refund of a deleted card payment.
     */
    void updatePayment(ArrayList<Movement> movements);

    void removePayer(int numberPayer);
}
