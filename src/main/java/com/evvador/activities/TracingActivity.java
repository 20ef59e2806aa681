/*
 * Shows the tracing events, narrowed to the event codes checked in a filter dialog, and exports
 * the tracing database file. Each load reads the checked codes, asks the tracing store for the
 * matching lines, and hands them to onLoaded. onLoaded refills the adapter's list, toggles the
 * empty text and writes the count in the subtitle. Pull to refresh and the dialog's validation
 * both call the same load, so each reload uses the current filter. The export first records an
 * NF525 audit-export event in the tracing store, then starts a task that copies the database file.
 */
package com.evvador.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evvador.R;
import com.evvador.asynctask.CopyDatabaseTask;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.TracingFilterDialog;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The trace log: the NF525 events and the app's own events, most recent first, narrowed to the
 * event types checked in TracingFilterDialog (all of them at first). The log file can be
 * exported.
 */
public class TracingActivity extends MyAppCompatActivity {

    public static final String TAG = "TracingActivity";

    /**
     * Its list is emptied and refilled by onLoaded on every load; the adapter never fetches data
     * itself.
     */
    private TracingAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView emptyView;
    private TracingFilterDialog filterDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracing);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.trace_log);
        }

        RecyclerView recyclerView = findViewById(R.id.tracingRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, layoutManager.getOrientation()));
        adapter = new TracingAdapter();
        recyclerView.setAdapter(adapter);

        emptyView = findViewById(R.id.emptyViewTextView);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorOnPrimaryContainer);
        // A swipe reloads with whatever codes the filter dialog holds at that moment.
        swipeRefreshLayout.setOnRefreshListener(this::load);

        // Kept for the whole screen, so the choice stays when it opens again.
        filterDialog = new TracingFilterDialog(this) {
            @Override
            public void onValid() {
                TracingActivity.this.load();
            }
        };

        // The first load uses the dialog's initial selection.
        load();
    }

    private void load() {
        // The codes are read at each call, so a change validated in the dialog takes effect on
        // this reload.
        final List<Integer> codes = filterDialog.isCheck();
        // The spinner stays on until onLoaded runs, which happens on success and on failure alike.
        swipeRefreshLayout.setRefreshing(true);
        // The query runs in the callable. On success its list goes to onLoaded. A throwable is
        // logged and an empty list is passed instead, so the spinner still stops and the empty
        // text shows.
        Observable.Companion.fromCallable(
                () -> MyApplication.getInstance().getTracing().getOperations(codes),
                operations -> {
                    onLoaded(operations);
                    return null;
                },
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    onLoaded(new ArrayList<>());
                    return null;
                });
    }

    @SuppressLint("NotifyDataSetChanged")
    private void onLoaded(ArrayList<JSONObject> operations) {
        // A result that arrives after the screen has started finishing is dropped without touching
        // the views.
        if (isFinishing())
            return;
        swipeRefreshLayout.setRefreshing(false);
        // The list is cleared and refilled in place because the adapter's field is final and is
        // the list it counts and binds from.
        adapter.operations.clear();
        adapter.operations.addAll(operations);
        adapter.notifyDataSetChanged();
        // The empty text shows only when the filtered load returned no line.
        emptyView.setVisibility(operations.isEmpty() ? View.VISIBLE : View.GONE);
        if (getSupportActionBar() != null)
            getSupportActionBar().setSubtitle(getString(R.string.office_tracing_count, operations.size()));
    }

    /**
     * Copies the trace log file for the support and records the export.
     */
    private void export() {
        // Under a data_ key, so the copy name shows as the event's data field in the list, like
        // the other events' data.
        HashMap<String, String> data = new HashMap<>();
        data.put("data_1", CopyDatabaseTask.DB_COPY_TRACING);
        // The export event is added to the tracing store before the copy task is created and
        // started.
        MyApplication.getInstance().getTracing().addNF525Operation(this, NF525_Events.AUDIT_DATA_EXPORT,
                TracingDatabaseManager.getJsonLine(this, NF525_Events.AUDIT_DATA_EXPORT, data).toString());

        // Copies the file at the tracing database path under the DB_COPY_TRACING name with the
        // SQLite MIME type, showing a progress dialog while it runs.
        new CopyDatabaseTask(this, new ProgressDialog(this, getString(R.string.is_handling)),
                MyApplication.getInstance().getTracing().getDatabasePath(),
                CopyDatabaseTask.DB_COPY_TRACING, CopyDatabaseTask.MIME_TYPE_SQLITE3, true).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.menu_tracing);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.menu_filter) {
            filterDialog.show();
            return true;
        } else if (id == R.id.menu_export) {
            export();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One event a row: its title, date and operator, then its own data fields.
     */
    private class TracingAdapter extends RecyclerView.Adapter<TracingAdapter.ViewHolder> {

        /**
         * Filled only by onLoaded; its order is the order the tracing store returned.
         */
        private final ArrayList<JSONObject> operations = new ArrayList<>();

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView date;
            final TextView operator;
            final TextView data;

            ViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.tracing_title);
                date = v.findViewById(R.id.tracing_date);
                operator = v.findViewById(R.id.tracing_operator);
                data = v.findViewById(R.id.tracing_data);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_tracing, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject operation = operations.get(position);

            String title = operation.optString(TracingDatabaseManager.LINE_TITLE, "");
            // An NF525 event with code 40 and title "Close" reads "NF525 40 - Close"; any other
            // type reads "40 - Close".
            String prefix = operation.optInt(TracingDatabaseManager.LINE_TYPE) == TracingDatabaseManager.TYPE_NF525 ? "NF525 " : "";
            holder.title.setText(prefix + operation.optInt(TracingDatabaseManager.LINE_CODE) + " - " + title);

            String date = operation.optString(TracingDatabaseManager.LINE_DATE, "");
            // The stored date is reparsed from the default pattern and shown in the short
            // date-and-hour pattern.
            holder.date.setText(Tools.datePatternToPattern(date, Tools.DEFAULT_DATE_PATTERN, Tools.STRING_SHORT_DATE_HOUR_PATTERN));

            // isNull is true for a missing key and for a JSON null, so neither case shows a text;
            // an empty operator hides its line.
            String operator = operation.isNull(TracingDatabaseManager.LINE_OPERATOR) ? "" : operation.optString(TracingDatabaseManager.LINE_OPERATOR, "");
            holder.operator.setText(operator);
            holder.operator.setVisibility(operator.isEmpty() ? View.GONE : View.VISIBLE);

            // data_1, data_2 ... in their order
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> iterator = operation.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Only the data_ fields are kept; title, code, date and the other fixed fields are
                // left out.
                if (key.startsWith("data_"))
                    keys.add(key);
            }
            // Sorted as strings, so keys met as data_2, data_1 come out as data_1, data_2.
            keys.sort(String::compareTo);
            ArrayList<String> values = new ArrayList<>();
            for (String key : keys) {
                String value = operation.optString(key, "");
                // Empty values are skipped so they leave no empty slot between separators.
                if (!value.isEmpty())
                    values.add(value);
            }
            // With data_1 "A", data_2 "" and data_3 "B" the text is "A / B". With no value at all
            // the line is hidden.
            holder.data.setText(Tools.implode(" / ", values));
            holder.data.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return operations.size();
        }
    }
}
