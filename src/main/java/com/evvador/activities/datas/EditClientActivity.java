/*
 * Edits an existing client or creates a new one. The client id and a product barcode are read from
 * the launch extras, and each onStart loads the client from the local database and rebuilds a
 * ViewPager of tab fragments, with matching drawer items. Tabs other than general and addresses
 * depend on licence checks, local preferences and merchant options. The floating button either
 * saves the form, sending ADD or UPDATE to /clients through a main-looper handler, or adds an
 * address. On a successful add the client is stored locally and its id is returned with result
 * code 9866, while barcodes from NFC fill the client reference only when it is empty.
 */
package com.evvador.activities.datas;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvador.R;
import com.evvador.activities.AdvancePaymentActivity;
import com.evvador.activities.BarcodeHandlerInterface;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.fragments.EditClientAddressesFragment;
import com.evvador.fragments.EditClientAdvancePaymentFragment;
import com.evvador.fragments.EditClientBookingFragment;
import com.evvador.fragments.EditClientCreditFragment;
import com.evvador.fragments.EditClientGeneralFragment;
import com.evvador.fragments.EditClientHistoryFragment;
import com.evvador.fragments.EditClientPictureFragment;
import com.evvador.fragments.EditHistoryFidelity;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.nfc.NfcCallback;
import com.evvador.tools.nfc.NfcManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.drawer_utility.MyDrawerUtility;
import com.evvador.utility.drawer_utility.MyIcons;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditClientActivity extends MyAppCompatActivity implements BarcodeHandlerInterface{

    
    public static final String TAG = "EditClientActivity";
    /**
     * Tab identifiers, used both as drawer item identifiers and as adapter identifiers; they are
     * not page positions, so with only GENERAL, ADDRESSES and HISTORY present, HISTORY (4) sits at
     * position 2.
     */
    public static final int GENERAL = 0;
    public static final int ADDRESSES = 1;
    public static final int CAGNOTTE = 2;
    public static final int CREDIT = 3;
    public static final int HISTORY = 4;
    public static final int FIDELITY = 5;
    public static final int GALLERY = 6;
    public static final int BOOKINGS = 7;

    /**
     * Stays null for a new client or when no local client matches the opened id; set only in
     * initialize.
     */
    private Client clientToEdit;
    private Context context;
    protected FloatingActionButton floatingButton;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * Created once per activity instance and re-added to a fresh adapter on every onStart, so
     * their arguments are reset each time.
     */
    protected final EditClientGeneralFragment editClientGeneralFragment = new EditClientGeneralFragment();
    private final EditClientHistoryFragment editClientHistoryFragment = new EditClientHistoryFragment();
    private final EditClientCreditFragment editClientCreditFragment = new EditClientCreditFragment();
    private final EditClientAdvancePaymentFragment editClientAdvancePaymentFragment = new EditClientAdvancePaymentFragment();
    private final EditClientAddressesFragment editClientAddressesFragment = new EditClientAddressesFragment();
    private final EditHistoryFidelity editHistoryFidelity = new EditHistoryFidelity();
    private MaterialDrawerSliderView myDrawer;
    private DrawerLayout drawerLayout;
    /**
     * Read from the "CLIENT" extra; stays 0 without extras, which makes initialize skip the
     * database lookup.
     */
    private long id_client_open;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private ProgressDialog progressDialog;
    private Handler handler;
    /**
     * Read from the "product_barcode" extra and forwarded to tab fragments through their argument
     * bundle.
     */
    private String barcode ;

    public Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_client);
        context = this;
        final MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        myDrawer = findViewById(R.id.slider);
        floatingButton = findViewById(R.id.addClient);
        viewPager = findViewById(R.id.viewpager) ;
        // Shared with the response handler, which dismisses it when an add succeeds or fails.
        progressDialog = new ProgressDialog(EditClientActivity.this, null);

        drawerLayout = findViewById(R.id.root);
        // Only when the layout contains a DrawerLayout is a drawer toggle created; later methods
        // check actionBarDrawerToggle for null for that reason.
        if (drawerLayout != null) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.material_drawer_open, R.string.material_drawer_close);
            actionBarDrawerToggle.setDrawerIndicatorEnabled(true);
            drawerLayout.addDrawerListener(actionBarDrawerToggle);
        } else {
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Maps the clicked item's identifier to a page position; an unknown identifier yields -1,
        // which ViewPager clamps to the first page. Returning false leaves the event to the
        // drawer's default handling. Relies on adapter having been built in onStart.
        myDrawer.setOnDrawerItemClickListener((view, drawerItem, position) -> {
            Debug.d(TAG,"setOnDrawerItemClickListener() is called");
            Debug.d(TAG,"position = " + position);
            Debug.d(TAG,"getIdentifier = " + drawerItem.getIdentifier());
            viewPager.setCurrentItem(adapter.getPositionWithIdentifier(drawerItem.getIdentifier()), false);
            return false;
        });

        // get Bundle of the formal intent
        Bundle bundle = getIntent().getExtras();
        // Null extras mean no client id, so the screen opens as a new-client form.
        if (bundle != null) {
            // get client ID
            this.id_client_open = bundle.getLong("CLIENT", Client.UNDEFINED_ID);
            this.barcode = bundle.getString("product_barcode");
        }

        // The action depends on the fragment type of the current page; on other pages the button
        // is hidden and a click does nothing.
        floatingButton.setOnClickListener(v -> {
            if(adapter.getItem(viewPager.getCurrentItem()) instanceof EditClientGeneralFragment){
                _executeEditClient();
            }else if(adapter.getItem(viewPager.getCurrentItem()) instanceof EditClientAddressesFragment){
                editClientAddressesFragment.editAddress(null);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                Debug.d(TAG,"onPageSelected() is called");
                Debug.d(TAG,"position = " + position);
                try{

                    // Selects the drawer item whose identifier matches the page; any exception
                    // from the lookup is only logged so the button update below still runs.
                    myDrawer.setSelectedItemPosition(0);
                    myDrawer.setSelection(adapter.getCONTENT().get(position).identifier, false);
                }catch(Exception e){
                    Debug.e(TAG,"Exception = "+e.getMessage());
                }

                // The general page shows a check icon for saving, the addresses page an add icon,
                // and every other page hides the button.
                if(adapter.getItem(position) instanceof EditClientGeneralFragment){
                    floatingButton.setImageResource(R.drawable.ic_action_check_light);
                    floatingButton.show();
                }else if(adapter.getItem(position) instanceof EditClientAddressesFragment){
                    floatingButton.setImageResource(R.drawable.ic_action_new);
                    floatingButton.show();
                }else{
                    floatingButton.hide();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Server responses are delivered on the main thread; only add success and add error are
        // handled, the other callbacks do nothing.
        handler = new Handler(Looper.getMainLooper(), new EditDataHandler(EditClientActivity.this,progressDialog, true) {



            @Override
            public void onAdded(JSONObject result) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                Client client;
                try {
                    // The saved client is rebuilt from the response's "object" field; a failure in
                    // parsing, local insert or returning shows a generic retry alert.
                    client = new Client(result.getJSONObject("object")); // we create a client object with the server response
                    MyApplication.getInstance().getDatabase().clientHelper.insert(client);
                    // Hands the stored id back to the caller and leaves the screen.
                    _executeReturnClient(client.getId());
                } catch (Exception e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_retry), EditClientActivity.this, null);
                }

            }

            @Override
            public void onSynchronized(JSONObject result) {}

            @Override
            public void onDeleted(JSONObject result) {}

            @Override
            public void onSynchronizeError(JSONObject result) {}

            @Override
            public void onAddError(JSONObject result) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    // error code -17: the reference is cleared
                    if(result != null && result.getInt("code") == -17) {
                        _handleBarCode("");
                    }
                    AlertView.showAlert(getString(R.string.error), MyHttpConnectionError.getErrorClientAPI(context, result.getString("message")), EditClientActivity.this, null);
                } catch (Exception e) {
                    AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), EditClientActivity.this, null);
                }
            }

            @Override
            public void onShowMessage(int message) {}
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the hamburger indicator with the drawer state restored after creation.
        if (actionBarDrawerToggle != null)
            actionBarDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actionBarDrawerToggle != null)
            actionBarDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Rebuilds the adapter and the drawer list from scratch on each call, so the drawer is cleared
     * first; the order of addFragment calls fixes page positions, and drawer items are appended in
     * the same order.
     */
    private void setUpFragments(){
        adapter = new ViewPagerAdapter(context, getSupportFragmentManager());
        myDrawer.getItemAdapter().clear();

        Bundle dataBundle = new Bundle();
        // One bundle shared by all optional tabs, carrying the client id (-1 for a new client) and
        // the barcode.
        dataBundle.putLong("CLIENT", clientToEdit != null ? clientToEdit.getId() : -1);
        dataBundle.putString("product_barcode", barcode);

        // indicate to EditClientGeneralFragment to use the client ID from the bundle of the formal intent;
        editClientGeneralFragment.setArguments(getIntent().getExtras());
        adapter.addFragment(editClientGeneralFragment, GENERAL);

        SectionDrawerItem sectionDrawerItem = new SectionDrawerItem();
        sectionDrawerItem.setName(new StringHolder(context.getString(R.string.informations)));
        myDrawer.getItemAdapter().add(sectionDrawerItem);

        myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(context,R.string.general,new IconicsImageHolder(GoogleMaterial.Icon.gmd_person_outline), (long) GENERAL,false));
        // add tab address
        if(clientToEdit != null && clientToEdit.getId() > 0){
            // The addresses tab gets its own bundle holding only the client id, without the
            // barcode.
            Bundle dataBundle2 = new Bundle();
            dataBundle2.putLong("CLIENT", clientToEdit.getId());
            editClientAddressesFragment.setArguments(dataBundle2);
            adapter.addFragment(editClientAddressesFragment,ADDRESSES);
            myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(context,R.string.addresses,new IconicsImageHolder(GoogleMaterial.Icon.gmd_home_work), (long) ADDRESSES,false));
        }

        myDrawer.getItemAdapter().add(new DividerDrawerItem());



        // The remaining tabs exist only for a client already saved with a positive id.
        if(clientToEdit != null && clientToEdit.getId() > 0){

            // Needs both the licence feature and the local preference, which counts as false when
            // unset.
            if(LicenceManager.hasAdvancePaymentManagement(context)
                    && LocalPreferenceManager.getInstance(this).getBoolean("enable_payment_-15", false))
            {
                // add tab cagnotte
                editClientAdvancePaymentFragment.setArguments(dataBundle);
                adapter.addFragment(editClientAdvancePaymentFragment,CAGNOTTE);
                myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(context,R.string.client_account,new IconicsImageHolder(GoogleMaterial.Icon.gmd_credit_card), (long) CAGNOTTE,false));
            }

            if(LicenceManager.hasCreditManagement(context)
                    && LocalPreferenceManager.getInstance(this).getBoolean("enable_payment_-30", false))
            {
                // add tab credit
                editClientCreditFragment.setArguments(dataBundle);
                adapter.addFragment(editClientCreditFragment,CREDIT);
                myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(context,R.string.client_sold,new IconicsImageHolder(GoogleMaterial.Icon.gmd_request_quote), (long) CREDIT,false));
            }

            // History, fidelity and gallery all require the "premium" licence level; fidelity also
            // needs the FIDELITY_GESTION option.
            if(MerchantAccount.Companion.getInstance().getLicence().getLevel().equals("premium")){
                // add tab history
                editClientHistoryFragment.setArguments(dataBundle);
                adapter.addFragment(editClientHistoryFragment,HISTORY);
                myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(context,R.string.history_tickets, MyIcons.Companion.getHistory(), (long) HISTORY,false));
            }

            if(MerchantAccount.Companion.getInstance().getLicence().getLevel().equals("premium") && MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION")){
                editHistoryFidelity.setArguments(dataBundle);
                adapter.addFragment(editHistoryFidelity,FIDELITY);
                myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(context,R.string.fidelity,new IconicsImageHolder(GoogleMaterial.Icon.gmd_loyalty), (long) FIDELITY,false));
            }

            if(MerchantAccount.Companion.getInstance().getLicence().getLevel().equals("premium")){
                // add gallery
                EditClientPictureFragment editClientPictureFragment = new EditClientPictureFragment();
                editClientPictureFragment.setArguments(dataBundle);
                adapter.addFragment(editClientPictureFragment,GALLERY);
                myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(context,R.string.gallery,new IconicsImageHolder(GoogleMaterial.Icon.gmd_collections), (long) GALLERY,false));
            }

            // Bookings depend only on the RESERVE_GESTION option, not on the licence level.
            if(MerchantAccount.Companion.getInstance().hasOption("RESERVE_GESTION")){
                // add tab bookings
                EditClientBookingFragment editClientFragment = new EditClientBookingFragment();
                editClientFragment.setArguments(dataBundle);
                adapter.addFragment(editClientFragment, BOOKINGS);
                myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(context,R.string.bookings,new IconicsImageHolder(GoogleMaterial.Icon.gmd_collections), (long) BOOKINGS,false));
            }
        }

        // Selects the GENERAL item (identifier 0) without firing the click listener, so the page
        // is not changed here.
        if(!myDrawer.getItemAdapter().getItemList().isEmpty())
            myDrawer.setSelection(0L,false);
        viewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
    }

    /**
     * Looks up the client by cloud id only when the id is positive, then sets the title to the
     * client name or "new client" in upper case; the options menu is invalidated so the advance
     * payment item is re-evaluated.
     */
    public void initialize() {
        if (this.id_client_open > 0) {
            clientToEdit = MyApplication.getInstance().getDatabase().clientHelper.getByCloudID(this.id_client_open);
        }

        if(clientToEdit != null){
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(clientToEdit.toString().toUpperCase(Locale.getDefault()));
            invalidateOptionsMenu();
        } else {
            if (getSupportActionBar() != null)
                getSupportActionBar().setTitle(getString(R.string.new_client).toUpperCase(Locale.getDefault()));
        }
    }

    /**
     * initialize must run before setUpFragments because the tab set depends on clientToEdit; both
     * rerun every time the activity becomes visible again, for example after returning from
     * AdvancePaymentActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        initialize();
        setUpFragments();
    }

    /**
     * Takes the client from the general form and, for an existing client, copies its id and both
     * credit amounts from the stored copy so the form does not overwrite them. A JSON error while
     * adding "callback" or the attributes is only printed, and the request is still sent.
     */
    public void _executeEditClient(){
        Client clientToAddOrUpdate = editClientGeneralFragment.getClient();

        if (clientToEdit != null){
            clientToAddOrUpdate.setId(clientToEdit.getId());
            clientToAddOrUpdate.setCreditAmount(clientToEdit.getCreditAmount());
            clientToAddOrUpdate.setCreditFidelityAmount(clientToEdit.getCreditFidelityAmount());
        }

        JSONObject clientJSON = clientToAddOrUpdate.toJSON();
        try {
            clientJSON.put("callback", "1");

            JSONArray attributes = editClientGeneralFragment.getAttributesClients();
            if (attributes != null){
                Debug.d(TAG,attributes.toString());
                clientJSON.put("client_attributes", attributes);
            }
        }catch(JSONException e1){
            e1.printStackTrace();
        }
        // A positive id means update; otherwise, as for a new client with no id set by the form,
        // the method is ADD and the title reads "adding in progress".
        String methods = clientToAddOrUpdate.getId() > 0 ? "UPDATE" : "ADD";
        if(clientToAddOrUpdate.getId() > 0) {
            progressDialog.setTitle(getString(R.string.is_editing));
            progressDialog.show();
        }else {
            progressDialog.setTitle(getString(R.string.adding_in_progress));
            progressDialog.show();
        }
        // The response arrives asynchronously through handler, which also dismisses the dialog
        // shown above.
        Synchronization.operateNewAPI(this, methods, "/clients", handler, clientJSON, null);
    }

    /**
     * Returns the id under "CLIENT" with result code 9866. Because onBackPressed is used, an open
     * drawer is closed instead of finishing the activity.
     */
    public void _executeReturnClient(long idClient){
        Intent resultIntent = new Intent();
        resultIntent.putExtra("CLIENT", idClient);
        setResult(9866, resultIntent);
        onBackPressed();
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Debug.d(TAG,"onPrepareOptionsMenu() is called");
        // The advance payment item starts hidden and is shown only for a saved client when the
        // "enable_payment_-15" preference is on.
        MenuItem item = menu.findItem(R.id.menu_add_advance_payment);
        if(item != null){
            item.setVisible(false);
            if(clientToEdit != null && clientToEdit.getId() > 0
                    && LocalPreferenceManager.getInstance(this).getBoolean("enable_payment_-15", false))
            {
                item.setVisible(true);
            }
        }
        MenuItem nfcItem = menu.findItem(R.id.menu_nfc);
        if (nfcItem != null){
            // The NFC item is visible only when cashless NFC is available on this device.
            nfcItem.setVisible(NfcManager.isCashlessNFCAvailable(this));
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.menu_edit_client);
        return true;
    }

    /**
     * Si le drawer est ouvert, onBackPressed ferme le drawer
     */
    @Override
    public void onBackPressed() {
        // Without a DrawerLayout, the default back handling always runs.
        if (drawerLayout != null)
            if (drawerLayout.isDrawerOpen(myDrawer)){
                drawerLayout.closeDrawer(myDrawer);
            } else {
                super.onBackPressed();
            }
        else super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem titem) {
        // The toggle gets the first chance at the click and consumes the home button while its
        // drawer indicator is enabled, so the home branch below is reached mainly when no drawer
        // layout exists.
        if (actionBarDrawerToggle != null) {
            if (actionBarDrawerToggle.onOptionsItemSelected(titem)) {
                return true;
            }
        }

        int id = titem.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.menu_add_advance_payment) {
            Intent i = new Intent(this, AdvancePaymentActivity.class);
            // Reached only when the item is visible, which requires clientToEdit to be non-null
            // with a positive id.
            i.putExtra("CLIENT", clientToEdit.getId());
            startActivity(i);
            return true;
        }

        if (id == R.id.menu_nfc) {
            onNfcButton();
            return true;
        }

        return super.onOptionsItemSelected(titem);
    }

    /**
     * Keeps parallel lists indexed by page position: the fragment at each position and a
     * TabHomeItem holding its tab identifier.
     */
    private static class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList    = new ArrayList<>();
        private final List<String>   mFragmentTitleList = new ArrayList<>();
        private final List<TabHomeItem> CONTENT = new ArrayList<>();


        public static class TabHomeItem{
            public int identifier;
            public TabHomeItem(int identifier) {
                this.identifier = identifier;
            }
        }
        public List<TabHomeItem> getCONTENT(){
            return CONTENT;
        }

        private ViewPagerAdapter(Context context, FragmentManager manager) {
            // Only the current page's fragment is moved to the resumed state; the others stay
            // started.
            super(manager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Linear search over page positions returning -1 when absent; with tabs GENERAL, ADDRESSES
         * and HISTORY, identifier 4 returns 2.
         */
        public int getPositionWithIdentifier(long identifier){
            for(int i=0; i < CONTENT.size(); i++)
                if(CONTENT.get(i).identifier == identifier) return i;
            return -1 ;
        }

        /**
         * Appends to both lists together so the identifier at index i always describes the
         * fragment at page i.
         */
        private void addFragment(Fragment fragment, int identifier) {
            CONTENT.add(new TabHomeItem(identifier));
            mFragmentList.add(fragment);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }



    }

    /**
     * Does nothing when the form has no client. An empty barcode clears the reference. A non-empty
     * one is applied only if the reference is empty, and then a confirmation toast is shown; if a
     * reference already exists, an "impossible operation" toast is shown and the reference is
     * kept.
     */
    @Override
    public void _handleBarCode(String barcode) {
        if (this.editClientGeneralFragment.getClient() != null){
            if (barcode.isEmpty()){
                this.editClientGeneralFragment.getClient().setReference("");
            } else {
                if (this.editClientGeneralFragment.getClient().getReference().isEmpty()){
                    this.editClientGeneralFragment.getClient().setReference(barcode);
                    Toast.makeText(this, getResources().getString(R.string.reference_changed), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.impossible_operation), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Results from NFC reading are posted to the UI thread. On failure the reference is cleared by
     * calling _handleBarCode directly, and only the error toast is posted to the UI thread.
     */
    private void onNfcButton() {
        NfcManager.execute(this, new NfcCallback() {
            @Override
            public void onSuccess(String barcode) {
                runOnUiThread(() -> _handleBarCode(barcode));
            }

            @Override
            public void onFailed() {
                _handleBarCode("");
                runOnUiThread(() -> Toast.makeText(EditClientActivity.this, getResources().getString(R.string.nfc_error_card), Toast.LENGTH_SHORT).show());
            }
        });
    }
}
