package com.evvador.printing.model;

import com.evvador.datas.NoteTicket;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * A justificatif: a receipt for part of a ticket (people, amount and a label such as
 * "prestations"). Its number within the ticket is given when it is stored; the ticket itself is
 * not serialized and is set again after a justificatif is read back.
 */
public class Justificatif {

    public static final String TAG = "Justificatif";

    private transient NoteTicket ticket;

    @Expose
    private int number;
    @Expose
    private final int people;
    @Expose
    private final float amount;
    @Expose
    private final String libelle;

    public Justificatif(NoteTicket ticket, int people, float amount, String libelle) {
        this.ticket = ticket;
        this.people = people;
        this.amount = amount;
        this.libelle = libelle;
    }

    public NoteTicket getTicket() {
        return ticket;
    }

    public void setTicket(NoteTicket ticket) {
        this.ticket = ticket;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getPeople() {
        return people;
    }

    public float getAmount() {
        return amount;
    }

    public String getLibelle() {
        return libelle;
    }

    /**
     * The ticket's taxes in the share this justificatif's amount takes of the ticket total. For
     * example 30 of a 90 ticket gives a third of each tax line.
     */
    public List<NoteTaxe> getTaxes() {
        ArrayList<NoteTaxe> taxes = new ArrayList<>();
        float total = ticket.getTotalTTC();
        float ratio = total != 0 ? amount / total : 0;
        for (NoteTaxe noteTaxe : ticket.getTaxes()) {
            try {
                NoteTaxe share = noteTaxe.clone();
                share.setTotalHT(Tools.round(noteTaxe.getTotalHT() * ratio, 2));
                share.setTotalTVA(Tools.round(noteTaxe.getTotalTVA() * ratio, 2));
                share.setTotalTTC(Tools.round(noteTaxe.getTotalTTC() * ratio, 2));
                share.setTotalDiscount(Tools.round(noteTaxe.getTotalDiscount() * ratio, 2));
                taxes.add(share);
            } catch (CloneNotSupportedException e) {
                Debug.e(TAG, "CloneNotSupportedException", e);
            }
        }
        return taxes;
    }
}
