/*
 * Shows the ticket history by hosting a HistoryFragment and forwarding search queries from the
 * action bar to it. A static `current` ticket is shared with other code; when a client-pick result
 * comes back, a ticket that has no client gets the picked one and is saved. The user is then
 * offered a dialog to generate the invoice or to edit the payments in MovementActivity. When that
 * payment edit reports changed payments, the fragment is refreshed. Enter and search key presses
 * also submit the search text.
 */
package com.evvador.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.activities_procedure.HistoryProcedure;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.clients.Client;
import com.evvador.datas.country.CountrySpecification;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.fragments.HistoryFragment;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.SnackBarWrapper;
import com.evvador.utility.drawer_utility.MyIcons;

import java.util.ArrayList;
import com.evvador.manager.RequestCodeManager;

/**
 * Activité affichant l'historique des tickets.
 */
public class HistoryActivity extends MyAppCompatActivity implements KeyEvent.Callback {

    /**
     * Static, so it is shared across instances and with other classes; onActivityResult only acts
     * on it when it is non-null and has no client yet.
     */
    public static NoteTicket current = null;
    public static final String TAG = "HistoryActivity";

    /**
     * Set in onCreate, either newly created or looked up by tag after recreation.
     */
    private HistoryFragment fragment;

    /**
     * Delegates to the fragment, so it needs onCreate to have set the fragment first.
     */
    public HistoryProcedure getHistoryProcedure() {
        return fragment.getHistoryProcedure();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set View
        setContentView(R.layout.activity_history);

        // On first creation a new fragment is added. After recreation the fragment manager
        // restores it, so it is found again under the same "historyFragment" tag instead of adding
        // a second copy.
        if (savedInstanceState == null) {
            // Create new History Fragment
            fragment = HistoryFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.history_fragment, fragment, "historyFragment")
                    .commit();
        } else {
            // Retrieve History Fragment
            fragment = (HistoryFragment) getSupportFragmentManager()
                    .findFragmentByTag("historyFragment");
        }

    }

    /**
     * Only assigned in onCreateOptionsMenu, so it stays null until the options menu has been
     * created.
     */
    private SearchView searchView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu to use in the action bar
        getMenuInflater().inflate(R.menu.menu_history, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) searchItem.getActionView();

        searchView.setQueryHint(getString(R.string.search_by_history));
        // Ties the view to this activity's searchable configuration, so a search it launches uses
        // this component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Debug.e("onQueryTextSubmit", query);

                queryOnFragement(query);

                // Returning false leaves the SearchView's default submit action in place after the
                // query has been forwarded to the fragment.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Debug.e("j'appuye sur la touche : ", newText);
                // Typing is only logged; nothing is filtered until the query is submitted.
                return false;
            }
        });


        searchView.clearFocus();
        // Keeps the search field expanded instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false);

        return true;
    }

    /**
     * Lance la recherche via le Fragment.
     * @param query requète à exécuter
     */
    private void queryOnFragement(String query) {
        fragment.onClickOnSearch(query);
        // Empties the field without submitting it (false) and drops focus, so the next search
        // starts from a blank field.
        searchView.setQuery("",false);
        searchView.clearFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button behaves exactly like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_help) {

            MyAlertDialog help = new MyAlertDialog(getString(R.string.help), getString(R.string.help_local_history), this, true, null);
            help.show();
            return true;
        }

        // Reads the query from the activity's own intent, but only when that intent carries
        // ACTION_SEARCH.
        if (id == R.id.menu_search) {
            Intent intent = getIntent();
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                String query = intent.getStringExtra(SearchManager.QUERY);
                fragment.onClickOnSearch(query);

            }
        }

        // Every item, including unknown ones, is reported as handled.
        return true;
    }

    @Override
    public void onStart() {
        Debug.d(TAG, "onStart() is called");
        // The shared snackbar invoice value is reset before the base class's onStart runs.
        SnackBarWrapper.SNACKBAR_INVOICE = -99L;
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A null data intent, such as from a cancelled pick, does nothing.
        if(requestCode == RequestCodeManager.PICK_CLIENT_REQUEST
                && data != null) {

            // The client is looked up by the cloud id in the "CLIENT" extra. When the extra is
            // missing, the lookup uses -1L.
            Client client = MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(data.getLongExtra("CLIENT", -1L));
            if(client == null) return;

            // An existing client on the ticket is never overwritten.
            if(current == null || current.getClient() != null) return;

            HistoryActivity.current.setClient(client);
            // The new client is saved first, and only then is the list told to redraw.
            MyApplication.getInstance().getDatabase().noteHelper.updateClient(HistoryActivity.current);

            fragment.getAdapterForTickets().notifyDataSetChanged();

            // Propose de générer la facture directement
            ArrayList<MyListDialog.MyListOption> options = new ArrayList<>();
            // The invoice option is only offered when the country rules allow invoicing. Editing
            // payments is always offered.
            if(CountrySpecification.canInvoice())
                options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_GENERATE_INVOICE, getString(R.string.generate_invoice), null, MyIcons.Companion.getPrint()));
            options.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.CONTEXT_EDIT_PAYMENT, getString(R.string.edit_payment), null, MyIcons.Companion.getEditSquare()));

            MyListDialog mld = new MyListDialog(this, options) {
                @Override
                public void onListItemClick(int position) {
                    // The received value is compared with the option context constants to choose
                    // between invoicing and payment editing.
                    if(position == MyListDialog.MyListOption.CONTEXT_GENERATE_INVOICE)
                        HistoryActivity.this.fragment.getAdapterForTickets().preCreateInvoice(HistoryActivity.current);
                    else if(position == MyListDialog.MyListOption.CONTEXT_EDIT_PAYMENT) {
                        Intent intent = new Intent(getContext(), MovementActivity.class);
                        intent.putExtra("TICKET", HistoryActivity.current.getIdTicket());
                        intent.putExtra("EDIT_MODE", 1);
                        // Opens MovementActivity in edit mode (1) for the current ticket. Its
                        // result comes back below under EDIT_PAYMENT_TICKET.
                        HistoryActivity.this.startActivityForResult(intent, RequestCodeManager.EDIT_PAYMENT_TICKET);
                    }
                }

                // Choosing an item through this overload does nothing.
                @Override
                public void onListItemClick(ListDialogItem item) {}
            };
            mld.show();
        }
        else if(requestCode == RequestCodeManager.EDIT_PAYMENT_TICKET && resultCode == MovementActivity.RESULT_PAYMENTS_CHANGED && fragment != null) {
            // On rafraichit la présentation
            Debug.d(TAG, "RequestCodeManager.EDIT_PAYMENT_TICKET");
            // The success toast and refresh only happen when MovementActivity reports that
            // payments changed and the fragment exists.
            Toast.makeText(this, R.string.operation_success, Toast.LENGTH_SHORT).show();
            fragment.onRefresh();
        }
    }

    /* Lance la recherche lors de l'appui sur la touche entrée/recherche */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events of Enter or Search are consumed here. Key-up events and all other
        // keys go to the base class, whose dispatchKeyEvent also treats Enter as the end of a
        // barcode sequence.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_SEARCH:
                case KeyEvent.KEYCODE_ENTER:
                    queryOnFragement(searchView.getQuery().toString());
                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

}
