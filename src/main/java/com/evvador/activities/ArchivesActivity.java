package com.evvador.activities;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.database.ArchiveHelper;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._ArchiveSync;
import com.evvador.http._TotalPeriodSync;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

/**
 * NF525 closings of this device: the signed totals of the days, months and years (first tab) and
 * the fiscal archives of the closed periods (second tab), newest first, each with whether the
 * server has it. The synchronize menu sends what is still pending.
 */
public class ArchivesActivity extends MyAppCompatActivity implements TabLayout.OnTabSelectedListener {

    public static final String TAG = "ArchivesActivity";

    private static final int TAB_TOTALS = 0;
    private static final int TAB_ARCHIVES = 1;

    private TabLayout tabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private ArchiveAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archives);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.office_archives);
        }

        tabLayout = findViewById(R.id.tabs);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.office_archives_totals));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.office_archives_fiscal));
        tabLayout.addOnTabSelectedListener(this);

        RecyclerView recyclerView = findViewById(R.id.archivesRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        adapter = new ArchiveAdapter();
        recyclerView.setAdapter(adapter);

        emptyView = findViewById(R.id.emptyViewTextView);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorOnPrimaryContainer);
        swipeRefreshLayout.setOnRefreshListener(this::load);

        load();
    }

    private void load() {
        final int tab = tabLayout.getSelectedTabPosition();
        swipeRefreshLayout.setRefreshing(true);
        Observable.Companion.fromCallable(
                () -> tab == TAB_ARCHIVES ? getArchives() : getTotals(),
                rows -> {
                    onLoaded(tab, rows);
                    return null;
                },
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    onLoaded(tab, new ArrayList<>());
                    return null;
                });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onLoaded(int tab, ArrayList<Row> rows) {
        if (isFinishing() || tab != tabLayout.getSelectedTabPosition())
            return;
        swipeRefreshLayout.setRefreshing(false);
        adapter.rows.clear();
        adapter.rows.addAll(rows);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Every total, sent or not, newest first.
     */
    private ArrayList<Row> getTotals() {
        ArrayList<TotalPeriod> totals = new ArrayList<>();
        ArrayList<Boolean> sent = new ArrayList<>();
        for (TotalPeriod total : MyApplication.getInstance().getDatabase().totalPeriodHelper.get(true, null, null)) {
            totals.add(total);
            sent.add(true);
        }
        for (TotalPeriod total : MyApplication.getInstance().getDatabase().totalPeriodHelper.get(false, null, null)) {
            totals.add(total);
            sent.add(false);
        }

        String symbol = MerchantAccount.Companion.getInstance().getCurrency().getSymbol();
        ArrayList<Row> rows = new ArrayList<>();
        for (int i = 0; i < totals.size(); i++) {
            TotalPeriod total = totals.get(i);
            Row row = new Row();
            row.sortKey = total.getDate();
            row.title = getString(getPeriodType(total.getCodeEvent())) + " " + total.getPeriod().substring(TotalPeriod.DAY.length());
            row.subtitle = getString(R.string.office_archives_count, total.getCount())
                    + " - " + Tools.datePatternToPattern(total.getDate(), Tools.DEFAULT_DATE_PATTERN, Tools.STRING_SHORT_DATE_HOUR_PATTERN)
                    + (total.getSignature() != null ? "\n" + total.getSignature() : "");
            row.amount = Tools.roundDecimals(this, total.getTotalTTC()) + symbol
                    + "\n" + getString(R.string.office_archives_ht, Tools.roundDecimals(this, total.getTotalHT()) + symbol);
            row.sent = sent.get(i);
            rows.add(row);
        }
        rows.sort((a, b) -> b.sortKey.compareTo(a.sortKey));
        return rows;
    }

    private static int getPeriodType(int codeEvent) {
        if (codeEvent == TotalPeriod.TYPE_MONTHLY)
            return R.string.office_archives_month;
        if (codeEvent == TotalPeriod.TYPE_YEARLY)
            return R.string.office_archives_year;
        return R.string.office_archives_day;
    }

    /**
     * The fiscal archives, newest first. Their period reads 'D-', 'M-' or 'Y-' and the date.
     */
    private ArrayList<Row> getArchives() {
        ArrayList<Row> rows = new ArrayList<>();
        Cursor cursor = MyApplication.getInstance().getDatabase().myDataBase.query(ArchiveHelper.TABLE,
                new String[]{"PERIOD", "DATE", "SIGNATURE", "SYNCHRONIZED"}, null, null, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                String period = cursor.isNull(0) ? "" : cursor.getString(0);
                Row row = new Row();
                if (period.startsWith(TotalPeriod.MONTH))
                    row.title = getString(R.string.office_archives_month) + " " + period.substring(TotalPeriod.MONTH.length());
                else if (period.startsWith(TotalPeriod.YEAR))
                    row.title = getString(R.string.office_archives_year) + " " + period.substring(TotalPeriod.YEAR.length());
                else if (period.startsWith(TotalPeriod.DAY))
                    row.title = getString(R.string.office_archives_day) + " " + period.substring(TotalPeriod.DAY.length());
                else
                    row.title = period;
                String date = cursor.isNull(1) ? "" : cursor.getString(1);
                row.subtitle = Tools.datePatternToPattern(date, Tools.DEFAULT_DATE_PATTERN, Tools.STRING_SHORT_DATE_HOUR_PATTERN)
                        + (cursor.isNull(2) ? "" : "\n" + cursor.getString(2));
                row.amount = "";
                row.sent = !cursor.isNull(3) && cursor.getInt(3) == 1;
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * Sends the pending totals, then the pending archives, and reloads.
     */
    private void synchronize() {
        getProgressDialog().setTitle(getString(R.string.is_handling));
        getProgressDialog().show();
        Observable.Companion.fromCallable(
                () -> {
                    MyHttpConnection connection = new MyHttpConnection(this);
                    return _TotalPeriodSync.send(this, connection, null) && _ArchiveSync.send(this, connection);
                },
                success -> {
                    if (getProgressDialog().isShowing())
                        getProgressDialog().dismiss();
                    Toast.makeText(getApplicationContext(), success ? R.string.operation_success : R.string.error_synchronize, Toast.LENGTH_SHORT).show();
                    load();
                    return null;
                },
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    if (getProgressDialog().isShowing())
                        getProgressDialog().dismiss();
                    Toast.makeText(getApplicationContext(), R.string.error_synchronize, Toast.LENGTH_SHORT).show();
                    return null;
                });
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        load();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.menu_sync);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_synchronize) {
            synchronize();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class Row {
        String sortKey = "";
        String title;
        String subtitle;
        String amount;
        boolean sent;
    }

    private class ArchiveAdapter extends RecyclerView.Adapter<ArchiveAdapter.ViewHolder> {

        private final ArrayList<Row> rows = new ArrayList<>();

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;
            final TextView amount;
            final TextView state;

            ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.archive_title);
                subtitle = v.findViewById(R.id.archive_subtitle);
                amount = v.findViewById(R.id.archive_amount);
                state = v.findViewById(R.id.archive_state);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_archive, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Row row = rows.get(position);
            holder.title.setText(row.title);
            holder.subtitle.setText(row.subtitle);
            holder.amount.setText(row.amount);
            holder.amount.setVisibility(row.amount.isEmpty() ? View.GONE : View.VISIBLE);
            holder.state.setText(row.sent ? R.string.office_archives_sent : R.string.office_archives_pending);
            holder.state.setTextColor(getResources().getColor(row.sent ? R.color.dark_green : R.color.dark_orange));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
