/*
 * Runs the main point-of-sale home screen after login: it builds the navigation drawer and a set
 * of paged home tabs, and sends drawer taps, toolbar menu choices, scanned barcodes and card reads
 * to the matching screen or dialog. Results of a full sync come back as messages on a main-looper
 * Handler. Events from the multi-terminal server and client services arrive through two broadcast
 * receivers, which are registered in onResume and removed in onPause. Three static flags queue
 * syncs that onStart then runs. The lifecycle methods write start and close events to the tracing
 * journal, and they start or stop device links and background services.
 */
package com.evvador.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.drabenia.CashlessListIconDialog;
import com.drabenia.CashlessManager;
import com.evvador.R;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.activities.datas.ItemListActivity;
import com.evvador.activities_procedure.HomeProcedure;
import com.evvador.adapter.HomePagerAdapter;
import com.evvador.asynctask.EndDayTask;
import com.evvador.asynctask.GetNotificationsTask;
import com.evvador.asynctask.InitOrderablesTask;
import com.evvador.asynctask.LoadSmTask;
import com.evvador.asynctask.clients.GetClientRefTask;
import com.evvador.asynctask.clients.GetFulleClientRefTask;
import com.evvador.asynctask.multipos.GetTableTask;
import com.evvador.asynctask.multipos.SyncPrinterTask;
import com.evvador.asynctask.multipos.SyncSettingTask;
import com.evvador.database.CashFundHelper;
import com.evvador.datas.Asset;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.datas.UpdateLink;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.clients.Client;
import com.evvador.datas.country.Country;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.AboutDialog;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ClientNumberManagement;
import com.evvador.dialogs.ConfirmDialog;
import com.evvador.dialogs.LicenceRestrictedDialog;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.dialogs.NewVersionDialog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.dialogs.TypeFormDialog;
import com.evvador.dialogs.helpdesk.AskSupportDialog;
import com.evvador.http.Synchronization;
import com.evvador.http.api.ApiFulleApps;
import com.evvador.http.api.ApiFulleAppsAsyncTask;
import com.evvador.interfaces.asknumberphone.CallbackForAskNumberPhone;
import com.evvador.manager.BlockDeviceManager;
import com.evvador.manager.CheckCardManager;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.manager.GiftCardManager;
import com.evvador.manager.JoinNoteManager;
import com.evvador.manager.LogManager;
import com.evvador.manager.PermissionManager;
import com.evvador.manager.ServiceHandler;
import com.evvador.manager.ServiceManager;
import com.evvador.multipos.BroadcastMultiPosClient;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.multipos.MultiPosServerService;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.presentations.HomePresentationManager;
import com.evvador.tools.SSOLinkGenerator;
import com.evvador.tools.Tools;
import com.evvador.utility.AnalyticsManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.NumericKeyboardView;
import com.evvador.utility.SnackBarWrapper;
import com.evvador.utility.StockUtility;
import com.evvador.utility.TabUpdateNoteInterface;
import com.evvador.utility.drawer_utility.MyDrawerIcons;
import com.evvador.utility.drawer_utility.MyDrawerUtility;
import com.evvador.utility.drawer_utility.MyIcons;
import com.fivestarrating.FiveStarsDialog;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ingenicoaxium.IngenicoAxiumManager;
import com.mikepenz.crossfader.Crossfader;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.ColorHolder;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.widget.AccountHeaderView;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import com.mikepenz.materialdrawer.widget.MiniDrawerSliderView;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;
import com.sunmi.SunmiPOSUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the multi-terminal client listener, tab badge, barcode and automatic log-out
 * interfaces. Callbacks on those interfaces can arrive at any time after onCreate, so most of them
 * read fields such as homePagerAdapter, viewPager and progressDialog that onCreate fills in.
 */
