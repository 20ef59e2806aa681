/*
 * Shows the cash movements of the current service that belong to no ticket, and records new ones.
 * onCreate stops early when the licence lacks cash-flow management or no service is open, so the
 * service, views and adapter stay unset in those cases. load hands getMovements to Observable, and
 * onLoaded fills the adapter and the cash-fund line. A new movement goes through askAmount, then
 * askComment, then record. record inserts it under note id -99, the same marker getMovements
 * filters on, traces it, opens the drawer and reloads the list.
 */
package com.evvador.activities;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.database.CashFlowHelper;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.Service;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.PromptDialog;
import com.evvador.manager.ServiceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cash of the service in progress: the cash fund (when followed) and the cash put in or
 * taken out of the till by hand, outside any ticket. A new movement is recorded as cash in
 * nf_payments, traced and the drawer opened.
 */
public class CashFlowActivity extends MyAppCompatActivity {

    public static final String TAG = "CashFlowActivity";

    /**
     * The service that was open when the screen started; its date filters the movements and is
     * stamped on every new one.
     */
    private Service service;
    private TextView cashFundView;
    private TextView emptyView;
    private MovementAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_flow);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.cashflow);
        }

        // Checked before anything else: without the licence the dialog closes the screen when
        // dismissed, and nothing below runs.
        if (!LicenceManager.hasCashFlowManagement(this)) {
            LicenceRestrictedDialog dialog = new LicenceRestrictedDialog(this, R.string.office_restricted_cashflow);
            dialog.setOnDismissListener(d -> finish());
            dialog.show();
            return;
        }

        service = ServiceManager.getInstance().getCurrent();
        // Both a current service and an opened one are required, because record stamps each
        // movement with the service date.
        if (service == null || !ServiceManager.getInstance().hasServiceOpened()) {
            AlertView.showAlert(getString(R.string.error), getString(R.string.error_open_service), this, () -> {
                finish();
                return null;
            });
            return;
        }
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(Tools.datePatternToPattern(service.getDate(), Tools.DATE_PATTERN, Tools.STRING_SHORT_DATE_PATTERN));

        cashFundView = findViewById(R.id.textViewCashFund);
        emptyView = findViewById(R.id.emptyViewTextView);

        RecyclerView recyclerView = findViewById(R.id.movementsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        adapter = new MovementAdapter();
        recyclerView.setAdapter(adapter);

        // Both buttons use the same flow; the flag only decides the sign of the amount in
        // askAmount.
        findViewById(R.id.buttonCashIn).setOnClickListener(v -> askAmount(true));
        findViewById(R.id.buttonCashOut).setOnClickListener(v -> askAmount(false));

        load();
    }

    private void load() {
        // Read into a local before the callable captures it.
        final String serviceDate = service.getDate();
        // getMovements does the reading and onLoaded takes its result; a failure is only logged,
        // which leaves the list as it was.
        Observable.Companion.fromCallable(
                () -> getMovements(serviceDate),
                movements -> {
                    onLoaded(movements);
                    return null;
                },
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    return null;
                });
    }

    /**
     * The movements outside tickets (ID_NOTE -99) of the service date, latest first.
     */
    private ArrayList<Row> getMovements(String serviceDate) {
        ArrayList<Row> rows = new ArrayList<>();
        // Note id -99 marks movements outside tickets, as written by record; _id DESC puts the
        // last inserted first.
        Cursor cursor = MyApplication.getInstance().getDatabase().myDataBase.query(CashFlowHelper.TABLE,
                new String[]{"NAME", "AMOUNT", "QUANTITY", "COMMENT", "DATE"},
                "ID_NOTE = ? AND SERVICE_DATE = ?", new String[]{"-99", serviceDate}, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                Row row = new Row();
                row.name = cursor.getString(0);
                // The shown amount is the unit amount times the quantity, e.g. 12.5 with quantity
                // 2 gives 25.
                row.amount = cursor.getFloat(1) * cursor.getInt(2);
                // A null comment becomes empty, so the adapter can test isEmpty without a null
                // check.
                row.comment = cursor.isNull(3) ? "" : cursor.getString(3);
                row.date = cursor.getString(4);
                rows.add(row);
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return rows;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onLoaded(ArrayList<Row> rows) {
        // The result may arrive after the screen was left; nothing is touched then.
        if (isFinishing())
            return;
        // The adapter's list is refilled in place, and the empty message shows only when no row
        // came back.
        adapter.rows.clear();
        adapter.rows.addAll(rows);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);

        // The fund is read again on each load; when fund tracking is off, a fixed text replaces
        // the amount.
        if (CashFundHelper.isEnable(this)) {
            double fund = MyApplication.getInstance().getDatabase().cashFundHelper.get();
            cashFundView.setText(getString(R.string.office_cash_fund, Tools.roundDecimals(this, (float) fund) + MerchantAccount.Companion.getInstance().getCurrency().getSymbol()));
        } else {
            cashFundView.setText(R.string.office_cash_fund_disabled);
        }
    }

    /**
     * The amount, then the reason of the movement.
     */
    private void askAmount(boolean in) {
        new PromptDialog(this, in ? R.string.office_cash_in : R.string.office_cash_out, "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                float amount;
                try {
                    // A comma is accepted as the decimal mark, e.g. "12,5" parses as 12.5, and the
                    // value then goes through Tools.round with 2.
                    amount = Tools.round(Float.parseFloat(input.trim().replace(',', '.')), 2);
                } catch (NumberFormatException e) {
                    // Text that does not parse returns false to the dialog, and no movement is
                    // started.
                    return false;
                }
                // Zero or negative amounts are refused, because the sign comes only from the
                // button: a cash out of 20 goes on as -20.
                if (amount <= 0)
                    return false;
                askComment(in ? amount : -amount);
                return true;
            }
        }.show();
    }

    private void askComment(float amount) {
        new PromptDialog(this, R.string.office_cash_reason, "", InputType.TYPE_CLASS_TEXT, 0) {
            @Override
            public boolean onOkClicked(String input, boolean checked) {
                // Any text is accepted, empty included; it becomes the movement's comment and its
                // title in the list.
                record(amount, input.trim());
                return true;
            }
        }.show();
    }

    private void record(float amount, String comment) {
        // The payment mean is cash whichever button was used; the signed amount carries the
        // direction.
        Movement movement = new Movement(1, 1, MovementConstant.getStaticPaymentMean(this, MovementConstant.CASH), amount,
                Tools.now(), service.getDate(), comment, MyApplication.getInstance().getUserLogManager().getLoggedOperatorID(), null);
        // Not synchronised: the next synchronisation sends it to the back office.
        if (MyApplication.getInstance().getDatabase().paymentHelper.insert(this, -99, movement, false) < 0) {
            AlertView.showError(R.string.error_retry, this);
            return;
        }

        // The trace holds the amount with the currency symbol as data_1 and the reason as data_2.
        HashMap<String, String> data = new HashMap<>();
        data.put("data_1", Tools.roundDecimals(this, amount) + MerchantAccount.Companion.getInstance().getCurrency().getSymbol());
        data.put("data_2", comment);
        MyApplication.getInstance().getTracing().addCustomOperation(this, CustomEvents.CASH_OVERFLOW_MOVEMENT,
                TracingDatabaseManager.getJsonLine(this, CustomEvents.CASH_OVERFLOW_MOVEMENT, data).toString());

        // The drawer opens only after the movement was stored and traced; load then shows it at
        // the top of the list.
        MyApplication.getInstance().getPrintService().cashDrawerManual();
        load();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes through the same path as the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One displayed movement; amount already includes the quantity, and comment is never null.
     */
    private static class Row {
        String name;
        float amount;
        String comment;
        String date;
    }

    private class MovementAdapter extends RecyclerView.Adapter<MovementAdapter.ViewHolder> {

        /**
         * Filled only by onLoaded, which clears it first.
         */
        private final ArrayList<Row> rows = new ArrayList<>();

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;
            final TextView amount;

            ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.movement_title);
                subtitle = v.findViewById(R.id.movement_subtitle);
                amount = v.findViewById(R.id.movement_amount);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_cash_movement, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Row row = rows.get(position);
            // The reason is the title when one was typed; otherwise the movement's name is.
            holder.title.setText(row.comment.isEmpty() ? row.name : row.comment);
            // The subtitle is the time of the movement followed by its name.
            holder.subtitle.setText(Tools.datePatternToPattern(row.date, Tools.DEFAULT_DATE_PATTERN, Tools.HOUR_PATTERN_SHORT) + " - " + row.name);
            holder.amount.setText(Tools.roundDecimals(CashFlowActivity.this, row.amount) + MerchantAccount.Companion.getInstance().getCurrency().getSymbol());
            // Negative amounts, the cash taken out, are red; all others are green, zero included.
            holder.amount.setTextColor(getResources().getColor(row.amount < 0 ? R.color.dark_red : R.color.dark_green));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
