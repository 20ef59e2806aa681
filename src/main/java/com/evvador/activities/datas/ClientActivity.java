/*
 * Shows a paged grid of clients, filtered by a type spinner, a group spinner and submitted search
 * text, and loads it through LoadClientTask 48 rows at a time as the user scrolls. Tapping a
 * client either opens EditClientActivity or, in ticket mode, looks the client up and finishes with
 * its id as the result. Barcode scans and NFC card UIDs are resolved to a client by lookup tasks
 * and then take the same path through handleClient. Deletion and synchronization run outside the
 * UI and report through one main-looper Handler, whose callbacks dismiss the shared progress
 * dialog and then update the database, the list or the group spinner.
 */
package com.evvador.activities.datas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.BarcodeHandlerInterface;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.adapter.ClientRecyclerAdapter;
import com.evvador.asynctask.clients.GetClientIDTask;
import com.evvador.asynctask.clients.GetClientRefTask;
import com.evvador.asynctask.clients.GetFulleClientRefTask;
import com.evvador.asynctask.clients.LoadClientTask;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.datas.clients.Group;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.ListCountryToActivateDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.http._ClientSync;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.manager.ScannerManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.tools.nfc.NfcCallback;
import com.evvador.tools.nfc.NfcManager;
import com.evvador.utility.Debug;
import com.evvador.utility.EndlessRecyclerOnScrollListener;
import com.evvador.utility.ItemClickSupport;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import com.evvador.manager.RequestCodeManager;

/**
 * Receives scanned codes through _handleBarCode from BarcodeHandlerInterface, in addition to the
 * touch and NFC entry points.
 */
public class ClientActivity extends MyAppCompatActivity implements BarcodeHandlerInterface {

    public static final String TAG = "ClientActivity";

