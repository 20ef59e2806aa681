package com.evvador.activities_procedure;

import android.content.Intent;

import com.evvador.R;
import com.evvador.activities.MovementActivity;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.HashMap;
import com.evvador.manager.RequestCodeManager;

/**
 * Actions of the history screen that go beyond the list: the reversal of a closed ticket.
 */
public class HistoryProcedure {

    public static final String TAG = "HistoryProcedure";

    private final MyAppCompatActivity activity;

    public HistoryProcedure(MyAppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Asks before reversing the ticket. The reversal is a new payable note holding every line of
     * the ticket with its quantity negated, in the current service; it then opens on the payment
     * screen (REVERSE = the reversed ticket), whose result 9871 refreshes the history.
     */
    public void _askForReverse(final long idTicket) {
        Debug.d(TAG, "_askForReverse() is called / idTicket = " + idTicket);

        final NoteTicket ticket = MyApplication.getInstance().getDatabase().noteHelper.get(idTicket);
        if (ticket == null) {
            AlertView.showError(R.string.error_retry, activity);
            return;
        }

        // A reversal ticket or a ticket already reversed cannot be reversed again.
        if (ticket.isReverse() || ticket.getReversalInvoiceId() > 0) {
            AlertView.showError(R.string.impossible_operation, activity);
            return;
        }

        // The reversal note belongs to the current service.
        if (!ServiceManager.getInstance().hasServiceOpened()) {
            AlertView.showError(R.string.error_open_service, activity);
            return;
        }

        new ConfirmDialog(R.string.reversal, R.string.back, ticket.getIdentification(),
                activity.getString(R.string.office_confirm_reverse), activity) {
            @Override
            public void onValid() {
                reverse(ticket);
            }

            @Override
            public void onCancel() {
            }
        }.show();
    }

    private void reverse(NoteTicket ticket) {
        NoteTicket reversal = NoteTicket.newInstance(activity, ServiceManager.getInstance().getCurrent(), ticket.getSaleMethod(), false);
        for (OrderDetail detail : ticket.getDetails()) {
            detail.reverse();
            reversal.addDetail(detail);
        }
        reversal.setClient(activity, ticket.getClient(), false);
        reversal.setLevel(NoteTicket.PAYABLE);
        reversal.setIdNote(MyApplication.getInstance().getDatabase().sharedNoteHelper.insert(activity, reversal));

        HashMap<String, String> data = new HashMap<>();
        data.put("data_1", ticket.getIdentification());
        MyApplication.getInstance().getTracing().addNF525Operation(activity, NF525_Events.AUDIT_REVERSE_TICKET,
                TracingDatabaseManager.getJsonLine(activity, NF525_Events.AUDIT_REVERSE_TICKET, data).toString());

        Intent intent = new Intent(activity, MovementActivity.class);
        intent.putExtra("NOTE", reversal.getIdNote());
        intent.putExtra("REVERSE", ticket.getIdTicket());
        intent.putExtra("EDIT_MODE", 1);
        activity.startActivityForResult(intent, RequestCodeManager.EDIT_PAYMENT_TICKET);
    }
}
