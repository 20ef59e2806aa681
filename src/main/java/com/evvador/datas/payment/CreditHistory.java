package com.evvador.datas.payment;

/**
 * A client account movement: the balance before it and the amount it added (negative when the
 * account paid). The new balance is derived from both.
 */
public class CreditHistory {
    private final long id;
    private final float oldCredit;
    private final float amount;

    public CreditHistory(long id, float oldCredit, float amount) {
        this.id = id;
        this.oldCredit = oldCredit;
        this.amount = amount;
    }

    public float getOldCredit() {
        return oldCredit;
    }

    public float getNewCredit() {
        return oldCredit + amount;
    }
}