    protected Callable<Void> callable = null;
    protected GridLayoutManager linearLayoutManager;
    private ArrayList<Group> groups;
    private Spinner groupClientSpinner, typeClientSpinner;
    protected ArrayAdapter spinnerGroupsAdapter;
    protected boolean groupClientSpinnerInit, typeClientSpinnerInit;
    protected EndlessRecyclerOnScrollListener endlessRecycler;
    protected ClientRecyclerAdapter adapter;
    protected RecyclerView clientsList;
    private LoadClientTask loadTask;
    /**
     * Row index chosen by a long click for deletion. The handler's onDeleted removes the adapter
     * row at this index, so it must be set before the delete request goes out and stay unchanged
     * until the reply arrives.
     */
    private int currentDeletePosition = -99;
    private Bundle bundle;
    protected Context ctx;
    protected LinearLayout mainLayout;
    protected Message msg = null;
    protected ProgressDialog progressDialog;
    private Handler handler;
    protected String filter;
    protected ScannerManager scanner;
    /**
     * Both flags are read from the launching intent in onCreate. ticketMode becomes true whenever
     * any extras bundle is present, whatever keys it holds.
     */
    private boolean instantEdit = false,
            // Si vrai, la selection d'un client retourne l'id du client
            ticketMode = false;
    /**
     * Barcode passed in by the caller as "product_barcode". It is forwarded to the editor each
     * time one is opened from this screen.
     */
    private String barCode = null;
    /**
     * Computed once in onCreate. It decides whether NFC reading starts on each onStart, whether
     * the NFC menu item is shown and, together with the list preference, whether the list is
     * hidden.
     */
    private boolean isCashlessNFCAvailable;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_client);

        ctx = this;

        isCashlessNFCAvailable = NfcManager.isCashlessNFCAvailable(this);

        //activity toolbar
        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.clients);

        FloatingActionButton addClient = findViewById(R.id.addClient);
        typeClientSpinner = findViewById(R.id.typeClientSpinner);
        groupClientSpinner = findViewById(R.id.groupClientSpinner);

        // One dialog instance is shared by delete, synchronize and every handler callback, so each
        // callback checks isShowing before dismissing it.
        progressDialog = new ProgressDialog(this, getString(R.string.is_handling));


        //LAYOUT
        mainLayout = findViewById(R.id.mainLayout);

        //CASHLESS NFC CLIENT REF
        if (mainLayout != null && isCashlessNFCAvailable && !LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PREFERENCE_CASHLESS_LIST_CLIENTS, false)) {
            // With cashless NFC available and the list preference off, the list and the add button
            // are hidden. reset() returns early under the same test, so no page is ever requested
            // and the screen only serves card lookups.
            mainLayout.setVisibility(View.GONE);
            addClient.hide();
        }

        // Must run before any reset or onLoadMore, because both read groups at the group spinner's
        // selected position.
        loadGroups();

        // Any change of group restarts the list from page 0 through reset().
        groupClientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Debug.d(TAG, "groupClientSpinner onItemSelected");
                reset();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Entries come from the FilterTypeClient array. The selected index, not the text, is what
        // LoadClientTask receives as the type filter.
        ArrayAdapter spinnerTypeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.FilterTypeClient));
        typeClientSpinner.setAdapter(spinnerTypeAdapter);
        typeClientSpinner.setSelection(0, false);
        typeClientSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Debug.d(TAG, "typeClientSpinner onItemSelected");
                reset();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bundle = getIntent().getExtras();
        if (bundle != null) {
            instantEdit = bundle.getBoolean("instant_edit");
            // Extras only arrive from a caller that wants a client back, so their presence alone
            // switches on ticket mode.
            ticketMode = true;
            barCode = bundle.getString("product_barcode");

        }

        scanner = new ScannerManager();

        // In instant-edit mode no new client can be created from this screen.
        if (instantEdit) {
            addClient.hide();
        }

        // The position chosen in the FilterClient dialog becomes the editor's TYPE tab. The id -99
        // is not positive, so no CLIENT extra is sent and the editor starts a new client.
        addClient.setOnClickListener((view)->{

            new MyListDialog(this, MyListDialog.createArray(getResources().getStringArray(R.array.FilterClient))) {
                @Override
                public void onListItemClick(int position) {
                    ClientActivity.this._executeEditClient(-99, position);
                }

                @Override
                public void onListItemClick(ListDialogItem myListDialogItem) {

                }
            }.show();

        });


        //GRID
        clientsList = findViewById(R.id.listViewClients);
        // charge les clients par rapport au filtre
        loadTask = new LoadClientTask(this) {
            @Override
            public void onPostExecute(List<? extends Client> clients) {
                Debug.d(TAG, "onPostExecute() is called");

                // Offset 0 means the first page of a new query, so the old rows are cleared before
                // appending. Later pages keep what is already shown and add to it.
                if (this.getOffset() == 0) {

                    ClientActivity.this.getAdapter().getClients().clear();
                    ClientActivity.this.getAdapter().notifyDataSetChanged();
                }

                ClientActivity.this.getAdapter().getClients().addAll(clients);
                ClientActivity.this.getAdapter().notifyDataSetChanged();
            }

        };
        // Page size. With current_page 2, the task is asked for the third block of 48 clients.
        loadTask.setNbClientToLoad(48);

        // The column count comes from the grid_datas integer resource, so it can differ per device
        // configuration.
        linearLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.grid_datas), GridLayoutManager.VERTICAL, false);

        adapter = new ClientRecyclerAdapter(this, new ArrayList<>());

        endlessRecycler = new EndlessRecyclerOnScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int max_page) {
                if (current_page > 0) { // page 0 is loaded by reset()
                    Debug.d(TAG, "onLoadMore " + current_page + " / " + max_page);
                    // Uses the same type, group and filter as reset(), read again at scroll time,
                    // so later pages continue the query that page 0 started.
                    loadTask.getClients(typeClientSpinner.getSelectedItemPosition(), groups.get(groupClientSpinner.getSelectedItemPosition()).getId(), current_page, getFilter());
                }
            }
        };

        clientsList.setLayoutManager(linearLayoutManager);
        clientsList.setAdapter(adapter);
        clientsList.addOnScrollListener(endlessRecycler);

        ItemClickSupport.addTo(clientsList).setOnItemClickListener((recyclerView, position, v) -> {

            // Any exception while reading the tapped row or acting on it is only logged, and the
            // tap then has no visible effect.
            try {
                // Instant edit is tested first, so a caller that sets instant_edit always gets the
                // editor, even though ticket mode is also on.
                if (isInstantEdit()) {
                    _executeEditClient(adapter.getItem(position).getId(), 0);

                }
                // In ticket mode the click returns the client id to the caller (after the editor
                // with instant edit). Otherwise it opens the editor on the first tab.
                else if (isTicketMode()) {
                    _executeReturnClient(adapter.getItem(position).getId());

                } else {
                    _executeEditClient(adapter.getItem(position).getId(), 0);
                }
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
        });

        // In ticket mode a long click opens the editor instead of choosing the client. Otherwise
        // it starts a deletion.
        ItemClickSupport.addTo(clientsList).setOnItemLongClickListener((recyclerView, position, v) -> {
            if (isTicketMode()) {
                _executeEditClient(adapter.getItem(position).getId(), 0);
            } else {
                // Rows whose id is zero or negative are ignored, so nothing is deleted for them.
                if (adapter.getItem(position).getId() > 0) {
                    currentDeletePosition = position;

                    // The local database decides whether the client is still referenced. If it is,
                    // only an alert is shown and no request is sent.
                    if (!MyApplication.getInstance().getDatabase().clientHelper.isUsed(adapter.getItem(currentDeletePosition).getId())) {
                        _executeDelete(adapter.getItem(currentDeletePosition).getId());
                    } else {
                        AlertView.showAlert(getString(R.string.delete), getString(R.string.delete_not_authorized), this, null);
                    }
                }
            }
            // Returning true consumes the long click, so the normal click listener does not also
            // fire.
            return true;
        });

        // Built on the main looper, so these callbacks run on the UI thread even when the messages
        // come from the synchronization thread.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(this, progressDialog) {

            @Override
            public void onShowMessage(int errorID) {
                progressDialog.setTitle(ctx.getString(errorID));
            }

            @Override
            public void onAdded(JSONObject object) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                onDeleted(object);
            }

            @Override
            public void onDeleted(JSONObject object) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // The local row is removed by the id echoed in the server reply. The grid row
                    // at currentDeletePosition is dropped only when that local removal reports
                    // success.
                    boolean deleted = MyApplication.getInstance().getDatabase().clientHelper.remove(object.getLong("id"));
                    if (deleted) {
                        ClientActivity.this.getAdapter().getClients().remove(currentDeletePosition);
                        ClientActivity.this.getAdapter().notifyItemRemoved(currentDeletePosition);
                    }
                } catch (JSONException e) {
                    // A reply without an "id" field ends here with a generic retry alert, and the
                    // grid is left untouched.
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onAddError(JSONObject object) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    // Shows the server's own "message" text. If that field is missing, the generic
                    // retry text is shown instead.
                    AlertView.showAlert(getString(R.string.error), object.getString("message"), ctx, null);
                } catch (JSONException e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), ctx, null);
                }
            }

            @Override
            public void onSynchronizeError(JSONObject object) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ctx, null);

            }

            @Override
            public void onSynchronized(JSONObject object) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Debug.d(TAG, "onSynchronized");
                // Groups are reloaded before reset(), because reset() indexes the fresh groups
                // list by spinner position, and the synced data may have changed the groups.
                loadGroups();
                reset();
            }
        });
    }

    /**
     * Rebuilds the group list from the database and puts a pseudo-group with id -99 at index 0 for
     * "all groups". It then selects that entry, so spinner position 0 always means no group
     * filter.
     */
    private void loadGroups() {
        groups = MyApplication.getInstance().getDatabase().clientGroupHelper.get(false);
        groups.add(0, new Group(-99L, getString(R.string.all_client_groups).toUpperCase()));
        spinnerGroupsAdapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_dropdown_item, groups); //selected item will look like a spinner set from XML
        groupClientSpinner.setAdapter(spinnerGroupsAdapter);
        groupClientSpinner.setSelection(0, false);
    }

    public ClientRecyclerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Opens a date picker set to today. The picked UTC day is converted with Tools.dateFromUTC,
     * formatted as yyyy-MM-dd and sent to the account-balance API. A successful reply is handed to
     * the print service, and an error is silently ignored.
     */
    private void askAccountBalanceDate() {

        final MaterialDatePicker picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(Calendar.getInstance().getTime().getTime())
                .setTitleText(getString(R.string.accounts_credits).toUpperCase())
                .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                .build();


        picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                final Long mills = Tools.dateFromUTC(selection).getTime();
                Log.d("DatePicker Activity", "Date String = ${picker.headerText}:: Date epoch value = ${it}");
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(mills);
                final Date cal_dData2 = calendar.getTime();
                final String sData2 = Tools.millisToString(cal_dData2.getTime(), "yyyy-MM-dd");

                new ApiFulleAppsAsyncTask(ctx) {
                    @Override
                    public void onSuccess(JSONObject result) {
                        MyApplication.getInstance().getPrintService().accountBalance(result);
                    }

                    @Override
                    public void onError() {
                    }
                }.executeRoutine(new ApiFulleApps(ctx).getAccountBalance(sData2), null);
            }
        });


        picker.show(this.getSupportFragmentManager(), "HomeDatePickerDialog");
    }

    public String getFilter() {
        return filter;
    }

    public boolean isTicketMode() {
        return ticketMode;
    }

    public boolean isInstantEdit() {
        return instantEdit;
    }

    /**
     * Recharge la liste des clients par rapport au filtre de clients
     */
    public void reset() {
        Debug.d(TAG, "reset() is called");

        //CASHLESS NFC CLIENT REF
        if (isCashlessNFCAvailable && !LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.PREFERENCE_CASHLESS_LIST_CLIENTS, false)) {
            return;
        }

        // Sets the scroll listener back to page 0, so the next pages it reports are counted from 1
        // again. onLoadMore skips page 0 because this call already loads it.
        endlessRecycler.setCurrentPage(0);
        // Requests offset 0, so onPostExecute clears the old rows before adding the new ones.
        loadTask.getClients(typeClientSpinner.getSelectedItemPosition(), groups.get(groupClientSpinner.getSelectedItemPosition()).getId(), 0, getFilter());

    }

    @Override
    public void onStart() {
        super.onStart();
        Debug.d(TAG, "onStart() is called");

        // Runs on every start, including a return from the editor. NFC reading is relaunched and
        // the list is reloaded from page 0.
        if (isCashlessNFCAvailable) {
            launchNFC();
        }

        reset();

        // Keeps the soft keyboard closed when the screen appears, even if the search field had
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Asks for confirmation, then sends DELETE /clients with a body of {"id": id}. The reply comes
     * back through the handler's onDeleted or error callbacks, which close the progress dialog.
     */
    public void _executeDelete(final long id) {

        new ConfirmDialog(R.string.ok, R.string.action_cancel,
                getString(R.string.delete),
                getString(R.string.confirm_delete),
                this) {

            @Override
            public void onValid() {
                try {

                    progressDialog.setTitle(getString(R.string.is_removing));
                    progressDialog.show();

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", id);

                    Synchronization.operateNewAPI(ctx, "DELETE", "/clients", handler, jsonObject, null);

                } catch (Exception e) {
                    Debug.e("ConfirmDialog", "Exception " + e.getMessage());
                }
            }

            @Override
            public void onCancel() {

            }
        }.show();
    }

    /**
     * Active l'activity qui permet d'ajouter/modifier un client
     */
    public void _executeEditClient(long id, int defaultTab) {

        Intent intent = new Intent(this, EditClientActivity.class);
        if (barCode != null) {
            intent.putExtra("product_barcode", barCode);
        }

        intent.putExtra("TYPE", defaultTab);

        intent.putExtra("TICKET_MODE", ticketMode);

        // Only a positive id is sent as CLIENT. Without that extra the editor opens empty for a
        // new client.
        if (id > 0) {
            intent.putExtra("CLIENT", id);
        }
        // The editor's result returns to onActivityResult, which in ticket mode passes the client
        // id back to this screen's caller.
        startActivityForResult(intent, RequestCodeManager.PICK_CLIENT_REQUEST);


    }

    public void _executeReturnClient(long id) {

        // The task resolves the id first. onValidate then returns the id that was passed in, with
        // result code 9866, and closes this screen.
        new GetClientIDTask(id, this) {
            @Override
            public void onValidate(Client client) { // retourne l'id du client

                Intent data = new Intent();
                data.putExtra("CLIENT", id);
                ClientActivity.this.setResult(9866, data);
                ClientActivity.this.finish();

            }
        }.execute();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_accounts_credits);
        if (menuItem != null) {
            // The accounts-credits entry is shown only when the "enable_payment_-30" preference is
            // true.
            menuItem.setVisible(LocalPreferenceManager.getInstance(ctx).getBoolean("enable_payment_-30", false));
        }

        menuItem = menu.findItem(R.id.menu_nfc);
        if (menuItem != null) {
            menuItem.setVisible(isCashlessNFCAvailable);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_list_client, menu);


        // The search box sets the filter that reset() and every later page request pass to
        // LoadClientTask.
        MenuItem item = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) item.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Debug.d(TAG, "onQueryTextSubmit() is called / query = " + query);
                // The query is trimmed and upper-cased in the default locale before filtering. For
                // example, " dupont " becomes "DUPONT".
                filter = query.trim().toUpperCase(Locale.getDefault());
                reset();

                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Debug.d(TAG, "onQueryTextChange() is called / newText = " + newText);

                // Typing changes nothing: the filter, which the next pages also read, changes on
                // submit, or when the box is emptied so that the full list comes back.
                if (newText.length() == 0) {
                    filter = newText.trim().toUpperCase(Locale.getDefault());
                    reset();
                }

                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item id, matched or not, falls through to return true, so each selection counts as
        // handled.
        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow behaves like the back button.
                super.onBackPressed();
                return true;

            case R.id.menu_synchronize:

                synchronize();

                return true;

            case R.id.menu_accounts_credits:

                askAccountBalanceDate();

                return true;

            case R.id.list_country:

                ListCountryToActivateDialog.Companion.newInstance().show(this.getSupportFragmentManager(), "ListCountryToActivateDialog");
                return true;

            // Starts a card read on demand, in addition to the automatic launch in onStart.
            case R.id.menu_nfc:
                launchNFC();
                return true;

        }

        return true;
    }

    /**
     * Starts an NFC read. A UID read from a card goes to _handleNFC, and a failed read shows a
     * short toast.
     */
    private void launchNFC() {
        Debug.d(TAG, "launchNFC() is called");

        NfcManager.execute(ClientActivity.this, new NfcCallback() {
            @Override
            public void onSuccess(String uid) {
                _handleNFC(uid);
            }

            @Override
            public void onFailed() {
                Debug.d(TAG, "onFailed() is called");
                // Posted with runOnUiThread, so the toast is shown from the UI thread whichever
                // thread reports the failure.
                runOnUiThread(() -> Toast.makeText(ClientActivity.this.ctx.getApplicationContext(), getString(R.string.nfc_error_card), Toast.LENGTH_SHORT).show());
            }
        });
    }


    /**
     * Shows the progress dialog, then runs client synchronization on a new thread with the shared
     * handler, which receives the outcome. If the sync call throws, the thread sends message code
     * 50 to that handler instead of letting the exception escape.
     */
    public void synchronize() {

        progressDialog.show();
        progressDialog.setTitle(getString(R.string.synchronization_in_progress));

        new Thread() {
            @Override
            public void run() {

                try {
                    _ClientSync.execute(ctx, new MyHttpConnection(ctx), handler, true);
                } catch (Exception e) {

                    handler.sendMessage(handler.obtainMessage(50, null));
                }

            }
        }.start();
    }

    /**
     * Shared by barcode and NFC lookups. In ticket mode the found client is returned to the
     * caller, otherwise it opens in the editor on the first tab.
     */
    private void handleClient(Client client) {
        if (ticketMode) {
            _executeReturnClient(client.getId());
        } else {
            _executeEditClient(client.getId(), 0);
        }
    }

    @Override
    public void _handleBarCode(String sequence) {
        Debug.d(TAG, "_handleBarCode() is called" + sequence);


        // Barcodes in the Fulle client format are resolved by GetFulleClientRefTask. An unknown
        // code there only raises an alert.
        if (Tools.isFulleClientBarcode(sequence)) {

            new GetFulleClientRefTask(sequence, ctx) {
                @Override
                public void onValidate(Client associedClient) {

                    if (associedClient != null) {
                        handleClient(associedClient);
                    } else {
                        AlertView.showAlert(sequence, ctx.getString(R.string.unknow_barcode_client), ctx, null);
                    }
                }
            }.execute();

        } else {
            // Other barcodes are resolved by GetClientRefTask. When no client matches, the user
            // picks a client type to create a new client with this barcode already filled in.
            new GetClientRefTask(sequence, true, this) {
                @Override
                public void onValidate(Client associedClient) {
                    if (associedClient != null) {
                        Debug.d(TAG, "associed != null");
                        handleClient(associedClient);
                    } else {
                        Debug.d(TAG, "MyListDialog");
                        new MyListDialog(ctx, MyListDialog.createArray(ClientActivity.this.getResources().getStringArray(R.array.FilterClient))) {
                            @Override
                            public void onListItemClick(int position) {
                                // Unlike _executeEditClient, this intent carries no TICKET_MODE
                                // extra. The scanned sequence, not the caller's barCode, is sent
                                // as the product barcode.
                                Intent intent = new Intent(ctx, EditClientActivity.class);
                                intent.putExtra("product_barcode", sequence);
                                intent.putExtra("TYPE", position);
                                ClientActivity.this.startActivityForResult(intent, RequestCodeManager.PICK_CLIENT_REQUEST);
                            }

                            @Override
                            public void onListItemClick(ListDialogItem dialogItem) {

                            }
                        }.show();
                    }
                }
            }.execute();
        }

    }

    public void _handleNFC(String sequence) {
        // Card UIDs are resolved only when the merchant account has the cashless option. Otherwise
        // a read card is ignored.
        if (MerchantAccount.Companion.getInstance().hasCashlessOption()) {

            new GetClientRefTask(sequence, false, this) {
                @Override
                public void onValidate(Client associedClient) {
                    if (associedClient != null) {
                        handleClient(associedClient);
                    } else {
                        // When no client is linked to the card, a toast is posted to the UI thread
                        // and nothing else changes.
                        runOnUiThread(() -> Toast.makeText(ClientActivity.this.ctx.getApplicationContext(), getString(R.string.no_associated_client), Toast.LENGTH_SHORT).show());
                    }
                }
            }.execute();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result carries the id of the client
        if (requestCode == RequestCodeManager.PICK_CLIENT_REQUEST && ticketMode && data != null) {
            _executeReturnClient(data.getLongExtra("CLIENT", -1));
        }
    }

}
