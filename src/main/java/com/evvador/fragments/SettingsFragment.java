/*
 * Builds the settings screen from the preferences XML, then removes categories and single
 * preferences based on merchant account options, licence checks, device model, print service,
 * available RAM and whether this device is a multipos client or server. Change listeners keep
 * linked preferences in step: cash flow gates the report and daily entries, the report disables
 * the daily amount, and the multipos sync checkbox enables or disables every preference flagged
 * for multipos sync. Unchecking the client-from-API option starts a client synchronization on a
 * worker thread, and its results come back through a main-looper handler that drives a progress
 * dialog. While the fragment is resumed it listens for shared preference changes and sets EDITED;
 * when it is destroyed with the flag set, it pushes the settings to the multipos peers.
 */
package com.evvador.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.evvador.R;
import com.evvador.asynctask.multipos.SyncSettingTask;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.handler.EditDataHandler;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._ClientSync;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.branono.devicerecognizer.POSDevices;

import org.json.JSONObject;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Log tag passed to every Debug.d call in this fragment.
     */
    protected static String TAG = "SettingsFragment";

    /**
     * Hosting activity, captured in onCreatePreferences and used as the context for dialogs,
     * preference managers and the sync thread.
     */
    protected Activity ctx;

    protected ListPreference list;

    /**
     * Becomes true when any shared preference changes between onResume and onPause, and is read
     * once in onDestroy to decide whether settings must be propagated.
     */
    protected boolean EDITED = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        ctx = getActivity();
        // Reset on each creation so that only changes made while this screen is shown trigger a
        // sync.
        EDITED = false;

        if(MerchantAccount.Companion.getInstance().hasStockOption())
        {
            // disable stock in the local config to use stock in cloud
            LocalPreferenceManager.getInstance(ctx).putBoolean(LocalPreferenceConstant.STOCK_GESTION, false);
            // Written before the XML is loaded, so the checkboxes bound to these keys show the
            // forced false value when the account uses cloud stock.
            LocalPreferenceManager.getInstance(ctx).putBoolean(LocalPreferenceConstant.STOCK_GESTION_SERVICE, false);
        }

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Category

        PreferenceCategory stickers = (PreferenceCategory)findPreference("print_stickers");
        // Each lookup returns null when its key is absent from the XML; the removals below pass
        // these references straight to removePreference.
        PreferenceCategory stockCategory = (PreferenceCategory)findPreference("stock_cloud_category");
        PreferenceCategory cashless = (PreferenceCategory)findPreference("cashless_category");
        PreferenceCategory customerDisplayCategory = (PreferenceCategory)findPreference("customer_display");
        PreferenceCategory multiposCategory = (PreferenceCategory)findPreference("sharing_connection");
        PreferenceCategory gehoCategory = (PreferenceCategory)findPreference("geho_connection");
        PreferenceCategory multiposClientCategory = (PreferenceCategory)findPreference("sharing_client_connection");
        PreferenceCategory takeNoteCategory = (PreferenceCategory)findPreference("take_note");

        // Preference
        CheckBoxPreference smKitchen = (CheckBoxPreference) findPreference(LocalPreferenceConstant.MANUAL_KITCHEN_LEVEL.getReference());
        CheckBoxPreference cashFlow = (CheckBoxPreference) findPreference(LocalPreferenceConstant.CASHFLOW.getReference());
        CheckBoxPreference cashFlowReport = (CheckBoxPreference) findPreference(LocalPreferenceConstant.CASHFLOW_REPORT.getReference());
        CheckBoxPreference stockManagement = (CheckBoxPreference) findPreference(LocalPreferenceConstant.STOCK_GESTION.getReference());
        CheckBoxPreference stockManagementInService = (CheckBoxPreference) findPreference(LocalPreferenceConstant.STOCK_GESTION_SERVICE.getReference());
        CheckBoxPreference multiposSyncSettings = (CheckBoxPreference) findPreference(LocalPreferenceConstant.PREFERENCE_MULTIPOS_SYNC_SETTINGS.getReference());
        EditTextPreference cashFlowDaily = (EditTextPreference) findPreference(LocalPreferenceConstant.CASHFLOW_DAILY.getReference());
        // No null check is done before the listener is attached below, so the code relies on this
        // key being present in the preferences XML.
        CheckBoxPreference getClientFromApi = (CheckBoxPreference) findPreference(LocalPreferenceConstant.GET_CLIENT_API.getReference());

        // --------------------------------------------------------- //
        // ---------- get clients from server   -------------------- //

        ProgressDialog progress =  new ProgressDialog(ctx, ctx.getResources().getString(R.string.synchronize_clients));

        // The sync runs only when the new value is false, that is, when the box is being
        // unchecked; checking it does nothing beyond saving the value.
        getClientFromApi.setOnPreferenceChangeListener((preference, newValue) -> {

            if(!(Boolean) newValue)
            {
                progress.show();


                // Built on the main looper, so the callbacks below run on the UI thread even
                // though messages are sent from the worker thread, which lets them touch the
                // dialog and show alerts.
                Handler handle = new Handler(Looper.getMainLooper(), new EditDataHandler(ctx,progress) {

                    @Override
                    public void onAdded(JSONObject json) {

                    }

                    @Override
                    public void onAddError(JSONObject json) {

                    }

                    @Override
                    public void onDeleted(JSONObject json) {

                    }

                    @Override
                    public void onSynchronized(JSONObject json) {
                        // Guarded so that a dialog already closed by the user or by an earlier
                        // callback is not dismissed a second time.
                        if(progress.isShowing())
                        {
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void onSynchronizeError(JSONObject json) {
                        if(progress.isShowing()) {
                            progress.dismiss();
                        }
                        // Shown after the progress dialog has closed, with a null final argument
                        // to showAlert.
                        AlertView.showAlert(getString(R.string.error), getString(R.string.error_synchronize), ctx, null);
                    }

                    @Override
                    public void onShowMessage(int id) {
                        // Lets the sync report its current step by string resource id, replacing
                        // the progress dialog title.
                        progress.setTitle(ctx.getString(id));
                    }

                });

                // The network sync is started only if the dialog actually came up after show().
                if(progress.isShowing()) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Runs off the main thread because it performs HTTP work; the
                                // final true argument is passed through to _ClientSync unchanged.
                                _ClientSync.execute(ctx, new MyHttpConnection(ctx), handle, true);
                            }
                            catch (Exception e) {
                                // 50: synchronization error message
                                handle.sendMessage(handle.obtainMessage(50, null));
                                // The catch covers any exception from the sync call, so the error
                                // message still reaches the handler and the dialog is not left
                                // open.
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }

            }

            // Always returns true, so the new checkbox value is saved whether or not the sync
            // succeeds.
            return true;

        });

        // -------------------------------------------------------- //
        // --------- remove preference wen not useful ------------- //
        // -------------------------------------------------------- //

        // remove customer display for unsupported devices
        if((!POSDevices.INSTANCE.isSunmiS2() && !POSDevices.INSTANCE.isSunmiT2() && !POSDevices.INSTANCE.isSunmiT1() && !POSDevices.INSTANCE.isSunmiT1Mini() && !POSDevices.INSTANCE.isIminD1PRO() && !POSDevices.INSTANCE.isIminFalcon1() && !POSDevices.INSTANCE.isPaxE())) {
            // The customer display category stays only when the device matches one of the models
            // checked above; on any other device it is removed from the root screen.
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            if(preferenceScreen != null)
            {
                preferenceScreen.removePreference(customerDisplayCategory);
            }
        }

        if(stockManagement != null)
        {
            // Both stock checkboxes stay visible but are greyed out when the licence does not
            // include stock management.
            stockManagement.setEnabled(LicenceManager.hasStockMangement(getActivity()));
        }

        if(stockManagementInService != null)
        {
            stockManagementInService.setEnabled(LicenceManager.hasStockMangement(getActivity()));
        }

        // Called after the stock flags may have been forced off at the start of this method, so it
        // sees the final local STOCK_GESTION value.
        handleLocalStockSection();

        if(!MerchantAccount.Companion.getInstance().hasStockOption()) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            if(preferenceScreen != null)
            {
                preferenceScreen.removePreference(stockCategory);
            }
        }

        if(!MerchantAccount.Companion.getInstance().hasGehoOption()) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            if(preferenceScreen != null)
            {
                preferenceScreen.removePreference(gehoCategory);
            }
        }

        if(!MerchantAccount.Companion.getInstance().hasCashlessOption()) {
            // cas où pas l'option cashless
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            if(preferenceScreen != null)
            {
                preferenceScreen.removePreference(cashless);
            }
        }

        // The manual kitchen level checkbox is removed from the take-note category only when the
        // sale method helper reports no such level.
        if(!MyApplication.getInstance().getDatabase().saleMethodHelper.hasSmKitchLevel()){
            if (takeNoteCategory != null) {
                takeNoteCategory.removePreference(smKitchen);
            }
        }

        // remove stickers printing where they are not enable
        if (!MyApplication.getInstance().getPrintService().haveCitizenLabel()) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            if(preferenceScreen != null)
            {
                preferenceScreen.removePreference(stickers);
            }
        }

        // if use multipos
        if(MultiPosClientService.isMultiposClientActive(ctx)){
            // tablet pos client
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            if(preferenceScreen != null)
            {
                preferenceScreen.removePreference(multiposCategory);
            }
        }else{
            // tablet pos server
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            if(preferenceScreen != null)
            {
                preferenceScreen.removePreference(multiposClientCategory);
            }
        }
        // if not enough ram
        if(!Tools.hasEnoughRAM(ctx, 1.4F)){
            // update in the manager
            LocalPreferenceManager.getInstance(ctx).putBoolean(LocalPreferenceConstant.MULTIPOS_MODE, false);
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            if(preferenceScreen != null)
            {
                preferenceScreen.removePreference(multiposCategory);
            }
        }

        // ---------------------------------------------------------- //
        // -------------- Multipos sync settings  ------------------- //
        // ---------------------------------------------------------- //

        // set initial status
        if (cashFlowReport != null) cashFlowReport.setEnabled(CashFundHelper.isEnable(ctx));
        // The daily amount is editable only when the cash fund is enabled and the report option is
        // off; for example, with the cash fund enabled and report stored as true it starts
        // disabled.
        if(cashFlowDaily != null)
            cashFlowDaily.setEnabled(CashFundHelper.isEnable(ctx) && !LocalPreferenceManager.getInstance(getActivity()).getBoolean(LocalPreferenceConstant.CASHFLOW_REPORT, false));
        if(multiposSyncSettings != null){
            // Checking the box disables every multipos-synced preference and unchecking re-enables
            // them, before the new value is saved.
            multiposSyncSettings.setOnPreferenceChangeListener((preference, newValue) -> {

                Debug.d(TAG, "multiposSyncSettings");
                refreshMultiposSync((Boolean) newValue);
                return true;
            });
        }

        // cashFlow preference
        if(cashFlow != null){
            CheckBoxPreference finalCashFlowReport = cashFlowReport;
            EditTextPreference finalCashFlowDaily = cashFlowDaily;
            // Registered only when the cash flow checkbox exists; the report and daily preferences
            // it updates are checked for null separately.
            cashFlow.setOnPreferenceChangeListener((preference, newValue) -> {

                // verification licence
                if(!LicenceManager.hasCashFlowManagement(getActivity()))
                {
                    LicenceRestrictedDialog dialog = new LicenceRestrictedDialog(ctx, R.string.restricted_cashflow);
                    dialog.show();
                    // Returning false rejects the change, so the checkbox keeps its old state and
                    // the licence dialog explains why.
                    return false;
                }

                if (finalCashFlowReport != null)
                {
                    finalCashFlowReport.setEnabled((Boolean) newValue);
                }
                if(finalCashFlowDaily != null){
                    // Uses the stored report flag, so turning cash flow on with report already
                    // true still leaves the daily amount disabled.
                    finalCashFlowDaily.setEnabled((Boolean) newValue && !LocalPreferenceManager.getInstance(getActivity()).getBoolean(LocalPreferenceConstant.CASHFLOW_REPORT, false));
                }
                return true;
            });
        }


        // cashflowreport preference
        if(cashFlowReport != null){
            EditTextPreference finalCashFlowDaily1 = cashFlowDaily;
            // The daily amount is enabled as the exact opposite of the new report value, without
            // looking at the cash flow state.
            cashFlowReport.setOnPreferenceChangeListener((preference, newValue) -> {

                if(finalCashFlowDaily1 != null){
                   finalCashFlowDaily1.setEnabled(!(Boolean)newValue); // si report => pas daily
                }
                return true;
            });
        }

        // Sets the initial enabled state: synced preferences start disabled only when this device
        // is an active multipos client and the sync setting is stored as true; in every other case
        // they are enabled.
        refreshMultiposSync(MultiPosClientService.isMultiposClientActive(getContext()) && LocalPreferenceManager.getInstance(getContext()).getBoolean(LocalPreferenceConstant.PREFERENCE_MULTIPOS_SYNC_SETTINGS, false));
    }

    /**
     * La section stock local est retirée si le stock est en cloud,
     * ou pour les versions 1 et 2 quand stock_gestion n'est pas activé en local
     */
    private void handleLocalStockSection() {

        // Looked up before the removal decision; if the key is missing, nothing is removed.
        PreferenceCategory localStockCategory = (PreferenceCategory)findPreference("stock_category");

        boolean remove = false;
        if(MerchantAccount.Companion.getInstance().hasStockOption()){
            // sur le cloud
            remove = true;
        }else{
            // The version check reads the integer resource id_version, and only the values 1 and 2
            // lead to removal when local stock is off; any other value keeps the section.
            if(getResources().getInteger(R.integer.id_version) == 1 || getResources().getInteger(R.integer.id_version) == 2){
                if(!LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.STOCK_GESTION, false)){
                    // et stock local pas activé
                    remove = true;
                }
            }
        }

        // suppression section
        if(remove) {
            PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preferenceScreen");
            // Both the root screen and the category must exist before removal.
            if(preferenceScreen != null && localStockCategory != null)
            {
                preferenceScreen.removePreference(localStockCategory);
            }
        }
    }

    /**
     * Categorie and preference way be disable when multiposClient is profiding
     *
     * @param stockManagement true to disable the multipos synchronized preferences
     */
    private void refreshMultiposSync(boolean stockManagement){

        // Walks every constant and acts only on those flagged by isMultiposSync, setting each
        // matching preference to the inverse of the argument; constants with no preference on this
        // screen are skipped by the null check.
        for(LocalPreferenceConstant constant : LocalPreferenceConstant.values()){

            if(constant.isMultiposSync()){
                try {
                    Preference pref = findPreference(constant.getReference());
                    if(pref != null)
                        pref.setEnabled(!stockManagement);
                }catch(Exception e){
                    // A failure on one constant is logged and the loop moves on to the next.
                    Debug.d(TAG, "Exception "+e.getMessage());
                }
            }
        }

    }

    @Override
    public void onResume() {
        Debug.d(TAG, "onResume() is called");
        // The listener is registered after super.onResume, so only changes made while the screen
        // is visible set EDITED.
        super.onResume();
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onPause() {
        Debug.d(TAG, "onPause() is called");
        // Unregistered before super.onPause, matching the registration in onResume so that edits
        // made from other screens do not set EDITED.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Debug.d(TAG, "onDestroy() is called");
        // Nothing is sent when no preference changed during the visible periods of this fragment.
        if(EDITED)
        {
            // Cleared first so that the dispatch below runs at most once per edit session.
            EDITED = false;

            // The server-side dispatch runs whenever the server service exists, and the client
            // task runs when the client mode is active; the two checks are independent, so both
            // can run.
            if (MyApplication.getInstance().getMultiposServerService() != null) {
                MyApplication.getInstance().getMultiposServerService().dispatch_settings_sync();
            }

            if(MultiPosClientService.isMultiposClientActive(getContext()))
            {
                SyncSettingTask task= new SyncSettingTask();
                task.execute(ctx);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        Debug.d(TAG, "onSharedPreferenceChanged");
        // Every key marks the settings as edited, with no filtering by key or value.
        EDITED = true;
    }

}
