/*
 * One line of a client's loyalty history, with every value kept as the string it was given.
 * getDescription builds a display text from identification, quantity and detail name.
 */
package com.evvador.datas.clients;

public class HistoryFidelity {

    private String id;
    private String date;
    private String identification;
    private String quantity;
    private String detailName;
    private String cashflow_old;
    private String cashflow_now;
    private String amount;
    private String description;

    public String getIdTicket() { return id; }

    public String getIdentification() {
        return identification;
    }

    public String getDescription() {

        // Rebuilt on every call, overwriting the field; empty quantity gives "identification /
        // detail", otherwise e.g. "identification / 2 X detail". A null quantity throws
        // NullPointerException.
        description = identification;
        if (quantity.isEmpty())
            description += " / " + detailName;
        else
            description += " / " + quantity + " X " + detailName;

        return description;
    }

    public String getCashflow_old() {
        return cashflow_old;
    }

    public String  getCashflow_now() {
        return cashflow_now;
    }


    public String getAmount() {
        return amount;
    }


    public String getDate() {
        return date;
    }

    public HistoryFidelity(String date, String id, String identification, String qty, String detailName, String cashflow_old, String cashflow_now, String amount) {
        this.date = date;
        this.id = id;
        this.identification = identification;
        this.quantity = qty;
        this.detailName = detailName;
        this.cashflow_old = cashflow_old;
        this.cashflow_now = cashflow_now;
        this.amount = amount;
    }
}
