/*
 * Shows a sale on the customer display: the note's lines and total, plus a cash line reported by a
 * coin acceptor. The parent's updatePresentation builds the presentation and then calls
 * onCreatePresentation, which draws whatever note and cash text are already stored. Until then,
 * refresh and refreshCashRecycler only store their values.
 */
package com.evvador.presentations;

import android.app.Activity;
import android.app.Presentation;
import android.view.View;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.tools.Tools;

/**
 * The customer display of a sale: the lines and the total of the note, and what a cash device
 * has taken so far.
 */
public class OrderPresentationManager extends SplashPresentationManager {

    /**
     * The last note passed to refresh, kept so that a presentation created later still shows it.
     */
    private NoteTicket note;
    /**
     * Empty means no cash line; showCash then hides that view.
     */
    private String cashText = "";

    public OrderPresentationManager(Activity activity) {
        super(activity);
    }

    @Override
    protected int getLayout() {
        return R.layout.presentation_order;
    }

    @Override
    protected void onCreatePresentation(Presentation presentation) {
        showNote();
        showCash();
    }

    public void refresh(NoteTicket note) {
        this.note = note;
        showNote();
    }

    /**
     * The amount a coin acceptor reports, with its status when it gives one.
     */
    public void refreshCashRecycler(String label, float amount, String status) {
        // For example, a label "Cash" gives "Cash : " followed by the rounded amount and the
        // currency symbol, with the status on a second line when it is not empty.
        cashText = label + " : " + Tools.roundDecimals(activity, amount) + MerchantAccount.Companion.getInstance().getCurrency().getSymbol();
        if (status != null && !status.isEmpty())
            cashText += "\n" + status;
        showCash();
    }

    private void showNote() {
        // Before the first refresh there is no note, so the lines and total are left as the layout
        // has them.
        if (presentation == null || note == null)
            return;
        String symbol = MerchantAccount.Companion.getInstance().getCurrency().getSymbol();
        StringBuilder lines = new StringBuilder();
        for (OrderDetail detail : note.getDetails()) {
            // Adds a newline only between lines, so there is no trailing break.
            if (lines.length() > 0)
                lines.append('\n');
            lines.append(detail.getQuantity()).append("  ").append(detail.getName(note)).append("  ")
                    .append(Tools.roundDecimals(activity, detail.getDynamicTotalTTC(true))).append(symbol);
        }
        ((TextView) presentation.findViewById(R.id.presentationLines)).setText(lines.toString());
        ((TextView) presentation.findViewById(R.id.presentationTotal)).setText(activity.getString(R.string.screens_total, Tools.roundDecimals(activity, note.getDynamicTotalTTC()) + symbol));
    }

    private void showCash() {
        if (presentation == null)
            return;
        TextView cash = presentation.findViewById(R.id.presentationCash);
        cash.setText(cashText);
        cash.setVisibility(cashText.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
