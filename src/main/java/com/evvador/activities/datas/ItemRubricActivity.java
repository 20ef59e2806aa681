/*
 * Lists sales rubrics from the local database, including any sub-rubrics, and lets the user add,
 * edit, archive, reactivate, delete and favourite them. Editing, archiving and deleting go to the
 * server through Synchronization.operateNewAPI, and its replies come back to one main-thread
 * handler. That handler either deletes the row locally or starts a full synchronization, and both
 * routes end in list(), which reloads the shared items list that the adapter shows.
 * EditRubricDialog builds a Rubric from the form and passes it to edit(), which sends UPDATE when
 * the id is positive and ADD otherwise. When the device is a multi-POS client, the screen is
 * read-only: the add, edit, archive, delete and sync actions are hidden or return early.
 */
package com.evvador.activities.datas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.adapter.RubricTaxGroupingAdapter;
import com.evvador.datas.KitchenLevel;
import com.evvador.datas.Rubric;
import com.evvador.datas.RubricTaxGrouping;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.Synchronization;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.utility.Debug;
import com.evvador.utility.MultiSelectionSpinner;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemRubricActivity extends MyAppCompatActivity {
    /**
     * Used both as the synchronization type and, with a leading slash, as the API path "/rubrics"
     * in every request this screen sends.
     */
    public static final String TYPE = "rubrics";
    protected static String TAG = "ItemRubricActivity";
    /**
     * Loaded once in onCreate and shared by the list adapter and every edit dialog, so spinner
     * positions in the dialog index straight into this list.
     */
    private List<TaxGrouping> tvaCodes;
    /**
     * Created in onCreate and passed to every Synchronization call, so all server replies reach
     * the EditDataHandler callbacks defined there.
     */
    private Handler handler;
    private Activity ctx;
    private TwoLineAdapter adapter;
    /**
     * Kept so that onAdded can close the open editor once the server accepts the change; it is
     * replaced each time a dialog is opened.
     */
    private EditRubricDialog editRubricDialog;
    private ProgressDialog progressDialog;
    /**
     * The same list object is handed to TwoLineAdapter in onCreate, so list() refills it in place
     * rather than replacing it.
     */
    private ArrayList<Rubric> items = new ArrayList<>();

    /**
     * Sets up the toolbar, the rubric list and the add button, then builds the reply handler and
     * loads the first list from the local database.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_item_detail_v7);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ctx = this;

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView listView = (RecyclerView) findViewById(android.R.id.list);
        listView.setNestedScrollingEnabled(true);

        FloatingActionButton btnAdd = (FloatingActionButton) findViewById(R.id.btnItemAdd);

        // Kitchen levels and tax groupings are read once here; the adapter uses them to show
        // labels and colours for each row.
        ArrayList<KitchenLevel> kitchenLevels = MyApplication.getInstance().getDatabase().kitchenLevelHelper.get();
        tvaCodes = MyApplication.getInstance().getDatabase().tvaCodeHelper.get();

        // Reassigned before the adapter is built, so the adapter and list() work on this instance.
        items = new ArrayList<>();
        adapter = new TwoLineAdapter(kitchenLevels, tvaCodes, items);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        progressDialog = new ProgressDialog(ctx, null);

        // On a multi-POS client no new rubric can be created from this screen.
        if(MultiPosClientService.isMultiposClientActive(this)){
            btnAdd.setVisibility(View.GONE);
        }

        btnAdd.setOnClickListener(v -> {
            // A rubric needs a default tax grouping, and the dialog's tax spinner is filled from
            // tvaCodes, so without any the dialog is not opened.
            if (tvaCodes.isEmpty()) {
                AlertView.showError(R.string.error_no_tva_code, ctx);
            } else {
                // An id of 0 makes the dialog start with no rubric loaded, which load() treats as
                // a new rubric with the default colour.
                editRubricDialog = new EditRubricDialog(0);
                editRubricDialog.show();
            }
        });

        registerForContextMenu(listView);

        // Uses the main looper so every callback below runs on the UI thread, where it can dismiss
        // dialogs and refresh the list.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(ctx, progressDialog) {

            // After an ADD or UPDATE succeeds, the progress dialog and the editor are closed and a
            // synchronization is started; its onSynchronized callback is what reloads the list.
            @Override
            public void onAdded(JSONObject response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (editRubricDialog != null) {
                    editRubricDialog.dismiss();
                }
                Debug.d(TAG, "onAdded");
                Debug.d(TAG, response.toString());
                synchronize();
            }

            @Override
            public void onSynchronized(JSONObject response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Debug.d(TAG, "onSynchronized");
                Debug.d(TAG, response.toString());
                list();
            }

            @Override
            public void onDeleted(JSONObject response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Debug.d(TAG, "onDeleted");
                Debug.d(TAG, response.toString());
                try {
                    MyApplication.getInstance().getDatabase().rubricHelper.delete(response.getJSONObject("args").getLong("id"));
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
                list();
            }

            @Override
            public void onSynchronizeError(JSONObject response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
            }

            // Shows the server's message field, passed through MyHttpConnectionError.getErrorAPI;
            // if the reply has no message, a generic retry error is shown.
            @Override
            public void onAddError(JSONObject response) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    AlertView.showAlert(ctx.getString(R.string.error), MyHttpConnectionError.getErrorAPI(ctx, response.getString("message")), ctx, null);
                } catch (JSONException e) {
                    AlertView.showAlert(ctx.getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onShowMessage(int res) {

            }
        });
        // Fills the list from local data straight away, without waiting for the server.
        list();
    }

    /**
     * Shows the progress dialog before the request; onSynchronized or onSynchronizeError closes
     * it.
     */
    private void synchronize() {
        progressDialog.setTitle(getString(R.string.synchronization_in_progress));
        progressDialog.show();

        Synchronization.synchronize(TYPE, "/" + TYPE, ctx, handler);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        createResponsiveOptionsMenu(menu, R.menu.menu_sync);
        return true;
    }

    /**
     * Up navigation closes the screen. The sync action does nothing on a multi-POS client, so the
     * local list is not refreshed from the server there.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_synchronize) {
            if (!MultiPosClientService.isMultiposClientActive(ctx)) {
                synchronize();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Deleting is only offered for archived rubrics (archived == 1). After confirmation, a DELETE
     * request with just the id is sent, and the reply is handled in onDeleted. Active rubrics only
     * get an explanatory alert, and nothing is sent.
     */
    private void delete(final Rubric rubric) {

        if(MultiPosClientService.isMultiposClientActive(ctx)){
            return;
        }

        if (rubric.getArchived() == 1) {
            AlertView.confirmAlert(R.string.ok, R.string.action_cancel,
                    getString(R.string.delete),
                    getString(R.string.confirm_delete),
                    ctx,
                    () -> {
                        progressDialog.setTitle(getString(R.string.is_removing));
                        progressDialog.show();
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("id", rubric.getId());
                            Synchronization.operateNewAPI(ctx, "DELETE", "/" + TYPE, handler, jsonObject, null);
                        } catch (JSONException e) {
                            Debug.e(TAG, "JSONException " + e.getMessage());
                        }
                        // The confirm callback has to return a value, and null is returned because
                        // no result is needed.
                        return null;
                    }, null);

        } else {
            AlertView.showAlert(
                    getString(R.string.delete),
                    getString(R.string.archived_before_delete),
                    this,
                    null);
        }
    }

    /**
     * Chooses the operation from the id. For example, a rubric built by validate() for a new entry
     * keeps id -99, which is not above 0, so ADD is sent; an edited rubric carries its stored id,
     * so UPDATE is sent. Both replies go to onAdded or onAddError.
     */
    private void edit(final Rubric rubric) {
        if (rubric.getId() > 0) {
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();
            Synchronization.operateNewAPI(this, "UPDATE", "/" + TYPE, handler, rubric.toJSON(), null);
        } else {
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();
            Synchronization.operateNewAPI(this, "ADD", "/" + TYPE, handler, rubric.toJSON(), null);
        }
    }


    /**
     * Form dialog for one rubric. The constructor wires the views and spinners, load() copies an
     * existing rubric into them, and validate() reads them back into a new Rubric for edit(). It
     * is an inner class, so it uses the activity's tvaCodes, handler and edit().
     */
    private class EditRubricDialog extends MyDialog {

        private final ArrayList<KitchenLevel> kitchenLevels;
        private final MultiSelectionSpinner multiSelectionSpinner;
        private final Spinner spinner;
        private final Spinner decimalSpinner;
        private final Spinner spinnerKitchenLevel;
        private final EditText name;
        private final EditText abrege;
        private final ColorPicker picker;
        private final SVBar svBar;
        private final ArrayAdapter kitchenLevelAdapter;
        private final RecyclerView taxGroupingSmRecyclerView;
        private final MaterialButton taxGroupingSmAddButton;
        private final RubricTaxGroupingAdapter rubricTaxGroupingAdapter;
        private final TextWatcher watcher;
        private final LinearLayout rubricFormLayout;
        private final LinearLayout subRubricFormLayout;
        private final CheckBox checkBoxExcluded;
        /**
         * Null when the dialog was opened for a new rubric; otherwise it is the rubric read from
         * the database by id.
         */
        private Rubric rubric;

        /**
         * The id_rubric value 0 or below means create; a positive value loads that rubric before
         * the form is filled.
         */
        private EditRubricDialog(long id_rubric) {
            super(ItemRubricActivity.this.ctx, View.inflate(ItemRubricActivity.this.ctx, R.layout.rubric_dialog, null));
            setTitle(R.string.rubric);

            rubric = null;

            if (id_rubric > 0) {
                rubric = MyApplication.getInstance().getDatabase().rubricHelper.get(id_rubric);
            }

            name = getView().findViewById(R.id.editText1);
            abrege = getView().findViewById(R.id.editText2);
            subRubricFormLayout = getView().findViewById(R.id.subRubricFormLayout);
            decimalSpinner = getView().findViewById(R.id.decimalSpinner);
            rubricFormLayout = getView().findViewById(R.id.rubricFormLayout);
            multiSelectionSpinner = getView().findViewById(R.id.subRubricsSpinner);
            spinnerKitchenLevel = getView().findViewById(R.id.spinnerKitchenLevel);
            taxGroupingSmRecyclerView = getView().findViewById(R.id.taxGroupingSmRecyclerView);
            taxGroupingSmAddButton = getView().findViewById(R.id.taxGroupingSmAddButton);
            spinner = getView().findViewById(R.id.spinner1);
            checkBoxExcluded = getView().findViewById(R.id.checkBoxExcluded);
            picker = (ColorPicker) findViewById(R.id.picker);
            svBar = (SVBar) findViewById(R.id.svbar);

            picker.addSVBar(svBar);
            picker.setShowOldCenterColor(false);

            taxGroupingSmAddButton.setOnClickListener(view -> newValue());

            kitchenLevels = MyApplication.getInstance().getDatabase().kitchenLevelHelper.get();
            // Offers as possible sub-rubrics only rubrics that are free to be attached or already
            // belong to this one; see getRubricsWithoutParents.
            multiSelectionSpinner.setItems(getRubricsWithoutParents(rubric != null ? rubric.getId() : 0));

            kitchenLevelAdapter = new ArrayAdapter(ctx, android.R.layout.simple_spinner_item, new ArrayList<>());
            kitchenLevelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Puts a "no kitchen level" entry with id -99 at position 0, so spinner position i and
            // kitchenLevels.get(i) refer to the same entry. Because of this, validate() can read
            // the list by position.
            kitchenLevels.add(0, new KitchenLevel(-99, "", ItemRubricActivity.this.getString(R.string.no_kitchen_level), 0));
            kitchenLevelAdapter.addAll(kitchenLevels);
            spinnerKitchenLevel.setAdapter(kitchenLevelAdapter);

            LinearLayout layoutKitchenLevel = (LinearLayout) getView().findViewById(R.id.layoutKitchenLevel);
            layoutKitchenLevel.setVisibility(View.GONE);

            if (MerchantAccount.Companion.getInstance().hasOption("KITCHEN_GESTION")) {
                layoutKitchenLevel.setVisibility(View.VISIBLE);
                // With kitchen management on and at least one real level, a new rubric defaults to
                // the first real level (position 1) rather than the -99 entry.
                if(kitchenLevels.size() > 1){
                    spinnerKitchenLevel.setSelection(1);
                }

            }

            setPositiveListener(view -> validate());

            setNegativeListener(view -> dismiss());

            // While the user types a name, the short name is overwritten with its upper-case form;
            // load() depends on setting the short name after the name, so the stored short name is
            // not replaced.
            watcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    abrege.setText(name.getText().toString().toUpperCase(Locale.getDefault()));
                }
            };

            ArrayAdapter adapter = new ArrayAdapter(ItemRubricActivity.this.ctx, android.R.layout.simple_spinner_item, tvaCodes);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            ArrayAdapter decimalAdapter = new ArrayAdapter(ItemRubricActivity.this.ctx, android.R.layout.simple_spinner_item, ItemRubricActivity.this.getResources().getStringArray(R.array.decimals_spinner));
            decimalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            decimalSpinner.setAdapter(decimalAdapter);
            name.addTextChangedListener(watcher);

            ArrayList<RubricTaxGrouping> rubricTaxGroupings = new ArrayList<>();
            rubricTaxGroupingAdapter = new RubricTaxGroupingAdapter(ItemRubricActivity.this.ctx, rubricTaxGroupings);
            taxGroupingSmRecyclerView.setLayoutManager(new LinearLayoutManager(ItemRubricActivity.this.getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            taxGroupingSmRecyclerView.setAdapter(rubricTaxGroupingAdapter);

            // New RubricTaxGrouping objects are built from each stored sale-method and
            // tax-grouping pair, so edits in the dialog are made on these copies and not on the
            // loaded rubric.
            if (rubric != null) {
                for (RubricTaxGrouping rubricTaxGrouping : rubric.getSmTaxGroupings()) {
                    rubricTaxGroupings.add(new RubricTaxGrouping(rubricTaxGrouping.getIdSaleMethod(), rubricTaxGrouping.getIdTaxGrouping()));
                }
            }
            // Adds an empty 0/0 row after any existing pairs, so the form always ends with a blank
            // row to fill in.
            newValue();
            load();

            get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        }

        /**
         * Appends a blank 0/0 sale-method and tax-grouping row and redraws the whole list; the add
         * button also calls this.
         */
        private void newValue(){
            rubricTaxGroupingAdapter.getItems().add(new RubricTaxGrouping(0, 0));
            rubricTaxGroupingAdapter.notifyDataSetChanged();
        }

        /**
         * Returns rubrics that have no children and are not the current rubric, and that are
         * either top level or already children of the current one. For example, with id_current 5,
         * a childless rubric with parent 5 is kept, one with parent 3 is dropped, and rubric 5
         * itself is dropped. For a new rubric (id 0), only childless top-level rubrics remain.
         */
        private List<Rubric> getRubricsWithoutParents(long id_current){
            List<Rubric> rubrics = new ArrayList<>();
            for(Rubric r : MyApplication.getInstance().getDatabase().rubricHelper.getAll(-1, false)){
                if(r.getChilds().isEmpty() && id_current != r.getId()){
                    if(r.getId_parent() == 0 || r.getId_parent() == id_current){
                        rubrics.add(r);
                    }

                }
            }
            return rubrics;
        }

        /**
         * A new rubric only gets the default colour. For an existing one, the sub-rubric
         * selection, the form sections and all fields are set from the stored values.
         */
        public void load() {

            if (rubric == null) {
                picker.setColor(Color.parseColor("#00A8FF"));
                return;
            }

            multiSelectionSpinner.setSelection(rubric.getChilds());

            // A rubric that is itself a child cannot get sub-rubrics, so that part of the form is
            // hidden.
            if(rubric.getId_parent() > 0){
                subRubricFormLayout.setVisibility(View.GONE);
            }

            // For an existing rubric, the excluded checkbox is hidden and the decimals cannot be
            // changed; validate() still reads both from the form.
            checkBoxExcluded.setVisibility(View.GONE);
            decimalSpinner.setEnabled(false);

            // A rubric that has children shows only the sub-rubric part; the rest of the form is
            // hidden.
            if(rubric.getChilds().isEmpty()){
                rubricFormLayout.setVisibility(View.VISIBLE);
            } else {
                rubricFormLayout.setVisibility(View.GONE);
            }
            // Must come before setting the short name, because the watcher rewrites the short name
            // on every name change.
            name.setText(rubric.getName());

            abrege.setText(rubric.getShortName());
            // The spinner position is taken as the number of decimals, and validate() reads it
            // back the same way.
            decimalSpinner.setSelection(rubric.getDecimals());
            checkBoxExcluded.setChecked(rubric.isExcluded());
            // Picks the spinner row whose tax grouping id matches the rubric's default; if none
            // matches, the selection stays unchanged.
            for (int i = 0; i < tvaCodes.size(); i++) {
                if (rubric.getDefaultTaxGrouping().getId() == tvaCodes.get(i).getId()) {
                    spinner.setSelection(i);
                    break;
                }
            }

            // Searches the list that includes the -99 placeholder, so only a rubric whose kitchen
            // level id is -99 selects position 0; with no match, the default chosen in the
            // constructor stays.
            for (int i = 0; i < kitchenLevels.size(); i++) {
                if (rubric.getId_kitchen_level() == kitchenLevels.get(i).getId()) {
                    spinnerKitchenLevel.setSelection(i);
                    break;
                }
            }

            if (rubric.getHexadecimal() != null) {
                picker.setColor(rubric.getColorInt());
            }
        }

        /**
         * Builds a fresh Rubric from the form with id -99 and gives it the stored id when editing.
         * Invalid entries show an entry error. Any exception, such as a spinner with no selection
         * returning position -1 and making get(-1) throw, shows a retry error instead.
         */
        private void validate() {
            try {
                String n = name.getText().toString().trim().toUpperCase(Locale.getDefault());
                String a = abrege.getText().toString().trim().toUpperCase(Locale.getDefault());
                TaxGrouping t = tvaCodes.get(spinner.getSelectedItemPosition());
                KitchenLevel k = kitchenLevels.get(spinnerKitchenLevel.getSelectedItemPosition());
                // Keeps only the RGB bits of the picker colour. For example, 0xFF00A8FF masked
                // with 0xFFFFFF gives 0x00A8FF, which is formatted as "#00A8FF".
                String hex = String.format("#%06X", (0xFFFFFF & picker.getColor()));
                int decimals = 0;
                try {
                    decimals = decimalSpinner.getSelectedItemPosition();
                } catch (NumberFormatException e) {
                    Debug.e("MyDialog", "NumberFormatException" + e.getMessage());
                }

                Rubric rubric_to_add = new Rubric(
                        -99,
                        n,
                        a,
                        t,
                        false,
                        0,
                        hex,
                        decimals,
                        k.getId(),
                        checkBoxExcluded.isChecked(),
                        0,
                        rubricTaxGroupingAdapter.getItems()
                );
                rubric_to_add.setChilds(multiSelectionSpinner.getSelectedItems());
                // The id is set only after the validity check, so isValid() runs on the rubric
                // while its id is still -99.
                if (rubric_to_add.isValid()) {
                    if (rubric != null) {
                        rubric_to_add.setId(rubric.getId());
                    }
                    edit(rubric_to_add);

                } else {
                    MyAlertDialog alertDialog = new MyAlertDialog(R.string.error, R.string.error_entry, ctx, null);
                    alertDialog.show();
                }
            } catch (Exception e) {
                MyAlertDialog myAlertDialog = new MyAlertDialog(R.string.error, R.string.error_retry, ctx, null);
                myAlertDialog.show();
            }
        }
    }

    /**
     * Shows rubrics as rows with name, short name, colour, kitchen level, tax grouping, favourite
     * star and archive switch. A top-level rubric with children shows them in a nested list backed
     * by another TwoLineAdapter. It reads and calls the activity's delete, confirmArchive,
     * favorite and editRubricDialog.
     */
    class TwoLineAdapter extends RecyclerView.Adapter<TwoLineAdapter.ViewHolder> {

        private final List<KitchenLevel> kitchenLevels;
        private final List<TaxGrouping> tvaCodes;
        private final List<Rubric> items;
        /**
         * Fixed when the adapter is created. If it is true, the edit, delete and archive controls
         * are hidden and clicks on the row are ignored.
         */
        private boolean hideEdit = false;

        public TwoLineAdapter(List<KitchenLevel> kitchenLevels, List<TaxGrouping> tvaCodes, List<Rubric> rubrics) {
            this.kitchenLevels = kitchenLevels;
            this.tvaCodes = tvaCodes;
            this.items = rubrics;

            if (MultiPosClientService.isMultiposClientActive(ctx)) {
                hideEdit = true;
            }

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_data_rubric, parent, false);
            return new ViewHolder(parent.getContext(), v);
        }

        /**
         * Resets every optional view to hidden and disabled before binding, because recycled
         * holders still show the previous rubric's state. The kitchen-level check guards the views
         * that the row layout may not contain.
         */
        private void initRecyclerView(ViewHolder holder) {
            //init RecyclerView properties
            holder.textView.setVisibility(View.GONE);
            holder.textView2.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.GONE);
            holder.favorite.setVisibility(View.GONE);

            if (holder.kitchenLevelTextView != null) {
                holder.kitchenLevelTextView.setVisibility(View.GONE);
                holder.tvaCode.setVisibility(View.GONE);
                holder.actionEdit.setVisibility(View.GONE);
                holder.actionEdit.setEnabled(false);
            }

            holder.actionRemove.setVisibility(View.GONE);
            holder.actionRemove.setEnabled(false);
        }

        /**
         * Binds one rubric. The controls are chosen by archived state (1 means archived): archived
         * rows can be deleted, active rows can be edited and favourited. Rows are then labelled
         * with kitchen level, tax grouping and colour, and a nested child list is added for
         * top-level rubrics that have children.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            initRecyclerView(holder);

            // Uses the holder's current adapter position rather than the position argument to
            // choose the rubric.
            final Rubric rubric = items.get(holder.getBindingAdapterPosition());

            //actions bindings

            // if item is archived
            if (rubric.getArchived() == 1) {
                holder.actionRemove.setVisibility((hideEdit ? View.GONE : View.VISIBLE));
                holder.actionRemove.setColorFilter(ctx.getResources().getColor(R.color.dark_red), android.graphics.PorterDuff.Mode.SRC_ATOP);
                holder.actionRemove.setEnabled(true);
                holder.actionRemove.setOnClickListener(v -> delete(rubric));
            } else {
                holder.actionRemove.setVisibility(View.GONE);
                holder.actionRemove.setEnabled(false);
            }


            holder.isArchive.setEnabled(true);
            // The switch shows "active": it is on when archived is 0 and off when archived is 1.
            if (rubric.getArchived() == 1) {
                holder.isArchive.setChecked(false);
            } else {
                holder.isArchive.setChecked(true);
            }
            holder.isArchive.setVisibility((hideEdit ? View.GONE : View.VISIBLE));
            // The rubric object is not changed here; the new state only appears after the server
            // replies and the list reloads. An active rubric is switched back on so that the row
            // keeps showing its current state until then.
            holder.isArchive.setOnClickListener((v) -> {
                confirmArchive(rubric);
                if (rubric.getArchived() == 0) {
                    holder.isArchive.setChecked(true);
                }
            });

            // item action
            holder.colorView.setImageResource(R.drawable.circle);
            holder.colorView.setAdjustViewBounds(true);

            // Tapping a row opens the editor only for active rubrics; archived ones must be
            // reactivated first.
            holder.mainLayout.setOnClickListener((v) -> {
                if (hideEdit) return;

                if (rubric.getArchived() == 0) {
                    editRubricDialog = new EditRubricDialog(rubric.getId());
                    editRubricDialog.show();
                }
            });
            if (holder.actionEdit != null && rubric.getArchived() == 0) {
                holder.actionEdit.setVisibility((hideEdit ? View.GONE : View.VISIBLE));
                holder.actionEdit.setEnabled(true);
                holder.actionEdit.setOnClickListener((view) -> {
                    if (hideEdit) return;

                    editRubricDialog = new EditRubricDialog(rubric.getId());
                    editRubricDialog.show();
                });
            }
            // imageView and favorite are looked up by the same view id, so tapping the star
            // toggles the favourite.
            holder.favorite.setOnClickListener((view) -> favorite(rubric));

            holder.textView.setVisibility(View.VISIBLE);
            holder.textView.setText(rubric.getName());

            holder.textView2.setVisibility(View.VISIBLE);
            holder.textView2.setText(rubric.getShortName());

            //rubric kitchen level
            if (holder.kitchenLevelTextView != null)
                for (KitchenLevel kitchenLevel : kitchenLevels)
                    if (kitchenLevel.getId() == rubric.getId_kitchen_level()) {
                        holder.kitchenLevelTextView.setVisibility(View.VISIBLE);
                        holder.kitchenLevelTextView.setEnabled(true);
                        holder.kitchenLevelTextView.setText(kitchenLevel.getName());

                        Drawable background = getResources().getDrawable(R.drawable.round_corner);
                        background.setColorFilter(Color.parseColor(kitchenLevel.getColor()), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        holder.kitchenLevelTextView.setBackground(background);
                        holder.kitchenLevelTextView.setTextColor(Color.WHITE);

                        break;
                    }

            //tva code
            if (holder.tvaCode != null) {
                holder.tvaCode.setVisibility(View.INVISIBLE);
                if(rubric.getSmTaxGroupings().isEmpty()){
                    for (TaxGrouping t : tvaCodes)
                        if (t.getId() == rubric.getDefaultTaxGrouping().getId()) {
                            holder.tvaCode.setEnabled(true);
                            holder.tvaCode.setText(t.getName());

                            Drawable background;
                            // getDrawable and getColor on a Context need API 23, so older devices
                            // use the Resources versions.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                background = ctx.getDrawable(R.drawable.round_corner);
                                background.setColorFilter(ctx.getColor(R.color.tvaCodeBackground), PorterDuff.Mode.SRC_ATOP);
                            } else {
                                background = getResources().getDrawable(R.drawable.round_corner);
                                background.setColorFilter(getResources().getColor(R.color.tvaCodeBackground), PorterDuff.Mode.SRC_ATOP);
                            }
                            holder.tvaCode.setBackground(background);
                            holder.tvaCode.setTextColor(getResources().getColor(R.color.black));
                            holder.tvaCode.setVisibility(View.VISIBLE);
                            break;
                        }
                }
            }

            //rubric color

            try {
                holder.colorView.setVisibility(View.VISIBLE);
                // An empty or null hex value falls back to the shared default rubric colour; a
                // string that Color.parseColor cannot read throws IllegalArgumentException, which
                // is logged.
                if (rubric.getHexadecimal() != null && !rubric.getHexadecimal().isEmpty()) {
                    holder.colorView.setColorFilter(Color.parseColor(rubric.getHexadecimal()));

                } else {
                    holder.colorView.setColorFilter(ctx.getResources().getColor(R.color.custom_view_all_rubric_background_color));
                }
            } catch (IllegalArgumentException e) {
                Debug.e(TAG, "IllegalArgumentException", e);
            }

            //is archived action

            if (rubric.getArchived() != 0) {
                holder.imageView.setVisibility(View.GONE);
                holder.favorite.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.favorite.setVisibility(View.VISIBLE);
            }

            holder.imageView.setVisibility(rubric.getArchived() != 0 ? View.GONE : View.VISIBLE);
            if (rubric.isFavorite()) {

                holder.imageView.setImageResource(R.drawable.ic_action_star);
                holder.imageView.setColorFilter(ctx.getResources().getColor(R.color.yellow), android.graphics.PorterDuff.Mode.SRC_ATOP);

            } else {
                holder.imageView.setImageResource(R.drawable.ic_action_star_disabled);
                holder.imageView.setColorFilter(ctx.getResources().getColor(R.color.dark_grey), android.graphics.PorterDuff.Mode.SRC_ATOP);
            }

            holder.layoutRubricChilds.setVisibility(View.GONE);

            // Only top-level rubrics are checked for children. When there are any, the kitchen,
            // tax and star views are hidden, the archive switch is disabled, and a new nested
            // adapter is built over the children read from the database.
            if (rubric.getId_parent() == 0) {
                List<Rubric> childs = MyApplication.getInstance().getDatabase().rubricHelper.getChildsObject(rubric.getId());

                if (!childs.isEmpty()) {

                    if (holder.kitchenLevelTextView != null) {
                        holder.kitchenLevelTextView.setVisibility(View.INVISIBLE);
                    }

                    if (holder.tvaCode != null) {
                        holder.tvaCode.setVisibility(View.INVISIBLE);
                    }

                    if (holder.imageView != null) {
                        holder.imageView.setVisibility(View.GONE);
                    }

                    holder.isArchive.setEnabled(false);

                    holder.layoutRubricChilds.setVisibility(View.VISIBLE);
                    // A fresh adapter is made on each bind, so the children are re-read from the
                    // database whenever the parent row is rebound, for example after list().
                    holder.adapter = new TwoLineAdapter(kitchenLevels, tvaCodes, childs);
                    holder.recyclerViewRubricChilds.setAdapter(holder.adapter);
                }
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Holds the views of one row; kitchenLevelTextView, tvaCode and actionEdit are checked for
         * null in onBindViewHolder before use.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public TextView textView;
            public TextView textView2;
            public ImageView imageView;
            public ImageView colorView;
            public ImageView actionRemove;
            public MaterialSwitch isArchive;
            public LinearLayout mainLayout;
            public ImageView favorite;
            public ImageView actionEdit;
            public TextView kitchenLevelTextView;
            public TextView tvaCode;
            public LinearLayout layoutRubricChilds;
            public RecyclerView recyclerViewRubricChilds;
            public TwoLineAdapter adapter;

            public ViewHolder(Context context, View v) {
                super(v);
                textView = (TextView) v.findViewById(R.id.adapter_datas_title);
                recyclerViewRubricChilds = v.findViewById(R.id.recyclerViewRubricChilds);
                // The nested list gets its layout manager once here; onBindViewHolder only sets
                // its adapter.
                recyclerViewRubricChilds.setLayoutManager(new LinearLayoutManager(context));
                layoutRubricChilds = v.findViewById(R.id.layoutRubricChilds);
                textView2 = (TextView) v.findViewById(R.id.adapter_datas_subtitle);
                kitchenLevelTextView = (TextView) v.findViewById(R.id.kitchen_level);
                tvaCode = (TextView) v.findViewById(R.id.tvaCodes);
                mainLayout = (LinearLayout) v.findViewById(R.id.mainLayout);
                imageView = (ImageView) v.findViewById(R.id.imageFavorite);
                colorView = (ImageView) v.findViewById(R.id.imageView1);
                actionRemove = (ImageView) v.findViewById(R.id.actionRemove);
                isArchive = (MaterialSwitch) v.findViewById(R.id.buttonIsArchive);
                favorite = (ImageView) v.findViewById(R.id.imageFavorite);
                actionEdit = (ImageView) v.findViewById(R.id.actionEdit);
            }
        }
    }

    /**
     * Reverses the archive flag on the server: archived 0 sends archive 1 and archived 1 sends
     * archive 0, along with the id and callback 1. The title is chosen from the current state, and
     * the reply goes to the shared handler.
     */
    private void archive(final Rubric rubric) {
        progressDialog.setTitle(getString((rubric.getArchived() == 0 ? R.string.is_archiving : R.string.is_activing)));
        progressDialog.show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", rubric.getId());
            jsonObject.put("callback", 1);
            jsonObject.put("archive", (rubric.getArchived() == 0 ? 1 : 0));

            Synchronization.operateNewAPI(this, "UPDATE", "/" + TYPE, handler, jsonObject, null);
        } catch (JSONException err) {
            AlertView.showError(R.string.retry, this);
        }
    }

    /**
     * On a multi-POS client it does nothing. Archiving an active rubric that still has products
     * first asks for confirmation, with the product count in the message. Reactivation, or
     * archiving a rubric with no products, goes straight to archive().
     */
    private void confirmArchive(final Rubric rubric) {

        if(MultiPosClientService.isMultiposClientActive(ctx)){
            return;
        }

        if (rubric.getArchived() == 0) {
            int countProduct = MyApplication.getInstance().getDatabase().productHelper.getProductCount(rubric.getId());
            if(countProduct > 0){
                AlertView.confirmAlert(R.string.ok, R.string.action_cancel,
                        getString(R.string.archive),
                        getString(R.string.confirm_archive, countProduct),
                        ctx,
                        () -> {
                            //archivage de la rubrique
                            archive(rubric);
                            return null;
                        }, null);
                return;
            }
        }

        archive(rubric);

    }

    /**
     * Favourites are stored only in the local database through rubricFavoriteHelper; no server
     * request is made. The in-memory flag is flipped and the list reloaded only when the helper
     * reports success.
     */
    private void favorite(Rubric rubric) {
        boolean newValue = !rubric.isFavorite();
        boolean result = MyApplication.getInstance().getDatabase().rubricFavoriteHelper.favorite(rubric.getId(), newValue);
        if (result) {
            rubric.setFavorite(newValue);
            list();
        }
    }

    /**
     * Clears and refills the list that the adapter holds, using getAll(-1, true), then redraws
     * every row. The edit dialog's sub-rubric choices use getAll(-1, false) instead.
     */
    public void list() {
        items.clear();
        items.addAll(MyApplication.getInstance().getDatabase().rubricHelper.getAll(-1, true));
        adapter.notifyDataSetChanged();
    }

}
