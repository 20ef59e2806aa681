package com.evvador.utility;

import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.Payer;
import com.evvador.tools.Tools;

import java.util.ArrayList;

/**
 * The payments of a note, newest first, with the totals and checks the note needs.
 */
public class PaymentArrayList extends ArrayList<Movement> {

    /**
     * Adds the movement at the given position, tagged with the note's document number.
     */
    public void add(String document, int index, Movement movement) {
        movement.setDocument(document);
        add(index, movement);
    }

    /**
     * Adds the movement unless one with the same uuid is already in the list.
     */
    public boolean addIfNotExists(Movement movement) {
        if (issetUUID(movement.getUuid()))
            return false;
        return add(movement);
    }

    public boolean issetUUID(String uuid) {
        if (uuid == null)
            return false;
        for (Movement movement : this) {
            if (uuid.equals(movement.getUuid()))
                return true;
        }
        return false;
    }

    /**
     * Sum of the movements, tips excluded, rounded to 2 decimals.
     */
    public float getTotal() {
        float total = 0;
        for (Movement movement : this) {
            total += movement.getSum();
        }
        return Tools.round(total, 2);
    }

    /**
     * The movements of one payer, in list order.
     */
    public PaymentArrayList getByPayerIndex(int numberPayer) {
        PaymentArrayList list = new PaymentArrayList();
        for (Movement movement : this) {
            if (movement.getnPayer() == numberPayer)
                list.add(movement);
        }
        return list;
    }

    /**
     * What the payer still has to pay (negative when they paid more than their share). The
     * payer is marked as paid once nothing is left.
     */
    public float getRestTotalToPay(Payer payer) {
        float rest = Tools.round(payer.getTotalToPay() - getByPayerIndex(payer.getNumberPayer()).getTotal(), 2);
        payer.setPayed(rest <= 0);
        return rest;
    }

    public boolean hasClientAccountPayment() {
        return hasPaymentMean(MovementConstant.CLIENT_ACCOUNT);
    }

    public boolean hasClientCreditPayment() {
        return hasPaymentMean(MovementConstant.CREDIT);
    }

    public boolean hasOnlinePayment() {
        return hasPaymentMean(MovementConstant.ONLINE)
                || hasPaymentMean(MovementConstant.WEBSHOP_ONLINE)
                || hasPaymentMean(MovementConstant.WEBSHOP_ONLINE_CAPTURED);
    }

    /**
     * Whether an asset was issued (an asset movement with a negative value), for one payer or,
     * with a negative payer number, for the whole note.
     */
    public boolean hasAsset(int numberPayer) {
        for (Movement movement : this) {
            if (movement.getPaymentMean().getId() == MovementConstant.ASSET && movement.getSum() < 0
                    && (numberPayer < 0 || movement.getnPayer() == numberPayer))
                return true;
        }
        return false;
    }

    private boolean hasPaymentMean(long idPaymentMean) {
        for (Movement movement : this) {
            if (movement.getPaymentMean().getId() == idPaymentMean)
                return true;
        }
        return false;
    }
}
