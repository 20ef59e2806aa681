package com.evvador.printing.model;

import com.evvador.datas.NoteDetailPrepare;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * What one kitchen printer receives for a note: the lines to prepare, the lines cancelled, or a
 * message.
 */
public class Prepare {

    private final NoteTicket ticket;
    private final String printerName;
    private final List<NoteDetailPrepare> preparations;
    private final List<NoteDetailPrepare> cancellations;
    private final boolean reclamLight;
    private final String message;

    /**
     * Rubrics whose attributes the printer shows. Printers carry no rubric setting, so a kitchen
     * printer takes every rubric of the note.
     */
    public final ArrayList<Long> rubrics = new ArrayList<>();

    /**
     * @param reclamLight a reminder of a level already announced: the lines of a level are only
     *                    printed again if one of them was never sent
     */
    public Prepare(NoteTicket ticket, String printerName, List<NoteDetailPrepare> preparations,
                   List<NoteDetailPrepare> cancellations, boolean reclamLight) {
        this.ticket = ticket;
        this.printerName = printerName;
        this.preparations = preparations;
        this.cancellations = cancellations;
        this.reclamLight = reclamLight;
        this.message = "";
        addRubrics(ticket.getDetails());
    }

    /**
     * A kitchen message about the note.
     */
    public Prepare(NoteTicket ticket, String printerName, String message) {
        this.ticket = ticket;
        this.printerName = printerName;
        this.preparations = new ArrayList<>();
        this.cancellations = new ArrayList<>();
        this.reclamLight = false;
        this.message = message;
        addRubrics(ticket.getDetails());
    }

    private void addRubrics(List<OrderDetail> details) {
        for (OrderDetail detail : details) {
            if (!rubrics.contains(detail.getOrderable().getRubric())) {
                rubrics.add(detail.getOrderable().getRubric());
            }
            addRubrics(detail.getAttributes());
        }
    }

    public NoteTicket getTicket() {
        return ticket;
    }

    public String getPrinterName() {
        return printerName;
    }

    public List<NoteDetailPrepare> getPreparations() {
        return preparations;
    }

    public List<NoteDetailPrepare> getCancellations() {
        return cancellations;
    }

    public String getMessage() {
        return message;
    }

    public boolean isReclamLight() {
        return reclamLight;
    }

    /**
     * True when at least one line is to be prepared (not only shown for information).
     */
    public boolean hasPreparationsToReclam() {
        for (NoteDetailPrepare preparation : preparations) {
            if (preparation.getPrintType() == NoteDetailPrepare.TYPE_RECLAM) {
                return true;
            }
        }
        return false;
    }
}
