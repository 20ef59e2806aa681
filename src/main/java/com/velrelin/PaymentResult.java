package com.velrelin;

import com.evvador.datas.payment.Movement;

import java.util.ArrayList;

/**
 * The movements a terminal recorded, reported through RunnableArg. Code 0 means the movements can
 * be added to the note; the comment carries the terminal's reason when there is one.
 */
public class PaymentResult {

    private final ArrayList<Movement> movements;
    private int code = 0;
    private String comment = "";

    public PaymentResult(ArrayList<Movement> movements) {
        this.movements = movements;
    }

    /**
     * The list itself, so callers add to it.
     */
    public ArrayList<Movement> getMovements() {
        return movements;
    }

    public int getCode() {
        return code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