public class HomeActivity extends MyAppCompatActivity implements BroadcastMultiPosClientInterface,
        TabUpdateNoteInterface, BarcodeHandlerInterface, AutomaticLogOutInterface {
    public static final String TAG = "HomeActivity";

    /**
     * A static request flag for a full sync. onStart checks it and calls lSynchronize, which
     * clears it first, so each request runs only once. Because the flag is static, a request set
     * while this activity is not running is still seen when it starts again in the same process.
     */
    public static boolean MULTIPOS_CLIENT_SYNC = false;
    /**
     * A queued printer sync. onStart runs lSynchronizePrinters when this is true, and that method
     * resets the flag before it loads the printer list.
     */
    public static boolean MULTIPOS_PRINTERS_SYNC = false;
    /**
     * A queued settings sync. onStart calls lSynchronizeSettings whenever this flag is true.
     */
    public static boolean MULTIPOS_SETTINGS_SYNC = false;

    /**
     * Receives the multi-terminal client service broadcasts. This activity is passed both as the
     * context and as the listener, so the events come back through the onMultiposClient* methods
     * below. onResume registers it and onPause unregisters it.
     */
    private final BroadcastMultiPosClient clientReceiver = new BroadcastMultiPosClient(this, this);

    /**
     * Receives the multi-terminal server service broadcasts. It handles only two update requests:
     * a note refresh and a note lock change. Any other action or type is ignored.
     */
    private final BroadcastReceiver serverReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Debug.d(TAG, "onReceive multiPosServerService is called");
                Debug.d(TAG, "" + intent.getStringExtra("json"));
                // The "json" extra must hold an object with a "request" member. If the extra is
                // missing or is not valid JSON, an exception is thrown. The catch below only logs
                // it, so that broadcast is dropped.
                final JsonElement jsonElement = new GsonBuilder().create().fromJson(intent.getStringExtra("json"), JsonElement.class);
                final JsonObject jsonRequest = jsonElement.getAsJsonObject().getAsJsonObject("request");
                // Both branches need action "update". For example,
                // {"request":{"action":"update","type":"lock","id_note":5,"locked":true}} locks
                // note 5 in both note fragments. With type "notify_notes", the note lists are
                // reloaded instead.
                if (jsonRequest.get("action").getAsString().equals("update") && jsonRequest.get("type").getAsString().equals("notify_notes")) {
                    Debug.d(TAG, "onReceive notify_notes");
                    onMultiposClientNotifyNotes();
                } else if (jsonRequest.get("action").getAsString().equals("update") && jsonRequest.get("type").getAsString().equals("lock")) {
                    Debug.d(TAG, "onReceive lock");
                    // getAsLong and getAsBoolean throw when id_note or locked is missing. The
                    // shared catch logs the error and the lock state stays unchanged.
                    onMultiposClientLockNote(jsonRequest.get("id_note").getAsLong(), jsonRequest.get("locked").getAsBoolean());
                }
            } catch (Exception e) {
                Debug.d(TAG, "Exception " + e.getMessage());
            }
        }
    };

    /**
     * The settings screen is opened through this launcher instead of plain startActivity. On
     * RESULT_OK, resetHomeScreen reloads sale methods, the drawer, the tabs and the cash drawer
     * button, and setOrientation is applied again. Any other result code leaves the screen as it
     * was.
     */
    ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Debug.d(TAG, "StartActivityForResult Activity.RESULT_OK");
                    resetHomeScreen();
                    setOrientation();
                }
            });

    /**
     * Can be null when the layout has no keyboard view. onCreate hides it when no sale method uses
     * a keyboard. _initSlider uses its nullness to configure HomePagerAdapter, and
     * launchOrderActivity reads the typed note number from it.
     */
    public NumericKeyboardView numericKeyboardView;
    /**
     * Filled in the background by LoadSmTask, so it can be empty for a while after a reset. Every
     * caller that takes element 0 as the default sale method checks the size first.
     */
    public List<SaleMethod> saleMethodsList;
    /**
     * Switches between the full drawer and the mini drawer. It is built in generateDrawerMenu,
     * toggled by the toolbar navigation icon and the home menu item, and collapsed by
     * onBackPressed and onResume.
     */
    private Crossfader<?> crossFader;
    private MaterialDrawerSliderView myDrawer;
    private MiniDrawerSliderView miniResult;
    private AccountHeaderView headerResult;
    /**
     * Kept from onCreate so that generateDrawerMenu can restore the header, drawer and crossfader
     * state that onSaveInstanceState wrote.
     */
    private Bundle savedInstanceState;

    // Home fonctions variable
    public static final int FLASH_INFO = 0;
    public static final int STATISTICS = 1;
    public static final int HISTORY = 2;
    public static final int ORDERS = 3;
    public static final int BACK_OFFICE = 4;
    public static final int MULTIPOS = 5;
    public static final int MY_DATAS = 6;
    public static final int MY_CLIENTS = 7;
    public static final int CASH_OVERFLOW = 9;
    public static final int STOCK = 10;
    public static final int BOOKINGS = 11;
    public static final int HISTORY_CB_RECEIPT = 12;

    /**
     * The layout may hold either this button or serviceBtn. onCreate attaches the open/close click
     * handler to this one when it exists, and to serviceBtn only when it does not.
     */
    public Button serviceActionBtn;
    private Button serviceBtn;
    private View cashDrawerBtn;
    /**
     * One progress dialog shared by full sync, end of day, printer sync errors, multi-terminal
     * handling and table lookups. It is created in onCreate, and several callbacks check it for
     * null because they can run before that.
     */
    private ProgressDialog progressDialog;

    protected CalendarView calendar;
    private ViewPager2 viewPager;
    private MyAlertDialog myMultiPosAlertDialog;
    protected AlertDialog dialog;

    /**
     * Replaced every time _initSlider runs. Multi-terminal callbacks, the resume refresh and the
     * badge updates all go through this field, so they use whichever adapter is current.
     */
    protected HomePagerAdapter homePagerAdapter;
    private MaterialButtonToggleGroup.OnButtonCheckedListener onButtonCheckedListener;
    private MaterialButtonToggleGroup materialButtonToggleGroup;

    /**
     * The activity itself, set in onCreate after the login check. Inner classes and lambdas use it
     * as their context. It stays null when onCreate returns early to the login screen.
     */
    private HomeActivity ctx;
    /**
     * Opens or closes the sales service. Its onChange override sends every change to updateService
     * so the buttons stay current. Launchers that need an open service pass their own action as a
     * callback to _execute.
     */
    private ServiceHandler serviceHandler;

    private ActionBarDrawerToggle actionBarDrawerToggle;

    private HomeProcedure homeProcedure;

    /**
     * Created lazily in onStart, only after the device and account checks pass. For that reason
     * _logIn checks it for null.
     */
    private LogManager logManager;
    /**
     * Created on the first onStart, switched off in onStop and dismissed in onDestroy. The same
     * instance is reused across start and stop cycles.
     */
    private HomePresentationManager homePresentationManager;

    /**
     * Rebuilds the parts of the home screen that depend on data or settings. It must run after
     * generateDrawerMenu, because generateMaterialDrawerSliderView clears and fills myDrawer.
     * onCreate keeps that order, and the settings result callback calls it again later.
     */
    private void resetHomeScreen() {
        Debug.d(TAG, "resetHomeScreen() is called");
        // Reloads sale methods into saleMethodsList in the background. Until that finishes,
        // barcode and card actions that need a default sale method do nothing.
        new LoadSmTask(HomeActivity.this, saleMethodsList).execute();
        generateMaterialDrawerSliderView();
        _initSlider();
        if (cashDrawerBtn != null) {
            // The cash drawer button appears only when the enableCashDrawer preference is on,
            // which defaults to false. A tap runs a permission check with code 33 before the print
            // service opens the drawer.
            if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.enableCashDrawer, false)) {
                cashDrawerBtn.setVisibility(View.VISIBLE);
                cashDrawerBtn.setOnClickListener(v -> PermissionManager.execute(HomeActivity.this, 33, () -> MyApplication.getInstance().getPrintService().cashDrawerManual()));
            } else
                cashDrawerBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the numeric codes sent by Synchronization.synchronizeAll through the handler that
     * lSynchronize passes in. The same handler is also exposed through getHandler. It always
     * returns true, so every message counts as handled, and unknown codes are silently ignored.
     */
    class IncomingHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Sync succeeded. The progress dialog is dismissed only if the activity still
                // exists. Sale methods are reloaded and a success toast is shown. When this
                // terminal runs the multi-terminal server, dispatch_sync passes the sync on to the
                // connected clients.
                case 2:
                    if (!isDestroyed() && progressDialog.isShowing())
                        progressDialog.dismiss();
                    new LoadSmTask(HomeActivity.this, saleMethodsList).execute();
                    Toast.makeText(getApplicationContext(), getString(R.string.successful_synchronization), Toast.LENGTH_LONG).show();
                    if (MyApplication.getInstance().getMultiposServerService() != null)
                        MyApplication.getInstance().getMultiposServerService().dispatch_sync();
                    break;
                case 11:
                    // Progress title update. msg.obj must be an Integer string resource id; any
                    // other type throws a ClassCastException inside the handler.
                    progressDialog.setTitle(ctx.getString((Integer) msg.obj));
                    break;
                // Codes 47 and 50 are handled the same way: the progress dialog closes and a
                // generic synchronization error appears.
                case 47:
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    new MyAlertDialog(R.string.error, R.string.error_synchronize, ctx, null).show();
                    break;
                case 50:
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    new MyAlertDialog(R.string.error, R.string.error_synchronize, ctx, null).show();
                    break;
                // Log-out result. The AUDIT_TERMINAL_CLOSE event with data_1 "LOGOUT" is written
                // before the outcome is known, so it is logged even when the log-out then fails.
                case 10:
                    HashMap<String, String> optionsLogOut = new HashMap<>();
                    optionsLogOut.put("data_1", "LOGOUT");
                    MyApplication.getInstance().getTracing().addNF525Operation(ctx, NF525_Events.AUDIT_TERMINAL_CLOSE, TracingDatabaseManager.getJsonLine(ctx, NF525_Events.AUDIT_TERMINAL_CLOSE, optionsLogOut).toString());
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // msg.obj must be a JSONObject carrying LoginActivity.CODE. A positive code
                    // stops the client socket and opens the login screen once LoginActivity.logout
                    // returns true. Zero or a negative code shows a retry error. A missing code
                    // throws, and the catch shows the synchronization error.
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    try {
                        if (jsonObject.getInt(LoginActivity.CODE) > 0) {
                            if (MyApplication.getInstance().getMultiposClientservice() != null)
                                MyApplication.getInstance().getMultiposClientservice().stopSocket();
                            if (LoginActivity.logout(ctx)) {
                                launchLoginActivity();
                            }
                        } else {
                            AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.error_retry), ctx, null);
                        }
                    } catch (Exception e) {
                        AlertView.showAlert(ctx.getString(R.string.error), ctx.getString(R.string.error_synchronize), ctx, null);
                    }
                    break;
            }
            return true;
        }
    }

    /**
     * Bound to the main looper, so IncomingHandlerCallback touches views on the UI thread whatever
     * thread sends the messages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new IncomingHandlerCallback());

    @Override
    public void onMultiposClientMessage(String message) {
        Debug.d(TAG, "onMultiposClientMessage() is called");
        Debug.d(TAG, "message = " + message);
        runOnUiThread(() -> {
            MyAlertDialog myAlertDialog = new MyAlertDialog(getString(R.string.multipos), message, ctx, null);
            myAlertDialog.setImageView(R.drawable.ic_message);
            myAlertDialog.show();
            Tools.ring(ctx);
        });
    }

    @Override
    public void onMultiposClientError(int code, String message) {
        Debug.d(TAG, "onMultiposClientError() is called");
        Debug.d(TAG, "code = " + code);
        Debug.d(TAG, "message = " + message);
        if (progressDialog != null)
            progressDialog.dismiss();
        if (myMultiPosAlertDialog != null && myMultiPosAlertDialog.isShowing())
            myMultiPosAlertDialog.dismiss();
        // A reconnect action is attached only when the client service exists and the code is -1 or
        // -2. Otherwise the dialog's callback is null. For example, code -2 with no running client
        // service still shows the retry layout, but it has no reconnect callback.
        if (MyApplication.getInstance().getMultiposClientservice() != null && (code == -1 || code == -2)) {
            myMultiPosAlertDialog = new MyAlertDialog(getString(R.string.multipos), message, ctx, () -> {
                MyApplication.getInstance().getMultiposClientservice().startSocket();
                return null;
            }, true);
        } else {
            myMultiPosAlertDialog = new MyAlertDialog(getString(R.string.multipos), message, ctx, null);
        }
        if (code == -1 || code == -2) {
            myMultiPosAlertDialog.setNegativeVisibility(View.VISIBLE);
            myMultiPosAlertDialog.setNeutralVisibility(View.VISIBLE);
            myMultiPosAlertDialog.setPositiveButton(R.string.retry, null);
            myMultiPosAlertDialog.setNeutralButton(R.string.settings, null);
            myMultiPosAlertDialog.setNegativeButton(R.string.log_out, null);
            myMultiPosAlertDialog.setNegativeListener(view -> homeProcedure._askLogOut());
            myMultiPosAlertDialog.setNeutralListener(this::lSettings);
            myMultiPosAlertDialog.setButtonsVertical();
        } else if (code == -7) {
            myMultiPosAlertDialog.setNegativeVisibility(View.VISIBLE);
            myMultiPosAlertDialog.setPositiveVisibility(View.GONE);
            myMultiPosAlertDialog.setNegativeButton(R.string.log_out, null);
            myMultiPosAlertDialog.setNegativeListener(view -> homeProcedure._askLogOut());
            // The update button is added only when UpdateLink finds an update. For example, code
            // -7 with no update leaves the log-out button alone, because the positive button is
            // hidden.
            UpdateLink update = UpdateLink.Companion.getUpdate(this);
            if (update != null) {
                myMultiPosAlertDialog.setNeutralVisibility(View.VISIBLE);
                myMultiPosAlertDialog.setNeutralButton(R.string.update_version, null);
                myMultiPosAlertDialog.setNeutralListener(view -> update.launch(this));
            }
            myMultiPosAlertDialog.setButtonsVertical();
        }
        myMultiPosAlertDialog.setImageView(R.drawable.ic_multipos);
        myMultiPosAlertDialog.show();
    }

    @Override
    public void onMultiposHandling(boolean handling) {
        if (progressDialog != null) {
            if (handling)
                progressDialog.show();
            else progressDialog.dismiss();
        }
    }

    @Override
    public void onMultiposClientLockNote(long idNote, boolean locked) {
        Debug.d(TAG, "onMultiposClientLockNote() is called");
        Debug.d(TAG, "idNote = " + idNote);
        Debug.d(TAG, "locked = " + locked);
        homePagerAdapter.lockInFragment(this, 894657, idNote, locked);
        homePagerAdapter.lockInFragment(this, 894658, idNote, locked);
    }

    @Override
    public void onMultiposClientRegistered(String serverName, long serverId) {
        Debug.d(TAG, "onMultiposClientRegistered() is called");
        if (myMultiPosAlertDialog != null && myMultiPosAlertDialog.isShowing())
            myMultiPosAlertDialog.dismiss();
        Toast.makeText(this, getString(R.string.connection_multipos), Toast.LENGTH_SHORT).show();
        if (homePagerAdapter != null)
            homePagerAdapter.onTabSelected(viewPager.getCurrentItem());
        lSynchronizePrinters();
        lSynchronizeSettings();
    }

    @Override
    public void onMultiposClientNotifyNotes() {
        Debug.d(TAG, "onMultiposClientNotifyNotes() is called");
        if (MultiPosClientService.isMultiposClientActive(ctx))
            homePagerAdapter.onTabSelected(viewPager.getCurrentItem());
        else {
            homePagerAdapter.refreshInFragment(this, 894657);
            homePagerAdapter.refreshInFragment(this, 894658);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.traceSuperAdmin(this, TAG, "onCreate()");
        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        if (!LoginActivity.isLogged(this)) {
            launchLoginActivity();
            return;
        }
        setContentView(R.layout.activity_home);
        ctx = this;
        MaterialToolbar toolbar = findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        // The drawer toggle is wired only when the layout has a view with the coordinator id. The
        // cast assumes that view is a DrawerLayout, and layouts without it skip the toggle
        // entirely.
        if (findViewById(R.id.coordinator) != null) {
            Debug.d(TAG, "findViewById(R.id.drawerLayout) != null");
            actionBarDrawerToggle = new ActionBarDrawerToggle(this, (DrawerLayout) findViewById(R.id.coordinator), toolbar, R.string.open, R.string.close_application);
            ((DrawerLayout) findViewById(R.id.coordinator)).addDrawerListener(actionBarDrawerToggle);
        }
        // Sets the STOCK_CLOUD_CHECK_NOTE preference to true every time the activity is created.
        LocalPreferenceManager.getInstance(ctx).putBoolean(LocalPreferenceConstant.STOCK_CLOUD_CHECK_NOTE, true);
        AnalyticsManager.INSTANCE.initialize(ctx);
        cashDrawerBtn = findViewById(R.id.button_cash_drawer);
        serviceBtn = findViewById(R.id.button_service);
        serviceActionBtn = findViewById(R.id.button_action_service);
        viewPager = findViewById(R.id.pager);
        // Keeps up to four pages alive on each side of the current page, so switching tabs does
        // not recreate their fragments or lose their state.
        viewPager.setOffscreenPageLimit(4);
        // Keeps the toggle buttons in step with the pager: the button at the same index as the
        // page is checked. Together with the listener added in _initSlider, swiping and tapping
        // mirror each other. A missing button at that index throws, and the exception is only
        // logged.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                Debug.d(TAG, "onPageSelected " + position);
                try {
                    materialButtonToggleGroup.check(materialButtonToggleGroup.getChildAt(position).getId());
                    // Only a client terminal reloads a page when it becomes selected. Other
                    // terminals rely on refreshInFragment calls instead.
                    if (MultiPosClientService.isMultiposClientActive(ctx))
                        homePagerAdapter.onTabSelected(position);
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
            }
        });
        numericKeyboardView = findViewById(R.id.MyKeyboardView);
        if (numericKeyboardView != null) {
            // Hides the numeric keyboard when no sale method uses it. The view itself stays, so
            // launchOrderActivity can still read its empty text.
            if (!MyApplication.getInstance().getDatabase().saleMethodHelper.hasSmKeyboard())
                numericKeyboardView.setVisibility(View.GONE);
        }
        saleMethodsList = new ArrayList<>();
        progressDialog = new ProgressDialog(this, null);
        homeProcedure = new HomeProcedure(this);
        // A null bundle means a fresh launch, not a recreation after a configuration change. Only
        // then is the logged operator cleared and the device link opened on the listed device
        // models.
        if (savedInstanceState == null) { // on the first call onCreate of the app
            MyApplication.getInstance().getUserLogManager().setLoggedOperator(getBaseContext(), null);
            if (com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiD1() ||
                    com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiT1() ||
                    com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiT1Mini() ||
                    com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiD2Mini())
                SunmiPOSUtility.getInstance().connect(getApplicationContext());
        }
        MyApplication.getInstance().initFirebaseMessaging();
        MyApplication.getInstance().initSumUP(this);
        MyApplication.getInstance().initIZettle(this);
        // Server mode starts the server service. Client mode starts the client service if it is
        // not running yet; if it is already running, it only syncs settings. A terminal in neither
        // mode starts nothing.
        if (MultiPosServerService.isMultiposServerActive(this)) {
            MyApplication.getInstance().startMultiposServerService();
        } else if (MultiPosClientService.isMultiposClientActive(this)) {
            if (MyApplication.getInstance().getMultiposClientservice() == null)
                MyApplication.getInstance().startMultiposClientservice();
            else
                lSynchronizeSettings();
        }
        // Builds the resource folder path from the upper-cased app name with non-word characters
        // removed, then "_RESSOURCES_" and the login. For example, an app name of "Pay Box!" gives
        // PAYBOX_RESSOURCES_ followed by the login, under external storage.
        MyApplication.MAIN_DIRECTORY = Environment.getExternalStorageDirectory() + File.separator + getApplicationContext().getString(R.string.app_name).toUpperCase(Locale.getDefault()).replaceAll("\\W", "") + "_RESSOURCES_" + MyApplication.getInstance().getLogin();
        MyApplication.setINFORMATIONS();
        if (com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiPocket() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiT1() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiS2() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiT2() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiD1() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiT1Mini() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiD2Mini())
            MyApplication.getInstance().getSunmiServiceInstance();
        toolbar.setNavigationOnClickListener(view -> {
            if (crossFader != null)
                crossFader.crossFade();
        });
        // Starts the background synchronizer. killServices is the place that calls it again with
        // false.
        MyApplication.getInstance().executeSynchronizerService(true);
        if (com.branono.devicerecognizer.POSDevices.INSTANCE.isAxiumDX8000()) {
            IngenicoAxiumManager.Companion.getInstance().connect(getApplicationContext());
        }
        // Shows the last opened service straight away. From then on, serviceHandler.onChange keeps
        // the buttons current.
        updateService(MyApplication.getInstance().getDatabase().serviceHelper.getLastOpenedService(false));
        serviceHandler = new ServiceHandler(this) {
            @Override
            public void onChange(Service service) {
                updateService(service);
            }
        };
        // The stored CURRENT_VERSION is compared with the installed version code. On a change, the
        // new value is stored and AUDIT_SOFTWARE_VERSION is written with the code as data_1, so
        // that event is recorded once per version change. A missing action bar throws, and that
        // skips the title and the version check.
        try {
            String version = String.valueOf(ctx.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            getSupportActionBar().setTitle(ctx.getString(R.string.app_name));
            String title = LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.DEVICE_NAME, "");
            if (MultiPosClientService.isMultiposClientActive(this))
                title += " / " + getString(R.string.multipos);
            getSupportActionBar().setSubtitle(title);
            String oldVersion = LocalPreferenceManager.getInstance(ctx).getString(LocalPreferenceConstant.CURRENT_VERSION, "");
            if (!oldVersion.equals(version)) {
                LocalPreferenceManager.getInstance(ctx).putString(LocalPreferenceConstant.CURRENT_VERSION, version);
                HashMap<String, String> options = new HashMap<>();
                options.put("data_1", version);
                MyApplication.getInstance().getTracing().addNF525Operation(this, NF525_Events.AUDIT_SOFTWARE_VERSION, TracingDatabaseManager.getJsonLine(this, NF525_Events.AUDIT_SOFTWARE_VERSION, options).toString());
            }
        } catch (NullPointerException | PackageManager.NameNotFoundException e) {
            Debug.e(TAG, "NullPointerException | NameNotFoundException", e);
        }
        // AUDIT_TERMINAL_START is written on every onCreate that gets past the login check,
        // including recreations after a configuration change.
        MyApplication.getInstance().getTracing().addNF525Operation(ctx, NF525_Events.AUDIT_TERMINAL_START, TracingDatabaseManager.getJsonLine(ctx, NF525_Events.AUDIT_TERMINAL_START, new HashMap<>()).toString());

        // Only one of the two service buttons gets the open/close handler. serviceBtn is used when
        // the layout has no action button.
        if (serviceActionBtn != null)
            serviceActionBtn.setOnClickListener(v -> {
                Tools.blockButton(serviceActionBtn);
                serviceHandler._execute(ctx, null);
            });
        else
            serviceBtn.setOnClickListener(v -> {
                Tools.blockButton(serviceBtn);
                serviceHandler._execute(ctx, null);
            });
        // The rating prompt needs three things: the build resource has_play_store is true, the
        // store app is installed, and the terminal is not a multi-terminal client. The negative
        // review listener is set after the chained call, which had set it to null, so a negative
        // review opens the support dialog.
        if (getResources().getBoolean(R.bool.has_play_store)) {
            if (Tools.isApplicationInstalled(this, Tools.PLAY_STORE_PACKAGE)) {
                try {
                    if (!MultiPosClientService.isMultiposClientActive(this)) {
                        Debug.d(TAG, "FiveStarsDialog");
                        FiveStarsDialog fiveStarsDialog = new FiveStarsDialog(this, "", R.string.valid, R.string.later, R.string.back);
                        fiveStarsDialog.setRateText(ctx.getString(R.string.rate_application, getString(R.string.app_name))).setTitle(ctx.getString(R.string.rate_application_title)).setForceMode(false).setNegativeReviewListener(null).setReviewListener(null).showAfter(20);
                        fiveStarsDialog.setNegativeReviewListener(view -> {
                            new AskSupportDialog(ctx).show();
                        });
                    }
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
            }
        }
        // The drawer objects must exist before resetHomeScreen fills them, so this order cannot be
        // swapped.
        generateDrawerMenu();
        resetHomeScreen();
    }

    /**
     * Clears the drawer and refills it in a fixed order, then rebuilds the mini drawer from it. A
     * client terminal gets no end of day, statistics, clients, orders, bookings, multi-terminal or
     * cashflow entries. For example, a client with no card receipts and no stock sees only
     * history, my data and back office.
     */
    private void generateMaterialDrawerSliderView() {
        myDrawer.getItemAdapter().clear();
        if (!MultiPosClientService.isMultiposClientActive(ctx)) {
            myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.end_of_day, MyDrawerIcons.Companion.getFlashInfoDrawer(), FLASH_INFO));
            myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx , R.string.statistics, MyDrawerIcons.Companion.getStatisticDrawer(), STATISTICS));
        }
        myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.history_tickets, MyDrawerIcons.Companion.getHistoryDrawer(), HISTORY));
        if (LocalPreferenceManager.getInstance(ctx).getBoolean(LocalPreferenceConstant.HAS_CB_RECEIPT, false))
            myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.historic_cb_receipt, MyDrawerIcons.Companion.getHistoryCBReceiptDrawer(), HISTORY_CB_RECEIPT));
        myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.my_datas, MyDrawerIcons.Companion.getMyDatasDrawer(), MY_DATAS));
        if (!MultiPosClientService.isMultiposClientActive(ctx)) {
            // One badge style is shared by the orders and bookings items, so both show counts the
            // same way.
            BadgeStyle badgeStyle = new BadgeStyle();
            badgeStyle.setTextColor(ColorHolder.Companion.fromColor(getResources().getColor(R.color.white)));
            badgeStyle.setColor(ColorHolder.Companion.fromColor(getResources().getColor(R.color.dark_red)));
            myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.clients, MyDrawerIcons.Companion.getClientsDrawer(), MY_CLIENTS));
            PrimaryDrawerItem orderDrawer = MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.orders, MyDrawerIcons.Companion.getOrdersDrawer(), ORDERS);
            orderDrawer.setBadgeStyle(badgeStyle);
            myDrawer.getItemAdapter().add(orderDrawer);
            if (MerchantAccount.Companion.getInstance().hasOption("RESERVE_GESTION")) {
                PrimaryDrawerItem bookingDrawer = MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.bookings, MyDrawerIcons.Companion.getBookingsDrawer(), BOOKINGS);
                bookingDrawer.setBadgeStyle(badgeStyle);
                myDrawer.getItemAdapter().add(bookingDrawer);
            }
            if (MultiPosServerService.isMultiposServerActive(this))
                myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.multipos, MyDrawerIcons.Companion.getMultiposDrawer(), MULTIPOS));
        }
        // The stock item is added once when either local stock is enabled or the account has the
        // stock option. Both branches add the same item.
        if (StockUtility.isEnabledLocal(ctx)) {
            myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.gestion_stock, MyDrawerIcons.Companion.getStocksDrawer(), STOCK));
        } else if (MerchantAccount.Companion.getInstance().hasStockOption()) {
            myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.gestion_stock, MyDrawerIcons.Companion.getStocksDrawer(), STOCK));
        }
        if (!MultiPosClientService.isMultiposClientActive(ctx) && CashFundHelper.isEnable(ctx))
            myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.cashflow, MyDrawerIcons.Companion.getCashOverflowDrawer(), CASH_OVERFLOW));
        myDrawer.getItemAdapter().add(MyDrawerUtility.INSTANCE.getPrimaryDrawerItem(ctx, R.string.back_office, MyDrawerIcons.Companion.getBackOfficeDrawer(), BACK_OFFICE));
        if (miniResult != null)
            miniResult.createItems();
    }

    /**
     * Fetches the pending order count with GetNotificationsTask type 1, only when the account has
     * an online order option. A count of 3 shows the badge "3". A count of 0 clears it with a null
     * badge. Any failure, including not finding the ORDERS item, is only logged.
     */
    public void updateOrdersNumber() {
        Debug.d(TAG, "updateOrdersNumber() is called");
        try {
            if (MerchantAccount.Companion.getInstance().hasOption("ONLINE_ORDER_GESTION") || MerchantAccount.Companion.getInstance().hasOption("DELIVERECT_GESTION")) {
                new GetNotificationsTask(this, 1L) {
                    @Override
                    public void onPostRequest(JSONObject result) {
                        try {
                            int numMessagesOrders = result.getInt("count");
                            Debug.d("GetNotificationsTask", "numMessagesOrders = " + numMessagesOrders);
                            if (myDrawer != null) {
                                ((PrimaryDrawerItem) myDrawer.getItemAdapter().getAdapterItem(myDrawer.getItemAdapter().getAdapterPosition(ORDERS))).setBadge(numMessagesOrders > 0 ? new StringHolder(String.valueOf(numMessagesOrders)) :  null);
                                myDrawer.getItemAdapter().getFastAdapter().notifyAdapterDataSetChanged();
                            }
                            if (miniResult != null)
                                miniResult.updateItem(ORDERS);
                        } catch (Exception e) {
                            Debug.e("GetNotificationsTask", "Exception " + e.getMessage());
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Works like updateOrdersNumber, but it depends on the bookings option, asks for type 4 and
     * writes to the BOOKINGS item. onStart calls both, so the badges refresh on every start.
     */
    public void updateBookingsNumber() {
        Debug.d(TAG, "updateBookingsNumber() is called");
        try {
            if (MerchantAccount.Companion.getInstance().hasOption("RESERVE_GESTION")) {
                new GetNotificationsTask(this, 4L) {
                    @Override
                    public void onPostRequest(JSONObject result) {
                        try {
                            int numMessagesBookings = result.getInt("count");
                            Debug.d("GetNotificationsTask", "numMessagesBookings = " + numMessagesBookings);
                            if (myDrawer != null) {
                                ((PrimaryDrawerItem) myDrawer.getItemAdapter().getAdapterItem(myDrawer.getItemAdapter().getAdapterPosition(BOOKINGS))).setBadge(numMessagesBookings > 0 ? new StringHolder(String.valueOf(numMessagesBookings)) : null);
                                myDrawer.getItemAdapter().getFastAdapter().notifyAdapterDataSetChanged();
                            }
                            if (miniResult != null)
                                miniResult.updateItem(BOOKINGS);
                        } catch (Exception e) {
                            Debug.e("GetNotificationsTask", "Exception " + e.getMessage());
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Builds the header, the full drawer, the mini drawer and the crossfader in this order,
     * because each one is created from the ones before it. The click listener sends the item
     * identifier to the matching launcher. Returning false leaves the drawer library's default
     * click handling in place.
     */
    private void generateDrawerMenu() {
        headerResult = MyDrawerUtility.INSTANCE.getHeader(this, savedInstanceState);
        myDrawer = MyDrawerUtility.INSTANCE.getMaterialDrawerSliderView(this, headerResult);
        miniResult = MyDrawerUtility.INSTANCE.getMiniDrawerSliderView(this, myDrawer);
        crossFader = MyDrawerUtility.INSTANCE.getCrossFader(this, savedInstanceState, myDrawer, miniResult);
        myDrawer.setOnDrawerItemClickListener((view, drawerItem, position) -> {
            long identifier = drawerItem.getIdentifier();
            if (identifier == FLASH_INFO) {
                lEndOfDay();
            } else if (identifier == STATISTICS) {
                lStatistics();
            } else if (identifier == HISTORY) {
                lHistory();
            } else if (identifier == BACK_OFFICE) {
                launchBackOffice();
            } else if (identifier == MULTIPOS) {
                lMultipos();
            } else if (identifier == ORDERS) {
                lOrders();
            } else if (identifier == BOOKINGS) {
                lBookings();
            } else if (identifier == MY_DATAS) {
                lDatas(null);
            } else if (identifier == MY_CLIENTS) {
                lClients(null);
            } else if (identifier == CASH_OVERFLOW) {
                lCashflow(null);
            } else if (identifier == STOCK) {
                lStock(null);
            } else if (identifier == HISTORY_CB_RECEIPT) {
                lHistoryCbReceipt();
            }
            return false;
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (myDrawer != null) {
            outState = myDrawer.saveInstanceState(outState);
        }
        if (headerResult != null) {
            outState = headerResult.saveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * A client terminal hides both service buttons, because service control belongs to the server.
     * Otherwise, the buttons first show the closed state. A null service stops there. An opened
     * service shows its label and the close text on the action button.
     */
    private void updateService(Service service) {
        if (MultiPosClientService.isMultiposClientActive(ctx)) {
            if (serviceActionBtn != null)
                serviceActionBtn.setVisibility(View.GONE);
            if (serviceBtn != null)
                serviceBtn.setVisibility(View.GONE);
        } else {
            if (serviceActionBtn != null)
                serviceBtn.setVisibility(View.GONE);
            if (serviceActionBtn != null)
                serviceActionBtn.setText(getString(R.string.open_service));
            if (service == null) return;
            if (service.isOpened()) {
                serviceBtn.setVisibility(View.VISIBLE);
                serviceBtn.setText(service.getLabel(ctx));
                if (serviceActionBtn != null)
                    serviceActionBtn.setText(getString(R.string.close_drawer));
                // Year, month and day are compared one by one against today. For example, a
                // service opened yesterday at 23:00 and viewed today at 08:00 differs by day, so
                // the date warning appears even though less than a day has passed.
                if (service.getCalendar().get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR) ||
                        service.getCalendar().get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH) ||
                        service.getCalendar().get(Calendar.DAY_OF_MONTH) != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
                    AlertView.showAlert(getString(R.string.warning), getString(R.string.warning_date_service), ctx, null);
                }
            }
        }
    }

    public ServiceHandler getServiceHandler() {
        return serviceHandler;
    }

    @Override
    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * History needs permission code 12. It opens directly on a client terminal or when a service
     * is open. Otherwise serviceHandler._execute gets the launch as a callback to run after the
     * service step.
     */
    public void lHistory() {
        PermissionManager.execute(ctx, 12, () -> {
            if (MultiPosClientService.isMultiposClientActive(ctx) || ServiceManager.getInstance().hasServiceOpened()) {
                startActivity(new Intent(ctx, HistoryActivity.class));
            } else {
                serviceHandler._execute(ctx, () -> {
                    startActivity(new Intent(ctx, HistoryActivity.class));
                    return null;
                });
            }
        });
    }

    /**
     * The date picker starts on today. The selected UTC milliseconds go through Tools.dateFromUTC
     * and are then formatted as yyyy-MM-dd. EndDayTask receives that date together with the shared
     * progress dialog.
     */
    public void lEndOfDay() {
        MaterialDatePicker<Long> materialDatePicker = MaterialDatePicker.Builder.datePicker().setSelection(Calendar.getInstance().getTime().getTime()).setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR).build();
        materialDatePicker.addOnPositiveButtonClickListener((MaterialPickerOnPositiveButtonClickListener<Long>) selection -> {
            final String selectedDate = Tools.millisToString(Tools.dateFromUTC(selection).getTime(), "yyyy-MM-dd");
            new EndDayTask(ctx, progressDialog, selectedDate, true).execute();
        });
        materialDatePicker.show(getSupportFragmentManager(), "HomeDatePickerDialog");
    }

    /**
     * Calls finish after starting the login screen, so the back key cannot return to an
     * unauthenticated home screen.
     */
    private void launchLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        if (crossFader != null && crossFader.isCrossFaded()) {
            crossFader.crossFade();
        } else {
            new ConfirmDialog(R.string.valid, R.string.back, getString(R.string.close_application), getString(R.string.close_application_description), this) {
                @Override
                public void onValid() {
                    killServices();
                    finish();
                }

                @Override
                public void onCancel() {

                }
            }.show();

        }
    }

    /**
     * The close event with data_1 "confirm_close" is written only while someone is logged in.
     * Services and device links are then shut down. The server service stops only when server mode
     * is on and it is running, while the client stop is always requested.
     */
    public void killServices() {
        if(LoginActivity.isLogged(this)) {
            HashMap<String, String> options = new HashMap<>();
            options.put("data_1", "confirm_close");
            MyApplication.getInstance().getTracing().addNF525Operation(this, NF525_Events.AUDIT_TERMINAL_CLOSE, TracingDatabaseManager.getJsonLine(this, NF525_Events.AUDIT_TERMINAL_CLOSE, options).toString());
        }
        MyApplication.getInstance().executeSynchronizerService(false);
        MyApplication.getInstance().stopPrintingService();
        MyApplication.getInstance().closeFirebaseMessaging();
        MyApplication.getInstance().destroyPaxE600();
        if (com.branono.devicerecognizer.POSDevices.INSTANCE.isAxiumDX8000())
            IngenicoAxiumManager.Companion.getInstance().disconnect(this);
        if (com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiPocket() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiT1() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiS2() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiT2() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiD1() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiT1Mini() ||
                com.branono.devicerecognizer.POSDevices.INSTANCE.isSunmiD2Mini()) {
            MyApplication.getInstance().stopSunmiServiceInstance();
            SunmiPOSUtility.getInstance().disconnect();
        }
        if (MultiPosServerService.isMultiposServerActive(this) && MyApplication.getInstance().getMultiposServerService() != null)
            MyApplication.getInstance().stopMultiposServerService();
        MyApplication.getInstance().stopMultiposClientservice();
    }

    @Override
    public void onStop() {
        super.onStop();
        Debug.traceSuperAdmin(this, TAG, "onStop()");
        if (homePresentationManager != null)
            homePresentationManager.updatePresentation(false);
    }

    @Override
    protected void onDestroy() {
        Debug.traceSuperAdmin(this, TAG, "onDestroy()");
        try {
            if(LoginActivity.isLogged(this)) {
                HashMap<String, String> options = new HashMap<>();
                options.put("data_1", "onDestroy");
                MyApplication.getInstance().getTracing().addNF525Operation(this, NF525_Events.AUDIT_TERMINAL_CLOSE, TracingDatabaseManager.getJsonLine(this, NF525_Events.AUDIT_TERMINAL_CLOSE, options).toString());
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        MyApplication.getInstance().clearGlideMemory();
        // When a coin acceptor is attached, it is disconnected and its controller is reset.
        // COIN_ACCEPTOR_FORCE_RECONNECT is then set so the next session reconnects it.
        if (MyApplication.getInstance().getCoinAcceptor(ctx) != null) {
            MyApplication.getInstance().getCoinAcceptor(ctx).deconnect();
            MyApplication.getInstance().resetControllerCoinAcceptor(this);
            LocalPreferenceManager.getInstance(this).putBoolean(LocalPreferenceConstant.COIN_ACCEPTOR_FORCE_RECONNECT, true);
        }
        if (homePresentationManager != null)
            homePresentationManager.dismiss();
        super.onDestroy();
    }

    /**
     * Opens a note in one of three ways. A note below CLOSED level that is held by another device
     * is refused. A pending join request merges the note. Otherwise an ONGOING note opens for
     * ordering and a PAYABLE note opens for payment. Notes at any other level do nothing.
     */
    public void processSelectItemIndex(Activity activity, NoteTicket current) {
        boolean blocked = current.blocked;
        if (current.getLevel() < NoteTicket.CLOSED) {
            // On the multi-terminal server, the blocked state is read from the shared note table
            // instead of the given object, because that object may not reflect locks set by
            // clients since it was loaded.
            if (MyApplication.getInstance().getMultiposServerService() != null)
                blocked = MyApplication.getInstance().getDatabase().sharedNoteHelper.get(current.getIdNote()).blocked;
            if (blocked) {
                // The alert title shows the holding device and log as "name / log". When no device
                // is recorded, the title is null.
                String text = current.blockedDevice != null ? current.blockedDevice.deviceName + " / " + current.blockedDevice.nLog : null;
                AlertView.showAlert(text, activity.getString(R.string.error_used_note), activity, null);
                return;
            }
        }
        // A join request is pending when JoinNoteManager holds a note id above 0. onStart resets
        // it, so a request does not carry over into a new session.
        if (JoinNoteManager.Companion.getInstance().get() > 0L) {

            // A note with any recorded payment cannot take part in a join. The pending request is
            // cancelled and an error appears. The test is an exact float comparison with 0.0f.
            if(current.totalPayments != 0.0f){
                JoinNoteManager.Companion.getInstance().reset();
                AlertView.showError(R.string.join_note_error_level, activity);
            }
            else if(JoinNoteManager.Companion.getInstance().isExchangeProduct() != null) {
                // For an exchange of products, the selected note must be a different note.
                // Selecting the same note only shows a toast and keeps the request pending.
                if(JoinNoteManager.Companion.getInstance().get() != current.getIdNote()){
                    homePagerAdapter.refreshInFragment(this, 894657);
                    JoinNoteManager.Companion.getInstance().join(activity, current.getIdNote(), JoinNoteManager.Companion.getInstance().isExchangeProduct().getDetails(), () -> homePagerAdapter.refreshInFragment(this, 894657));
                }
                else{
                    Toast.makeText(activity , activity.getResources().getString(R.string.join_note_error_same) , Toast.LENGTH_LONG).show();
                }

            }
            else {
                // A plain join merges into this note, refreshes the note list, then offers to open
                // the result through selectItemIndex, which repeats the ownership check.
                JoinNoteManager.Companion.getInstance().join(activity, current.getIdNote(), null, () -> {
                    homePagerAdapter.refreshInFragment(this, 894657);
                    new ConfirmDialog(R.string.open, R.string.back, getString(R.string.operation_success), getString(R.string.join_note_success), ctx) {
                        @Override
                        public void onCancel() {
                            dismiss();
                        }

                        @Override
                        public void onValid() {
                            selectItemIndex(activity, current);
                            dismiss();
                        }
                    }.show();
                });
            }
        } else {
            // SALE_METHOD assumes the note has a sale method; a null one throws here.
            if (current.getLevel() == NoteTicket.ONGOING) {
                final Intent intent = new Intent(activity, TakeNoteActivity.class);
                intent.putExtra("NOTE", current.getIdNote());
                intent.putExtra("SALE_METHOD", current.getSaleMethod().getId());
                activity.startActivity(intent);
            } else if (current.getLevel() == NoteTicket.PAYABLE) {
                final Intent intent = new Intent(activity, MovementActivity.class);
                intent.putExtra("NOTE", current.getIdNote());
                intent.putExtra("EDIT_MODE", 1);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Null arguments are ignored. Without permission code 8, an operator may open only notes whose
     * log id matches their own. For example, operator 4 selecting a note logged by operator 7 gets
     * an authorization error.
     */
    public void selectItemIndex(Activity ctx, NoteTicket current) {
        if (ctx == null || current == null) return;
        if (!MyApplication.getInstance().getUserLogManager().hasPermission(8)) {
            if (MyApplication.getInstance().getUserLogManager().getLoggedOperatorID() != current.getIDLog()) {
                AlertView.showError(R.string.error_authorization_log, ctx);
                return;
            }

        }
        processSelectItemIndex(ctx, current);
    }

    @Override
    public void _logIn() {
        if (logManager != null)
            logManager.logIn(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        Debug.traceSuperAdmin(this, TAG, "onPause()");
        try {
            if (serverReceiver != null)
                unregisterReceiver(serverReceiver);
            if (clientReceiver != null)
                unregisterReceiver(clientReceiver);
        } catch (IllegalArgumentException e) {
            Debug.e(TAG, "IllegalArgumentException " + e.getMessage());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Debug.traceSuperAdmin(this, TAG, "onResume()");
        _updateSlider();
        ContextCompat.registerReceiver(this, serverReceiver, new IntentFilter("com.service.MultiPosServerService"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, clientReceiver, new IntentFilter("com.service.MultiPosClientService"), ContextCompat.RECEIVER_NOT_EXPORTED);
        if (actionBarDrawerToggle != null) {
            Debug.d(TAG, "actionBarDrawerToggle.syncState()");
            actionBarDrawerToggle.syncState();
        }
        if (crossFader != null && crossFader.isCrossFaded()) {
            Debug.d(TAG, "crossFader.crossFade()");
            crossFader.crossFade();
        }
        Debug.d(TAG, "onResume() is finished");
    }

    @Override
    public void onStart() {
        super.onStart();
        Debug.traceSuperAdmin(this, TAG, "onStart()");
        JoinNoteManager.Companion.getInstance().reset();
        updateBookingsNumber();
        updateOrdersNumber();
        if (homePresentationManager == null)
            homePresentationManager = new HomePresentationManager(this);
        homePresentationManager.updatePresentation(true);
        // Called for its side effect only; its return value is not used.
        MyApplication.getInstance().getPrintService();
        // Queued syncs run on every start, before the device and account checks. They therefore
        // still run when a later check ends the start early.
        if(MULTIPOS_CLIENT_SYNC)
            lSynchronize(false);
        if (MULTIPOS_PRINTERS_SYNC)
            lSynchronizePrinters();
        if (MULTIPOS_SETTINGS_SYNC)
            lSynchronizeSettings();
        SnackBarWrapper.showPrintTicket(findViewById(R.id.coordinator), this, SnackBarWrapper.SNACKBAR_STANDARD_DURATION);
        DisplayScreenManager.home(ctx);
        if (MyApplication.getPointOfSaleInfos() != null && !MyApplication.getPointOfSaleInfos().isActivated()) {
            // Check status
            new BlockDeviceManager().execute(this);
            return;
        }
        if (MerchantAccount.Companion.getInstance().getActivate() < 2) {
            MyAlertDialog myAlertDialog = new MyAlertDialog(ctx.getString(R.string.error), ctx.getString(R.string.deactivated_account), ctx, () -> {
                finish();
                return null;
            });
            myAlertDialog.getTextView().setTextColor(ContextCompat.getColor(ctx, R.color.dark_red));
            myAlertDialog.getTextView().setTypeface(Typeface.DEFAULT_BOLD);
            myAlertDialog.show();
            return;
        }
        if (logManager == null) {
            logManager = new LogManager(this, findViewById(R.id.button_log), true) {
                @Override
                public void onLogged() {
                    homePagerAdapter.refreshInFragment(HomeActivity.this, 894657);
                    homePagerAdapter.refreshInFragment(HomeActivity.this, 894658);
                }
            };
        }
        logManager.initialize();
        logManager.updateLogButton();
        boolean isExpired = Tools.checkExpiration(ctx);
        if (isExpired)
            return;
        if (MerchantAccount.Companion.getInstance().getLicence().getLevel().equals("backoffice")) {
            AlertView.showAlert(getString(R.string.unavailable_feature), getString(R.string.unavailable_feature_backoffice_only), ctx, () -> {
                finish();
                return null;
            });
            return;
        }
        Debug.d(TAG, "onStart() is finished");
    }

    /**
     * Detaches the old adapter before creating a new one, so the pager drops its old fragments
     * first. The third argument tells the adapter whether the numeric keyboard view is absent.
     */
    public void _initSlider() {
        Debug.d(TAG, "_initSlider() is called");
        viewPager.setAdapter(null);
        homePagerAdapter = new HomePagerAdapter(this, getSupportFragmentManager(), (numericKeyboardView == null));
        materialButtonToggleGroup = ctx.findViewById(R.id.toggleButton);
        // The toggle group persists across calls, so its listener is added only the first time.
        // Adding it on every reset would stack duplicate listeners that each move the pager.
        if (onButtonCheckedListener == null) {
            onButtonCheckedListener = (group, checkedId, isChecked) -> {
                if (isChecked) {
                    Debug.d(TAG, "onButtonChecked = " + checkedId);
                    Debug.d(TAG, "isChecked = " + isChecked);
                    Debug.d(TAG, "indexOfChild = " + group.indexOfChild(group.findViewById(checkedId)));
                    // Moves the pager to the index of the checked button. Only checks are handled;
                    // unchecks are ignored.
                    viewPager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));
                }
            };
            materialButtonToggleGroup.addOnButtonCheckedListener(onButtonCheckedListener);
        }
        viewPager.setAdapter(homePagerAdapter);
    }

    /**
     * Runs on every resume. It resets the opened note marker in TakeNoteActivity, reloads the note
     * lists through onMultiposClientNotifyNotes, and re-initializes the empty home fragment's
     * widgets if that fragment exists.
     */
    public void _updateSlider() {
        Debug.d(TAG, "_updateSlider() is called");
        TakeNoteActivity.setNoteOpened(-99L);
        onMultiposClientNotifyNotes();
        if (homePagerAdapter.getEmptyHomeFragment() != null)
            homePagerAdapter.getEmptyHomeFragment().initWidgets();
    }

    @Override
    public void onUpdateTab(int idResource, int count) {
        Debug.d(TAG, "onUpdateTab / count = " + count);
        homePagerAdapter.updateBadge(idResource, count);
    }

    /**
     * Starts a new note for a sale method and optional client. Without an open service on a
     * non-client terminal, serviceHandler._execute is given a callback that calls this method
     * again with the same arguments.
     */
    public void launchOrderActivity(SaleMethod saleMethod, long clientId) {
        if (MyApplication.getInstance().isEmptyOrderables()) {
            new InitOrderablesTask(ctx) {
                @Override
                public void onSuccess() {
                }
            };
        } else if (MultiPosClientService.isMultiposClientActive(ctx) || ServiceManager.getInstance().hasServiceOpened()) {
            final Intent intent = new Intent(ctx, TakeNoteActivity.class);
            intent.putExtra("SALE_METHOD", saleMethod.getId());
            intent.putExtra("CLIENT", clientId);
            // -99 marks that no note number was typed. Parsing the keyboard text replaces it. For
            // example, "12" gives 12 and clears the keyboard, while empty text or a missing
            // keyboard throws, is logged, and keeps -99.
            int infoNote = -99;
            try {
                infoNote = Integer.parseInt(numericKeyboardView.getInputText().trim());
                numericKeyboardView.setInputText("");
                Debug.d(TAG, "infoNote = " + infoNote);
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
            try {
                // When nothing was typed, a positive number held by the pager adapter is used
                // instead, and the keyboard fragment is reset so that number is not used twice.
                if (infoNote == -99 && homePagerAdapter.getInfoValue() > 0) {
                    infoNote = homePagerAdapter.getInfoValue();
                    if (homePagerAdapter.getKeyboardHomeFragment() != null)
                        homePagerAdapter.getKeyboardHomeFragment().reset();
                }
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
            // Copied into an effectively final local so the anonymous GetTableTask can read it.
            int finalInfoNote = infoNote;
            if (infoNote >= 0 && saleMethod.getKeyboardInfo() > 0) {
                final long tableID = MerchantAccount.Companion.getInstance().getID_TableAttribute();
                // When the sale method's keyboard info is the table attribute, the number is a
                // table. For example, typing 7 looks up table 7: an existing note opens through
                // selectItemIndex, and an absent one starts a new note with LOCATIONS set to [7].
                // The return stops the plain intent from starting as well.
                if (tableID == saleMethod.getKeyboardInfo()) {
                    new GetTableTask(getProgressDialog()) {
                        @Override
                        public void onSuccess(NoteTicket last) {
                            Debug.d(TAG, "GetTableTask onSuccess noteTicket / " + last.toString());
                            selectItemIndex(ctx, last);
                        }

                        @Override
                        public void onNotFound() {
                            Debug.d(TAG, "GetTableTask onNotFound");
                            Debug.d(TAG, "INFO_NOTE_ID " + tableID);
                            Debug.d(TAG, "INFO_NOTE_VALUE " + finalInfoNote);
                            final Intent intent = new Intent(ctx, TakeNoteActivity.class);
                            intent.putExtra("SALE_METHOD", saleMethod.getId());
                            intent.putExtra("CLIENT", clientId);
                            ArrayList<Integer> listLocations = new ArrayList<>();
                            listLocations.add(finalInfoNote);
                            intent.putExtra("LOCATIONS", listLocations);
                            startActivity(intent);
                        }

                        @Override
                        public void onError() {
                            // A lookup error is only logged, so no note opens.
                            Debug.d(TAG, "GetTableTask onError");
                        }
                    }.launch(this, -99L, saleMethod.getId(), infoNote);
                    return;
                } else {
                    // For any other keyboard info, the number travels as an info id and value pair
                    // on the note intent.
                    intent.putExtra("INFO_NOTE_ID", saleMethod.getKeyboardInfo());
                    intent.putExtra("INFO_NOTE_VALUE", infoNote);
                }
            }
            startActivity(intent);
        } else {
            serviceHandler._execute(ctx, () -> {
                launchOrderActivity(saleMethod, clientId);
                return null;
            });
        }
    }

    /**
     * Shows the card actions for a client. A new note uses the first loaded sale method and does
     * nothing while none are loaded. Blocking asks for confirmation first. Unblocking picks the
     * with-number flow only when the client has a non-empty mobile.
     */
    public void _displayNFCMenu(Client client) {
        new CashlessListIconDialog(this, client) {
            @Override
            public boolean onNewNote() {
                if (saleMethodsList.size() > 0)
                    launchOrderActivity(saleMethodsList.get(0), client.getId());
                return false;
            }

            @Override
            public boolean onAdvancePayment() {
                final Intent intent = new Intent(HomeActivity.this, AdvancePaymentActivity.class);
                intent.putExtra("CLIENT", client.getId());
                startActivity(intent);
                return false;
            }

            @Override
            public boolean onBlockCard() {
                new ConfirmDialog(R.string.valid, R.string.action_cancel, ctx.getResources().getString(R.string.block_card), ctx.getResources().getString(R.string.block_card_confirmation), ctx) {
                    @Override
                    public void onCancel() {
                        Toast.makeText(ctx, R.string.cancel_1, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onValid() {
                        launchClientNumberManagement(ClientNumberManagement.STATE_DIALOG.BLOCK_CARD_WITHOUT_NUMBER, client);
                    }
                }.show();
                return false;
            }

            @Override
            public boolean onModifyNumber() {
                launchClientNumberManagement(ClientNumberManagement.STATE_DIALOG.MODIFY_CLIENT_NUMBER, client);
                return false;
            }

            @Override
            public boolean onAddNumber() {
                launchClientNumberManagement(ClientNumberManagement.STATE_DIALOG.GET_NUMBER_FROM_CLIENT, client);
                return false;
            }

            @Override
            public boolean onEditClient() {
                Intent intent = new Intent(ctx, EditClientActivity.class);
                intent.putExtra("CLIENT", client.getId());
                ctx.startActivity(intent);
                return false;
            }

            @Override
            public boolean onDeblockCard() {
                if (client.getMobile() != null && !client.getMobile().isEmpty())
                    launchClientNumberManagement(ClientNumberManagement.STATE_DIALOG.BLOCK_CARD_WITH_NUMBER, client);
                else
                    launchClientNumberManagement(ClientNumberManagement.STATE_DIALOG.DEBLOCK_CARD, client);
                return false;
            }
        };
    }

    /**
     * Does anything only when the account has the cashless option. A card reference that matches a
     * client opens the card menu. An unknown one goes to _createCardNFC.
     */
    public void _handleNFC(String sequence) {
        if (MerchantAccount.Companion.getInstance().hasCashlessOption()) {
            new GetClientRefTask(sequence, false, this) {
                @Override
                public void onValidate(Client cl) {
                    if (cl != null) {
                        Debug.d(TAG, "onExistingCard client = " + cl.getFullName());
                        _displayNFCMenu(cl);
                    } else {
                        _createCardNFC(sequence);
                    }
                }
            }.execute();
        }
    }

    /**
     * Creates a client for the card reference through the API, using the shared progress dialog. A
     * positive code builds the client from "object" and asks for a phone number. Any other code, a
     * malformed reply or an API error leaves the screen unchanged.
     */
    public void _createCardNFC(String reference) {
        new ApiFulleAppsAsyncTask(this) {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    int errorCode = jsonObject.getInt("code");
                    if (errorCode > 0) {
                        Client cl = new Client(jsonObject.getJSONObject("object"));
                        launchClientNumberManagement(ClientNumberManagement.STATE_DIALOG.GET_NUMBER_FROM_CLIENT, cl);
                    }
                } catch (JSONException e) {
                    Debug.e("ApiFulleAppsAsyncTask", "JSONException " + e.getMessage());
                }
            }

            @Override
            public void onError() {
            }
        }.executeRoutine(new ApiFulleApps(this).createClientByReference(reference), getProgressDialog());
    }

    @Override
    public void _handleBarCode(final String sequence) {
        Debug.d(TAG, "_handleBarCode " + sequence);
        if (Tools.isFulleWebshopBarcode(sequence)) {
            // A client terminal silently ignores webshop barcodes, but the return still stops the
            // later checks from running.
            if (!MultiPosClientService.isMultiposClientActive(this)) {
                Intent intent = new Intent(this, OrdersActivity.class);
                intent.putExtra("reference", sequence);
                startActivity(intent);
            }
            return;
        }
        if (Tools.isFulleClientBarcode(sequence)) {
            new GetFulleClientRefTask(sequence, ctx) {
                @Override
                public void onValidate(Client cl) {
                    // A known client starts a note with the first sale method. While sale methods
                    // are still loading, nothing happens. An unknown barcode shows an alert titled
                    // with the sequence.
                    if (cl != null) {
                        if (saleMethodsList.size() > 0)
                            launchOrderActivity(saleMethodsList.get(0), cl.getId());
                    } else
                        AlertView.showAlert(sequence, ctx.getString(R.string.unknow_barcode_client), ctx, null);
                }
            }.execute();
            return;
        }
        if (CashlessManager.isMifare(sequence)) {
            if (MerchantAccount.Companion.getInstance().hasCashlessOption() || MerchantAccount.Companion.getInstance().hasOption("FIDELITY_GESTION")) {
                _handleNFC(sequence);
            } else {
                AlertView.showError(R.string.nfc_restricted_option, this);
            }
        } else {
            // Unrecognized sequences open a chooser titled with the raw sequence. Searching a
            // client reuses the note flow above, the gift card option looks up and archives a card
            // as of today, and the check card option searches by sequence.
            ArrayList<MyListDialog.MyListOption> choices = new ArrayList<>();
            choices.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HOME_BARCODE_SEARCH_CLIENT, ctx.getString(R.string.search_client), "", MyIcons.Companion.getPersonSearch()));
            choices.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HOME_BARCODE_GIFT_CARD, ctx.getString(R.string.dialog_context_barcode_gift_card), "", MyIcons.Companion.getGift(), Tools.colorIntToHex(this, R.color.gold)));
            choices.add(new MyListDialog.MyListOption(MyListDialog.MyListOption.HOME_BARCODE_CHECK_CARD, ctx.getString(R.string.dialog_context_barcode_check_card), "", MyIcons.Companion.getGift(), Tools.colorIntToHex(this, R.color.gold)));
            MyListDialog dialog = new MyListDialog(ctx, choices) {
                @Override
                public void onListItemClick(int idItem) {
                    if (idItem == MyListDialog.MyListOption.HOME_BARCODE_SEARCH_CLIENT) {
                        new GetClientRefTask(sequence, true, ctx) {
                            @Override
                            public void onValidate(Client cl) {
                                if (cl != null) {
                                    if (saleMethodsList.size() > 0)
                                        launchOrderActivity(saleMethodsList.get(0), cl.getId());
                                } else
                                    AlertView.showAlert(sequence, ctx.getString(R.string.unknow_barcode_client), ctx, null);
                            }
                        }.execute();
                    } else if (idItem == MyListDialog.MyListOption.HOME_BARCODE_GIFT_CARD) {
                        new GiftCardManager(ctx) {
                            @Override
                            public void onSetUsed() {
                                Toast.makeText(ctx, R.string.gift_card_archived, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onSaved(String error) {

                            }
                        }.execute(sequence, Tools.today());
                    } else if (idItem == MyListDialog.MyListOption.HOME_BARCODE_CHECK_CARD) {
                        new CheckCardManager(ctx) {
                            @Override
                            public void onSaved(JSONObject result) {

                            }

                            @Override
                            public void onValid(Asset asset) {

                            }
                        }.search(sequence);
                    }
                }

                @Override
                public void onListItemClick(ListDialogItem dialogItem) {

                }
            };
            dialog.setTitle(sequence);
            dialog.show();
        }
    }

    /**
     * Opens the phone number dialog for a client in the given state. Most outcomes call _handleNFC
     * again with the resulting client's reference, so the card menu reopens on the updated client.
     * Block and unblock only save locally and show a toast.
     */
    private void launchClientNumberManagement(ClientNumberManagement.STATE_DIALOG state, final Client cpyClient) {
        CallbackForAskNumberPhone callback = new CallbackForAskNumberPhone() {
            @Override
            public void onGetClient(Client cl) {
                Log.e(TAG, "Client avec numberPhone : " + cl.getPhones());
                Toast.makeText(ctx, R.string.get_client_with_phone, Toast.LENGTH_LONG).show();
                _handleNFC(cl.getReference());
            }

            @Override
            public void onCancel() {
                _handleNFC(cpyClient.getReference());
                Toast.makeText(ctx, R.string.cancel_update_phone_client, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onTransfer(Client clTransemitter, Client clRecipient) {
                // A transfer removes the emitting client locally first. If that removal fails, the
                // recipient is not reopened and only an error toast appears.
                if (MyApplication.getInstance().getDatabase().clientHelper.remove(clTransemitter.getId())) {
                    Toast.makeText(ctx, R.string.transfer_client_with_phone, Toast.LENGTH_LONG).show();
                    _handleNFC(clRecipient.getReference());
                } else
                    Toast.makeText(ctx, R.string.transfer_client_with_phone_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onUpdate(Client cl) {
                if (MyApplication.getInstance().getDatabase().clientHelper.insert(cl)) {
                    _handleNFC(cl.getReference());
                    Toast.makeText(ctx, R.string.update_phone_client, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(ctx, R.string.update_phone_client_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onBlock(Client cl) {
                if (MyApplication.getInstance().getDatabase().clientHelper.insert(cl))
                    Toast.makeText(ctx, R.string.block_client_with_phone, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ctx, R.string.block_client_with_phone_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDeblock(Client cl) {
                if (MyApplication.getInstance().getDatabase().clientHelper.insert(cl))
                    Toast.makeText(ctx, R.string.deblock_client_with_phone, Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(ctx, R.string.deblock_client_with_phone_error, Toast.LENGTH_LONG).show();
            }
        };
        new ClientNumberManagement(ctx, state, cpyClient, callback).show(ctx.getSupportFragmentManager(), "AskPhoneNumber");
    }

    /**
     * Clears the queued flag and records whether the sync was manual or automatic. It then shows
     * progress and starts the full sync, whose result reaches IncomingHandlerCallback through
     * handler.
     */
    public void lSynchronize(boolean manual) {
        Debug.d(TAG, "lSynchronize() is called");
        MULTIPOS_CLIENT_SYNC = false;
        AnalyticsManager.INSTANCE.addCustomAnalytic(ctx, manual ? "manual" : "automatic", "general_synchronisation");
        progressDialog.setTitle(getString(R.string.synchronization_in_progress));
        progressDialog.show();
        Synchronization.synchronizeAll(ctx, handler);
    }

    /**
     * Loads the printer list and syncs the printers one after another. The list is consumed as it
     * goes.
     */
    public void lSynchronizePrinters() {
        Debug.d(TAG, "lSynchronizePrinters() is called");
        MULTIPOS_PRINTERS_SYNC = false;
        Toast.makeText(getApplicationContext(), R.string.synchronization_printers, Toast.LENGTH_SHORT).show();
        final ArrayList<MyPrinter> printers;
        printers = MyApplication.getInstance().getDatabase().printerHelper.get(true);
        syncPrinters(printers);
    }

    public void lSynchronizeSettings() {
        Debug.d(TAG, "lSynchronizeSettings() is called");
        new SyncSettingTask().execute(ctx);
    }

    /**
     * Syncs the head of the list, and each update or delete callback removes that head and
     * recurses. For example, three printers run three tasks in turn; the fourth call finds an
     * empty list and initializes the print service. An error stops the chain, so the remaining
     * printers are not synced and no initialization happens.
     */
    private void syncPrinters(final ArrayList<MyPrinter> printers) {
        Debug.d(TAG, "syncPrinters " + printers.size());
        if (printers.isEmpty()) {
            try {
                MyApplication.getInstance().getPrintService().initialize(null);
            } catch (Exception e) {
                Debug.e(TAG, "Exception " + e.getMessage());
            }
            return;
        }
        SyncPrinterTask printerTask = new SyncPrinterTask() {
            @Override
            public void onUpdate(MyPrinter printer) {
                printers.remove(0);
                syncPrinters(printers);
            }

            @Override
            public void onDelete() {
                printers.remove(0);
                syncPrinters(printers);
            }

            @Override
            public void onError() {
                if (progressDialog != null)
                    progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.error_retry, Toast.LENGTH_SHORT).show();
            }
        };
        printerTask.execute(ctx, printers.get(0));
    }

    /**
     * Opening the printer screen needs permission code 3, the same code that settings use.
     */
    public void lPrinters(View v) {
        PermissionManager.execute(ctx, 3,
        () -> startActivity(new Intent(ctx, DeviceActivity.class)));
    }

    private void lArchives() {
        startActivity(new Intent(ctx, ArchivesActivity.class));
    }

    private void lTracing() {
        PermissionManager.execute(ctx, 18,
        () -> startActivity(new Intent(ctx, TracingActivity.class)));
    }

    public void lClients(View v) {
        startActivity(new Intent(ctx, ClientActivity.class));
    }

    /**
     * Goes through someActivityResultLauncher instead of startActivity, so a successful return
     * rebuilds the home screen.
     */
    public void lSettings(View v) {
        PermissionManager.execute(ctx, 3,
                () -> someActivityResultLauncher.launch(new Intent(ctx, SettingsActivity.class)));
    }

    /**
     * Opens the multi-terminal screen only in server mode. The drawer item exists only in that
     * mode too.
     */
    private void lMultipos() {
        if (MultiPosServerService.isMultiposServerActive(this))
            startActivity(new Intent(ctx, MultiPosActivity.class));
    }

    public void lBookings() {
        startActivity(new Intent(ctx, BookingActivity.class));
    }

    /**
     * Without any of the three order options, the webshop form dialog appears instead. With one of
     * them, orders need an open service, and there is no client terminal bypass here, unlike
     * lHistory.
     */
    public void lOrders() {
        if (!MerchantAccount.Companion.getInstance().hasOption("ORDER_GESTION") && !MerchantAccount.Companion.getInstance().hasOption("DELIVERECT_GESTION") && !MerchantAccount.Companion.getInstance().hasOption("ONLINE_ORDER_GESTION")) {
            new TypeFormDialog(ctx, TypeFormDialog.TypeFormEnum.webshop).show();
        } else {
            if (ServiceManager.getInstance().hasServiceOpened()) {
                startActivity(new Intent(ctx, OrdersActivity.class));
            } else {
                serviceHandler._execute(ctx, () -> {
                    startActivity(new Intent(ctx, OrdersActivity.class));
                    return null;
                });
            }
        }
    }

    public void lHistoryCbReceipt() {
        startActivity(new Intent(ctx, HistoricCbReceiptActivity.class));
    }

    /**
     * A client terminal goes straight to the stock state screen. Other terminals get the stock
     * menu from StockUtility.
     */
    public void lStock(View v) {
        if (MultiPosClientService.isMultiposClientActive(this)) {
            HomeActivity.launchStateStock(this);
        } else {
            new StockUtility(ctx).displayMenu();
        }
    }

    /**
     * The licence is checked before the permission, so an unlicensed user sees the restriction
     * dialog and is never asked for permission code 2.
     */
    public void lStatistics() {
        if (!LicenceManager.hasStatisticAccess(ctx)) {
            new LicenceRestrictedDialog(this, R.string.restricted_statistics).show();
            return;
        }
        PermissionManager.execute(ctx, 2,
                () -> startActivity(new Intent(ctx, StatisticActivity.class)));
    }

    public void lDatas(View v) {
        PermissionManager.execute(this, 1,
                () -> startActivity(new Intent(ctx, ItemListActivity.class)));
    }

    public void lCashflow(View v) {
        PermissionManager.execute(ctx, 14, () -> launchCashflow());
    }

    public Handler getHandler() {
        return handler;
    }

    private void launchCashflow() {
        startActivity(new Intent(ctx, CashFlowActivity.class));
    }

    private void launchSupport() {
        SupportActivity.Companion.openMenu(this);
    }

    /**
     * Static, so any activity can open the stock state screen. It needs the stock licence and then
     * permission code 21.
     */
    public static void launchStateStock(Activity activity) {
        if (!LicenceManager.hasStockMangement(activity)) {
            new LicenceRestrictedDialog(activity, R.string.restriction).show();
            return;
        }
        PermissionManager.execute(activity, 21,
                () -> activity.startActivity(new Intent(activity, StateStockActivity.class)));
    }

    /**
     * After the licence check and permission code 16, SSOLinkGenerator produces a URL that opens
     * in WebViewActivity. If no URL is produced, nothing opens.
     */
    public void launchBackOffice() {
        if (!LicenceManager.hasBackOfficeManagement(ctx)) {
            new LicenceRestrictedDialog(this, R.string.restricted_backoffice).show();
            return;
        }
        PermissionManager.execute(this, 16, () -> {
            new SSOLinkGenerator(ctx) {
                @Override
                public void onSuccess(String url) {
                    Debug.d("SSOLinkGenerator", "onSuccess() is called");
                    Debug.d("SSOLinkGenerator", url);
                    Intent intent = new Intent(ctx, WebViewActivity.class);
                    intent.putExtra("URL", url);
                    startActivity(intent);
                }
            }.getCustomToken();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.activity_main);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemArchive = menu.findItem(R.id.menu_archive);
        MenuItem menuItemWhatsNew = menu.findItem(R.id.menu_whats_new);
        if (MultiPosClientService.isMultiposClientActive(HomeActivity.this)) {
            if (menuItemArchive != null)
                menuItemArchive.setVisible(false);
            if (menuItemWhatsNew != null)
                menuItemWhatsNew.setVisible(false);
        }
        if (!Country.Companion.isFranceAndDomTom()) menuItemArchive.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onMultiposClientSync() {
        lSynchronize(false);
    }

    @Override
    public void onMultiposClientPrintersSync() {
        lSynchronizePrinters();
    }

    @Override
    public void onMultiposClientSettingsSync() {
        lSynchronizeSettings();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Debug.d(TAG, "onOptionsItemSelected is called");
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                if (crossFader != null)
                    crossFader.crossFade();
                return true;
            case R.id.menu_settings:
                lSettings(null);
                return true;
            case R.id.menu_tracing:
                lTracing();
                return true;
            case R.id.menu_printers:
                lPrinters(null);
                return true;
            case R.id.menu_archive:
                lArchives();
                return true;
            case R.id.menu_files:
                startActivity(new Intent(ctx, FilesManagerActivity.class));
                return true;
            case R.id.menu_synchronize:
                lSynchronize(true);
                return true;
            case R.id.menu_log_out:
                AnalyticsManager.INSTANCE.addCustomAnalytic(this, "log_out", "button");
                homeProcedure._askLogOut();
                return true;
            case R.id.menu_support:
                launchSupport();
                return true;
            case R.id.menu_about:
                AnalyticsManager.INSTANCE.addCustomAnalytic(this, "about_app", "button");
                new AboutDialog(this).show();
                return true;
            case R.id.menu_quit:
                AnalyticsManager.INSTANCE.addCustomAnalytic(this, "exit_app", "button");
                onBackPressed();
                return true;
            case R.id.menu_whats_new:
                AnalyticsManager.INSTANCE.addCustomAnalytic(this, "whats_new", "button");
                NewVersionDialog newVersionDialog = new NewVersionDialog(ctx);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            boolean isWidgetEvent = MyApplication.getInstance().getCoinAcceptor(this).getIsWidgetEvent(ev);
            if (!isWidgetEvent) super.dispatchTouchEvent(ev);
            return MyApplication.getInstance().getCoinAcceptor(this).getMotionEventFromSolvovex(ev);
        } catch (Exception e) {
            super.dispatchTouchEvent(ev);
        }
        return false;
    }

    @Override
    public Activity getServerContext() {
        return this;
    }
}
