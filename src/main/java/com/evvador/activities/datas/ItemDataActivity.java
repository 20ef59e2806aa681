package com.evvador.activities.datas;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.Synchronization;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.ItemClickSupport;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common frame of the simple data screens (sale methods, payment means, taxes...), modelled on
 * ItemRubricActivity: a list read from the local tables, and add, edit, archive and delete sent to
 * the back office through Synchronization.operateNewAPI. Every accepted change is followed by a
 * synchronize round that refreshes the local table, and the list is reloaded once it succeeds.
 * A multi-POS client only views the data.
 */
abstract class ItemDataActivity<T> extends MyAppCompatActivity {

    protected Activity ctx;
    protected Handler handler;
    protected ProgressDialog progressDialog;
    protected final ArrayList<T> items = new ArrayList<>();
    protected DataAdapter adapter;
    protected boolean readOnly;

    /** Title of the screen. */
    protected abstract String getScreenTitle();

    /** Back-office path of the data, e.g. "/sale_methods". */
    protected abstract String getApiPath();

    /** The rows, read from the local tables. */
    protected abstract List<T> loadItems();

    protected abstract long getItemId(T item);

    protected abstract String getItemTitle(T item);

    /** Opens the form; a null item creates a new one. */
    protected abstract void editItem(T item);

    /**
     * Pulls the data from the back office into the local table, then reports 2 (or 50) to the
     * handler.
     */
    protected abstract void synchronizeData();

    protected String getItemSubtitle(T item) {
        return null;
    }

    /** A "#RRGGBB" colour shown as a dot before the name, null for none. */
    protected String getItemColor(T item) {
        return null;
    }

    /** Whether the back office knows an archive flag for this data. */
    protected boolean canArchive() {
        return false;
    }

