/*
 * Shows the stored info notes in a RecyclerView and lets the user add, edit, archive or
 * reactivate, and delete them through requests to the "/attributes" endpoint. list() refills the
 * shared items list from the local database and redraws the adapter. The dialog and the row
 * buttons call edit(), archive() or delete(), each of which shows the progress dialog and sends a
 * request whose result reaches the main-thread handler. On success, onAdded and onDeleted start a
 * synchronize, and a finished synchronize calls list() again, so the screen only changes after the
 * local database is refreshed.
 */
package com.evvador.activities.datas;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.datas.InfoNote;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.SaleMethodInfoNote;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.Synchronization;
import com.evvador.utility.Debug;
import com.evvador.utility.ItemClickSupport;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemInfoNoteActivity extends MyAppCompatActivity {
    private static final String TAG = "ItemInfoNoteActivity";
    /**
     * The adapter, the click listener and list() all read this field when they run. Reassigning it
     * in onCreate before the first bind is therefore harmless, and list() later changes it in
     * place rather than replacing it.
     */
    private List<InfoNote> items = new ArrayList<>();
    private TwoLineAdapter adapter;
    private Handler handler;
    private ProgressDialog progressDialog;
    private Activity ctx;
    /**
     * Loaded once in onCreate with getAll(0); every InfoNoteDialog builds its sale method
     * checkboxes from this list.
     */
    private List<SaleMethod> saleMethods;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_item_detail_v7);
        ctx = this;
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView list = findViewById(android.R.id.list);
        FloatingActionButton addButton = findViewById(R.id.btnItemAdd);
        list.setNestedScrollingEnabled(true);
        // A null note opens the dialog in add mode.
        addButton.setOnClickListener(view -> new InfoNoteDialog(null).show());

        saleMethods = MyApplication.getInstance().getDatabase().saleMethodHelper.getAll(0);
        adapter = new TwoLineAdapter();
        items = new ArrayList<>();
        
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Runs before the progress dialog and handler exist, which works because list() only
        // touches the database and the adapter.
        list();
        // The note is looked up in items at click time, so a tap opens whatever the list holds
        // after the latest reload.
        ItemClickSupport.addTo(list).setOnItemClickListener((recyclerView, position, v) -> new InfoNoteDialog(items.get(position)).show());

        progressDialog = new ProgressDialog(this, null);

        // Bound to the main looper so the callbacks can touch views and dialogs directly. Each
        // callback first dismisses the progress dialog, if it is showing, that edit, archive or
        // delete opened.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(this, progressDialog) {
            @Override
            public void onAdded(JSONObject obj) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                // The local copy is not patched. A synchronize pulls the server data, and
                // onSynchronized then reloads the list.
                synchronize();
            }

            @Override
            public void onSynchronized(JSONObject obj) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                list();
            }

            @Override
            public void onDeleted(JSONObject obj) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                synchronize();
            }

            @Override
            public void onSynchronizeError(JSONObject obj) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
            }

            @Override
            public void onAddError(JSONObject obj) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                // Reloading redraws rows whose switch was flipped before the request failed. The
                // server's "message" is shown if present, otherwise a generic retry text.
                list();
                try {
                    AlertView.showAlert(ctx.getString(R.string.error), obj.getString("message"), ctx, null);
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onShowMessage(int messageId) {}
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void synchronize() {
        // Pulls the "attributes" data from "/attributes"; success or failure comes back through
        // onSynchronized or onSynchronizeError.
        Synchronization.synchronize("attributes", "/attributes", ctx, handler);
    }

    private void delete(InfoNote model) {
        // Nothing is sent unless the user confirms; cancelling does nothing.
        new ConfirmDialog(R.string.ok, R.string.action_cancel, null, getString(R.string.confirm_delete), ctx) {
            @Override
            public void onValid() {
                progressDialog.setTitle(getString(R.string.is_removing));
                progressDialog.show();
                Synchronization.operateNewAPI(ctx, "DELETE", "/attributes", handler, model.toJSON(), null);
            }

            @Override
            public void onCancel() {}
        }.show();
    }

    private void edit(InfoNote infoNote) {
        // An invalid note is not sent. Reloading from the database also discards any changes the
        // dialog already wrote onto a note object held in items.
        if(!infoNote.isValid()) {
            list();
            return;
        }
        // A positive id marks a stored note, so it is sent as UPDATE. New notes carry -99 from the
        // dialog and go out as ADD.
        if(infoNote.getId() > 0)
            progressDialog.setTitle(getString(R.string.is_editing));
        else
            progressDialog.setTitle(getString(R.string.adding_in_progress));

        progressDialog.show();

        if(infoNote.getId() > 0)
            Synchronization.operateNewAPI(ctx, "UPDATE", "/attributes", handler, infoNote.toJSON(), null);
        else
            Synchronization.operateNewAPI(ctx, "ADD", "/attributes", handler, infoNote.toJSON(), null);
    }

    private void archive(InfoNote model) {
        Debug.d(TAG, "archive() is called");
        progressDialog.setTitle(getString(model.isArchived() ? R.string.is_activing : R.string.is_archiving));
        progressDialog.show();
        try {
            JSONObject data = new JSONObject();
            // Only id and the archive flag are sent, as a partial UPDATE. An archived note sends 0
            // to reactivate it, and an active one sends 1 to archive it.
            data.put("archive", model.isArchived() ? 0 : 1);
            data.put("id", model.getId());
            Synchronization.operateNewAPI(ctx, "UPDATE", "/attributes", handler, data, null);
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException "+e.getMessage());
        }
    }

    /**
     * Binds each note to a row with its name, an active/archived switch and a delete button.
     */
    private class TwoLineAdapter extends RecyclerView.Adapter<TwoLineAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mainLayout;
            public MaterialSwitch actionArchived;
            public MaterialButton removeButton;
            public TextView textView, tvaCode, textView2;
            public ItemRubricActivity.TwoLineAdapter adapter;


            /**
             * Only the title, switch and delete button are looked up; the other holder fields stay
             * null.
             */
            public ViewHolder(View view) {
                super(view);
                textView = view.findViewById(R.id.adapter_datas_title);
                actionArchived = view.findViewById(R.id.actionArchived);
                removeButton = view.findViewById(R.id.removeButton);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_info_note, parent, false);
            return new ViewHolder(view);
        }

        @Override 
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.actionArchived.setVisibility(View.VISIBLE);
            InfoNote model = items.get(position);
            // The listener captures the bind-time position and reads items again on click.
            holder.removeButton.setOnClickListener(view -> delete(items.get(position)));

            // A tap sends the archive toggle at once. For an archived note the switch is forced
            // back to unchecked, so it keeps showing the stored state until the reload after
            // synchronizing redraws it.
            holder.actionArchived.setOnClickListener(view -> {
                archive(items.get(position));
                if(items.get(position).isArchived())
                    holder.actionArchived.setChecked(false);
            });

            // A checked switch means active. Archived notes show an unchecked switch and lighter
            // text.
            if (model.isArchived()) {
                holder.actionArchived.setChecked(false);
                holder.textView.setTextColor(ctx.getResources().getColor(R.color.light_black));
            } else {
                holder.actionArchived.setChecked(true);
                holder.textView.setTextColor(ctx.getResources().getColor(R.color.black));
            }

            holder.textView.setText(model.getName());
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * get(-1) fills the list from the info note helper. Clearing and refilling in place keeps the
     * one list the adapter reads, and notifyDataSetChanged redraws every row.
     */
    public void list() {
        items.clear();
        items.addAll(MyApplication.getInstance().getDatabase().infoNoteHelper.get(-1));
        adapter.notifyDataSetChanged();
    }

    /**
     * Add/edit dialog for one note: its name, the numeric and average flags, and which sale
     * methods apply and whether each is compulsory.
     */
    private class InfoNoteDialog extends MyDialog {
        private final InfoNote infoNote;
        private final boolean isEditing;
        private EditText name;
        private CheckBox isNum, isAverage;
        /**
         * One working entry per known sale method. The dialog's checkboxes edit these entries, not
         * the note directly.
         */
        private final ArrayList<SaleMethodInfoNote> saleMethodsInfoNotes = new ArrayList<>();
        private final ListView list;

        InfoNoteDialog(InfoNote infoNote) {
            super(ItemInfoNoteActivity.this.ctx, View.inflate(ItemInfoNoteActivity.this.ctx, R.layout.info_note_dialog, null));
            for (SaleMethod method : saleMethods) {
                // Every candidate starts inactive and not compulsory. Edit mode then turns on the
                // ones the note already has.
                saleMethodsInfoNotes.add(new SaleMethodInfoNote(false, method, false));
            }
            if (infoNote == null) {
                isEditing = false;
                this.infoNote = new InfoNote(-99, "", false, false, false, saleMethodsInfoNotes);
            } else {
                isEditing = true;
                this.infoNote = infoNote;
                // Matching is by sale method id. A match becomes activated and takes the note's
                // compulsory flag, and the break stops at the first match. For example, if the
                // note holds method 3 marked compulsory, candidate 3 is ticked in both columns.
                for (SaleMethodInfoNote candidate : saleMethodsInfoNotes) {
                    for (SaleMethodInfoNote existing : this.infoNote.getSaleMethods()) {
                        if (existing.getSaleMethod().getId() == candidate.getSaleMethod().getId()) {
                            candidate.setActivated(true);
                            candidate.setCompulsory(existing.isCompulsory());
                            break;
                        }
                    }
                }
            }

            setNegativeListener(view -> dismiss());

            setPositiveListener(view -> {
                try {
                    // The name is trimmed and uppercased in the default locale, so " size " is
                    // saved as "SIZE".
                    String newName = name.getText().toString().trim().toUpperCase(Locale.getDefault());
                    this.infoNote.setName(newName);
                    this.infoNote.setAverage(isAverage.isChecked());
                    this.infoNote.setNumeric(isNum.isChecked());
                    this.infoNote.getSaleMethods().clear();
                    for (SaleMethodInfoNote candidate : saleMethodsInfoNotes) {
                        if (candidate.isActivated()) {
                            Debug.d("MyDialog", "sm = " + candidate.getSaleMethod().getName());
                            this.infoNote.getSaleMethods().add(candidate);
                        }
                    }
                    // edit() validates the note and chooses ADD or UPDATE from its id.
                    edit(this.infoNote);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Outside the try, so the dialog closes even if building or sending the note
                // throws.
                dismiss();
            });

            name = (EditText) getView().findViewById(R.id.editText1);
            isNum = (CheckBox) getView().findViewById(R.id.checkBox1);
            isAverage = (CheckBox) getView().findViewById(R.id.checkBox2);
            // Average can only be chosen while numeric is checked, and unchecking numeric also
            // clears average.
            isAverage.setEnabled(false);
            isNum.setOnCheckedChangeListener((compoundButton, b) -> {
                if (!b) isAverage.setChecked(false);
                isAverage.setEnabled(b);
            });

            list = (ListView) getView().findViewById(R.id.listViewSaleMethods);
            list.setAdapter(new SaleMethodInfoAdapter(this.infoNote, saleMethodsInfoNotes));

            // isNum is set before isAverage because its listener enables average. If the order
            // were reversed, the listener would not have run yet and average would still be
            // disabled when its stored value is applied.
            if (isEditing) {
                name.setText(this.infoNote.getName());
                isNum.setChecked(this.infoNote.isNumeric());
                isAverage.setChecked(this.infoNote.isAverage());
            }
            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Lists the dialog's sale method candidates, each with an "activated" checkbox and a
     * "compulsory" checkbox that write straight into the shared candidate entries.
     */
    class SaleMethodInfoAdapter extends BaseAdapter {
        protected InfoNote note;
        protected ArrayList<SaleMethodInfoNote> arrayList;

        public SaleMethodInfoAdapter(InfoNote note, ArrayList<SaleMethodInfoNote> saleMethodsInfoNotes) {
            this.note = note;
            this.arrayList = saleMethodsInfoNotes;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A fresh row is inflated on every call and convertView is ignored. Setting the
            // checked states below therefore never fires an older row's listener, because the
            // listeners are attached afterwards.
            View vv = View.inflate(ctx, R.layout.adapter_sm_info_note, null);
            CheckBox text = vv.findViewById(R.id.text1);
            CheckBox mandatoryCb = vv.findViewById(R.id.imageView1);
            text.setText(arrayList.get(position).getSaleMethod().getName());
            text.setChecked(arrayList.get(position).isActivated());
            mandatoryCb.setChecked(arrayList.get(position).isCompulsory());

            // Flips the entry's activated flag instead of copying b. It stays in step with the
            // checkbox only while each change fires this listener exactly once.
            text.setOnCheckedChangeListener((compoundButton, b) -> arrayList.get(position).setActivated(!arrayList.get(position).isActivated()));

            // Compulsory can be ticked even for an inactive method, but the dialog's save step
            // keeps only activated entries.
            mandatoryCb.setOnCheckedChangeListener((compoundButton, b) -> arrayList.get(position).setCompulsory(b));

            return vv;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        /**
         * Rows are read from arrayList directly, so the ListView does not need item objects or ids
         * here.
         */
        @Override
        public Object getItem(int position) {return null;}

        @Override
        public long getItemId(int position) {return 0;}
    }
}