    protected boolean isItemArchived(T item) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_item_detail_v7);
        ctx = this;

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getScreenTitle());
        }

        readOnly = MultiPosClientService.isMultiposClientActive(this);

        RecyclerView list = findViewById(android.R.id.list);
        list.setNestedScrollingEnabled(true);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new DataAdapter();
        list.setAdapter(adapter);
        ItemClickSupport.addTo(list).setOnItemClickListener((recyclerView, position, v) -> {
            if (!readOnly && position < items.size() && !isItemArchived(items.get(position)))
                editItem(items.get(position));
        });

        FloatingActionButton addButton = findViewById(R.id.btnItemAdd);
        if (readOnly)
            addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(v -> editItem(null));

        progressDialog = new ProgressDialog(this, null);

        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(this, progressDialog) {
            @Override
            public void onAdded(JSONObject result) {
                dismissProgress();
                synchronize();
            }

            @Override
            public void onDeleted(JSONObject result) {
                dismissProgress();
                synchronize();
            }

            @Override
            public void onSynchronized(JSONObject result) {
                dismissProgress();
                list();
            }

            @Override
            public void onSynchronizeError(JSONObject result) {
                dismissProgress();
                AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
            }

            @Override
            public void onAddError(JSONObject result) {
                dismissProgress();
                try {
                    AlertView.showAlert(getString(R.string.error), MyHttpConnectionError.getErrorAPI(ctx, result.getString("message")), ctx, null);
                } catch (Exception e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onShowMessage(int message) {
                progressDialog.setTitle(message);
            }
        });

        list();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.menu_sync);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_synchronize) {
            if (!readOnly)
                synchronize();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void dismissProgress() {
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    protected void synchronize() {
        progressDialog.setTitle(getString(R.string.synchronization_in_progress));
        progressDialog.show();
        synchronizeData();
    }

    /**
     * The list is refilled in place, the adapter keeps this same instance.
     */
    public void list() {
        items.clear();
        items.addAll(loadItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * Sends the object as ADD when its id is not above zero, as UPDATE otherwise. "callback" asks
     * the back office to answer with the saved object.
     */
    protected void save(JSONObject data) {
        try {
            data.put("callback", 1);
            boolean update = data.optLong("id", 0) > 0;
            progressDialog.setTitle(getString(update ? R.string.is_editing : R.string.adding_in_progress));
            progressDialog.show();
            Synchronization.operateNewAPI(this, update ? "UPDATE" : "ADD", getApiPath(), handler, data, null);
        } catch (JSONException e) {
            Debug.e(getClass().getSimpleName(), "JSONException " + e.getMessage());
        }
    }

    /**
     * Asks for the opposite of the current state: an active row is archived, an archived one
     * comes back.
     */
    protected void archive(T item) {
        if (readOnly)
            return;
        boolean archived = isItemArchived(item);
        progressDialog.setTitle(getString(archived ? R.string.is_activing : R.string.is_archiving));
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            data.put("id", getItemId(item));
            data.put("callback", 1);
            data.put("archive", archived ? 0 : 1);
            Synchronization.operateNewAPI(this, "UPDATE", getApiPath(), handler, data, null);
        } catch (JSONException e) {
            AlertView.showError(R.string.error_retry, this);
        }
    }

    /**
     * Data that can be archived must be archived before it is deleted.
     */
    protected void delete(T item) {
        if (readOnly)
            return;
        if (canArchive() && !isItemArchived(item)) {
            AlertView.showAlert(getString(R.string.delete), getString(R.string.archived_before_delete), this, null);
            return;
        }
        AlertView.confirmAlert(R.string.ok, R.string.action_cancel, getString(R.string.delete), getString(R.string.confirm_delete), this, () -> {
            progressDialog.setTitle(getString(R.string.is_removing));
            progressDialog.show();
            try {
                JSONObject data = new JSONObject();
                data.put("id", getItemId(item));
                Synchronization.operateNewAPI(ctx, "DELETE", getApiPath(), handler, data, null);
            } catch (JSONException e) {
                Debug.e(getClass().getSimpleName(), "JSONException " + e.getMessage());
            }
            return null;
        }, null);
    }

    /**
     * One row per item: colour dot, name and subtitle, archive switch (on = active) and remove
     * button.
     */
    protected class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView colorView;
            final TextView title, subtitle;
            final MaterialSwitch archived;
            final MaterialButton remove;

            ViewHolder(View view) {
                super(view);
                colorView = view.findViewById(R.id.imageView1);
                title = view.findViewById(R.id.adapter_datas_title);
                subtitle = view.findViewById(R.id.adapter_datas_subtitle);
                archived = view.findViewById(R.id.actionArchived);
                remove = view.findViewById(R.id.removeButton);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_data_item, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            T item = items.get(position);
            boolean isArchived = isItemArchived(item);

            holder.title.setText(getItemTitle(item));
            holder.title.setTextColor(getResources().getColor(isArchived ? R.color.light_black : R.color.black));

            String subtitle = getItemSubtitle(item);
            holder.subtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
            holder.subtitle.setText(subtitle);

            holder.colorView.setVisibility(View.GONE);
            String color = getItemColor(item);
            if (color != null && !color.isEmpty()) {
                try {
                    holder.colorView.setColorFilter(Color.parseColor(color));
                    holder.colorView.setVisibility(View.VISIBLE);
                } catch (IllegalArgumentException e) {
                    Debug.e(getClass().getSimpleName(), "IllegalArgumentException " + e.getMessage());
                }
            }

            holder.archived.setOnClickListener(null);
            holder.archived.setVisibility(canArchive() && !readOnly ? View.VISIBLE : View.GONE);
            holder.archived.setChecked(!isArchived);
            holder.archived.setOnClickListener(v -> {
                // The row shows its real state again once the list is reloaded.
                holder.archived.setChecked(!isArchived);
                archive(item);
            });

            // Archivable data offers the remove button only once archived.
            holder.remove.setVisibility(!readOnly && (!canArchive() || isArchived) ? View.VISIBLE : View.GONE);
            holder.remove.setOnClickListener(v -> delete(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
