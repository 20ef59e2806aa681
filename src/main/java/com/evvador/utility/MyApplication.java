/*
 * Gives the rest of the app one shared entry point, reached through the static getInstance(), to
 * the logged account's state: its database, the trace database, the point of sale, the orderables
 * cached per sale method, and the helpers for printing, multi-device links, payment terminals and
 * the coin acceptor. Most getters build their object on the first call and keep it in a field
 * until a matching stop, destroy or reset method sets the field back to null, so the next call
 * builds a new one. The coin acceptor's settings live in a JSON file in the app's files folder:
 * initControllerCoinAcceptor writes it and getCoinAcceptor reads it back. A single-thread
 * scheduled executor sends the waiting tickets in the background until it is stopped.
 */
package com.evvador.utility;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.evvador.database.AccountHelper;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.Orderable;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.point_of_sale.PointOfSale;
import com.evvador.dialogs.ImageViewDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._TicketSync;
import com.evvador.ingenico.IngenicoManager;
import com.evvador.interfaces.Connections;
import com.evvador.multipos.MultiPosClientService;
import com.evvador.multipos.MultiPosServerService;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.PrintingService;
import com.evvador.tools.Tools;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lornerex.utility.PreferencesManager;
import com.nepting.sdk.NeptingClient;
import com.nf_525.tracing.TracingDatabaseManager;
import com.pax.NeptingWebService;
import com.solvovex.CoinAcceptor;
import com.starmicronics.starioextension.StarIoExtManager;
import com.sumup.merchant.reader.api.SumUpAPI;
import com.sunmi.SunmiPOSUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The application: holds the database of the logged account, the trace log, the logged operator and
 * the point of sale this device belongs to.
 */
public class MyApplication extends Application {

    public static final String TAG = "MyApplication";

    /** The folder of the logged account's files, set by HomeActivity. */
    public static String MAIN_DIRECTORY;
    /** How often the synchronizer sends what is waiting, in seconds. */
    private static final int SYNCHRONIZER_PERIOD = 60;

    /**
     * Set in onCreate; the static helpers below, such as setINFORMATIONS, reach the database
     * through it.
     */
    private static MyApplication mInstance;
    /**
     * Static cache: null means it was never loaded or the database holds no point of sale.
     */
    private static PointOfSale pointOfSale;

    private TracingDatabaseManager tracing;
    private ScheduledExecutorService synchronizer;
    private StarIoExtManager starManager;
    /**
     * Keyed by sale method id. Every method that touches the map synchronizes on the map itself,
     * but the lists it returns are shared and are used outside that lock.
     */
    private final Map<Long, ArrayList<Orderable>> orderables = new HashMap<>();
    private final UserLogManager userLogManager = new UserLogManager();
    private PrintingService printService;
    private MultiPosServerService multiposServerService;
    private IngenicoManager ingenicoManager;
    private NeptingClient paxE600;
    private boolean iZettleInitialised;
    private static final String COIN_ACCEPTOR_FILE = "coin_acceptor.json";
    private CoinAcceptor coinAcceptor;
    private MultiPosClientService multiposClientservice;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service of the app, so getInstance()
        // returns this object from then on.
        mInstance = this;
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    /** The logged account's login; it names the account's database file. */
    public String getLogin() {
        // With no stored login, the empty string is passed on to initDatabase as the login.
        return LocalPreferenceManager.getInstance(this).getString(LocalPreferenceConstant.LOGIN, "");
    }

    public String getAppName() {
        return getString(com.evvador.R.string.app_name);
    }

    /**
     * The database of the logged account, opened (and copied from the asset when absent) on first use.
     */
    public _MainDatabaseHelper getDatabase() {
        _MainDatabaseHelper database = _MainDatabaseHelper.getInstance(this);
        // A null myDataBase means the shared helper has not been opened yet. The check makes
        // initDatabase run once, with the login stored at that moment; later calls reuse the
        // opened database.
        if (database.myDataBase == null) {
            database.initDatabase(this, getLogin());
        }
        return database;
    }

    public TracingDatabaseManager getTracing() {
        if (tracing == null) {
            tracing = new TracingDatabaseManager(this);
        }
        return tracing;
    }

    public UserLogManager getUserLogManager() {
        return userLogManager;
    }

    /**
     * The point of sale saved by the last sync, or null before any.
     */
    public static PointOfSale getPointOfSaleInfos() {
        if (pointOfSale == null) {
            // While no point of sale is saved, each call goes back to the database.
            setINFORMATIONS();
        }
        return pointOfSale;
    }

    /**
     * Reloads the point of sale from the database.
     */
    public static void setINFORMATIONS() {
        JSONObject data = getInstance().getDatabase().pointOfSaleHelper.get();
        pointOfSale = data == null ? null : PointOfSale.get(data, false);
    }

    /**
     * The number of decimals of the account's currency (2 before an account is known).
     */
    public static int getDecimals() {
        try {
            // Any exception, for example no account or no currency loaded yet, falls back to 2
            // decimals; an account whose currency has 0 decimals makes roundForSpecificCurrency
            // round to whole units instead.
            return MerchantAccount.Companion.getInstance().getCurrency().getDecimal();
        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Rounds an amount to the decimals of the account's currency.
     */
    public static float roundForSpecificCurrency(float amount) {
        return Tools.round(amount, getDecimals());
    }

    public MultiPosServerService getMultiposServerService() {
        return multiposServerService;
    }

    public MultiPosClientService getMultiposClientservice() {
        return multiposClientservice;
    }

    public void startMultiposServerService() {
        // A second start while the server runs does nothing; stop sets the field to null so the
        // next start builds a fresh service.
        if (multiposServerService == null) {
            multiposServerService = new MultiPosServerService(this);
            multiposServerService.start();
        }
    }

    public void stopMultiposServerService() {
        if (multiposServerService != null) {
            multiposServerService.stop();
            multiposServerService = null;
        }
    }

    public void startMultiposClientservice() {
        if (multiposClientservice == null) {
            // Unlike the server, the client service is reused while it exists, and startSocket
            // runs on every call.
            multiposClientservice = new MultiPosClientService(this);
        }
        multiposClientservice.startSocket();
    }

    public void stopMultiposClientservice() {
        if (multiposClientservice != null) {
            multiposClientservice.stopSocket();
            multiposClientservice = null;
        }
    }

    public PrintingService getPrintService() {
        if (printService == null) {
            printService = new PrintingService(this);
        }
        return printService;
    }

    public void stopPrintingService() {
        if (printService != null) {
            printService.stop();
            printService = null;
        }
    }

    public boolean isVivaWalletActivated() {
        // True only when some installed app can open the payment URI; no account setting is read.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(ImageViewDialog.VIVA_WALLET_PAYMENT_URI)).resolveActivity(getPackageManager()) != null;
    }

    /**
     * The Concert terminal's settings: ip, port, model, SMS receipt, mail receipt, client receipt.
     */
    public String[] protcolConcertGetIpPort() {
        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(this);
        // The order is fixed and callers read it by index: 0 ip, 1 port, 2 model, then the three
        // receipt flags as the strings "true" or "false".
        return new String[]{
                preferences.getString(LocalPreferenceConstant.PROTOCOL_CONCERT_IP_ADDRESS, ""),
                preferences.getString(LocalPreferenceConstant.PROTOCOL_CONCERT_PORT, ""),
                preferences.getString(LocalPreferenceConstant.PROTOCOL_CONCERT_MODEL_TPE, ""),
                String.valueOf(preferences.getBoolean(LocalPreferenceConstant.HANDLE_CB_SMS, LocalPreferenceConstant.HANDLE_CB_SMS.getBooleanDefaultValue())),
                String.valueOf(preferences.getBoolean(LocalPreferenceConstant.HANDLE_CB_MAIL, LocalPreferenceConstant.HANDLE_CB_MAIL.getBooleanDefaultValue())),
                String.valueOf(preferences.getBoolean(LocalPreferenceConstant.PRINT_CB_RECEIPT_CLIENT, true))};
    }

    public boolean isProtocolConcertActivated() {
        String[] concert = protcolConcertGetIpPort();
        // Only the ip and the port count, so an ip with an empty port gives false.
        return !concert[0].isEmpty() && !concert[1].isEmpty();
    }

    public String protcolCCVGetIpPort() {
        return LocalPreferenceManager.getInstance(this).getString(LocalPreferenceConstant.PROTOCOL_CCV_PREFERENCES, "");
    }

    public boolean isProtocolCCVActivated() {
        // The stored string is parsed by PreferencesManager; the protocol counts as active when
        // the parsed ip is not empty.
        return !new PreferencesManager(protcolCCVGetIpPort()).getIp().isEmpty();
    }

    public boolean isIZettleInitialised() {
        return iZettleInitialised;
    }

    public IngenicoManager getIngenicoManager() {
        if (ingenicoManager == null) {
            ingenicoManager = new IngenicoManager(this);
        }
        return ingenicoManager;
    }

    public NeptingClient getManagerPaxE600(Connections connections) {
        // The first call builds the client and connects asynchronously, and the listener reports
        // the result later. Later calls never reconnect: they report the current isConnected()
        // state at once. connections may be null in either case.
        if (paxE600 == null) {
            // The merchant id is empty when it is not set; the web URL comes from
            // getUrlFromCompte.
            paxE600 = new NeptingClient(this, LocalPreferenceManager.getInstance(this).getString(LocalPreferenceConstant.MERCHANTID, ""), getUrlFromCompte().getNepWebUrl());
            paxE600.connect(new NeptingClient.ConnectionListener() {
                @Override
                public void onConnected() {
                    if (connections != null) connections.onSuccessConnection();
                }

                @Override
                public void onConnectionFailed(String reason) {
                    if (connections != null) connections.onErrorConnection();
                }
            });
        } else if (connections != null) {
            if (paxE600.isConnected()) connections.onSuccessConnection();
            else connections.onErrorConnection();
        }
        return paxE600;
    }

    public void destroyPaxE600() {
        if (paxE600 != null) {
            paxE600.disconnect();
            paxE600 = null;
        }
    }

    public void initSumUP(Activity activity) {
        SumUpAPI.init(activity);
    }

    /** iZettle takes the card payments when its settings switch it on. */
    public void initIZettle(Context context) {
        // Only the setting is read and stored; isIZettleInitialised returns this flag.
        iZettleInitialised = LocalPreferenceManager.getInstance(context).getBoolean(LocalPreferenceConstant.IZETTLE_GESTION, false);
    }

    public NeptingWebService getUrlFromCompte() {
        // An internal account uses the test URL resource, any other account the normal one.
        return new NeptingWebService(getString(MerchantAccount.Companion.getInstance().isInternal() ? com.evvador.R.string.payments_nepting_web_url_test : com.evvador.R.string.payments_nepting_web_url));
    }

    public boolean isCoinAcceptorActivated(Context context) {
        MerchantAccount account = MerchantAccount.Companion.getInstance();
        // Active when the account has any one of the four recycler options.
        return account.hasOption(AccountHelper.CASHSPEED_RECYCLER_GESTION) || account.hasOption(AccountHelper.CASHKEEPER_RECYCLER_GESTION)
                || account.hasOption(AccountHelper.GLORY_RECYCLER_GESTION) || account.hasOption(AccountHelper.CASHMAG_RECYCLER_GESTION);
    }

    public CoinAcceptor getCoinAcceptor(Context context) {
        // Built at most once, and only when an option is on and the saved settings are not empty;
        // otherwise the current field, possibly null, is returned.
        if (coinAcceptor == null && isCoinAcceptorActivated(context)) {
            JSONObject parameters = getPreferencesFileCoinAcceptor(context);
            if (parameters.length() > 0) {
                coinAcceptor = new CoinAcceptor(parameters);
                // A null listener: the result of this connect is not reported to anyone.
                coinAcceptor.connect(null);
            }
        }
        return coinAcceptor;
    }

    public void setInitHandlerCoinAcceptor(Activity activity) {
        LocalPreferenceManager preferences = LocalPreferenceManager.getInstance(activity);
        // The flag is cleared before the reset, so it forces a single reconnect.
        if (preferences.getBoolean(LocalPreferenceConstant.COIN_ACCEPTOR_FORCE_RECONNECT, false)) {
            preferences.putBoolean(LocalPreferenceConstant.COIN_ACCEPTOR_FORCE_RECONNECT, false);
            resetControllerCoinAcceptor(activity);
        }
        CoinAcceptor acceptor = getCoinAcceptor(activity);
        // The acceptor is handed the current activity on each call.
        if (acceptor != null) acceptor.setActivity(activity);
    }

    public void initControllerCoinAcceptor(Activity activity, JSONObject parameters, Connections connections) {
        // Without a recycler option the caller is told at once and no settings are saved.
        if (!isCoinAcceptorActivated(activity)) {
            connections.onErrorConnection();
            return;
        }
        // Saving lets getCoinAcceptor rebuild the acceptor later from the file. A write failure is
        // only logged: the connect below still uses the parameters in memory.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(activity.getFilesDir(), COIN_ACCEPTOR_FILE)), StandardCharsets.UTF_8)) {
            writer.write(parameters.toString());
        } catch (IOException e) {
            Debug.e(TAG, "IOException " + e.getMessage());
        }
        coinAcceptor = new CoinAcceptor(parameters);
        coinAcceptor.setActivity(activity);
        coinAcceptor.connect(connections);
    }

    public void resetControllerCoinAcceptor(Context context) {
        if (coinAcceptor != null) {
            coinAcceptor.deconnect();
            coinAcceptor = null;
        }
    }

    /**
     * The coin acceptor's settings saved by initControllerCoinAcceptor (empty when none).
     */
    public JSONObject getPreferencesFileCoinAcceptor(Context context) {
        File file = new File(context.getFilesDir(), COIN_ACCEPTOR_FILE);
        // No saved settings give an empty object, which getCoinAcceptor treats as nothing to
        // connect.
        if (!file.exists()) return new JSONObject();
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) text.append(line);
            // Lines are joined without separators, which keeps valid JSON readable.
            return new JSONObject(text.toString());
        } catch (IOException | JSONException e) {
            Debug.e(TAG, "coin acceptor settings: " + e.getMessage());
            return new JSONObject();
        }
    }

    /**
     * Loads the orderables of every active sale method, with their prices, from the database.
     */
    public void loadOrderables() {
        // The lists are read outside the lock and swapped in under it, so readers are held back
        // only for the swap, never during the database reads.
        Map<Long, ArrayList<Orderable>> loaded = new HashMap<>();
        for (SaleMethod saleMethod : getDatabase().saleMethodHelper.getAll(0)) {
            loaded.put(saleMethod.getId(), getDatabase().productHelper.getPrices(saleMethod.getId(), false));
        }
        synchronized (orderables) {
            orderables.clear();
            orderables.putAll(loaded);
        }
    }

    public boolean isEmptyOrderables() {
        synchronized (orderables) {
            // True when the map is empty or every list in it is empty.
            for (ArrayList<Orderable> list : orderables.values()) {
                if (!list.isEmpty()) return false;
            }
            return true;
        }
    }

    /**
     * The orderables of a sale method, loaded on first use.
     */
    public ArrayList<Orderable> getOrderables(long saleMethodId) {
        synchronized (orderables) {
            ArrayList<Orderable> list = orderables.get(saleMethodId);
            // A sale method missing from the map is read on demand and cached; this database read
            // happens while the lock is held.
            if (list == null) {
                list = getDatabase().productHelper.getPrices(saleMethodId, false);
                orderables.put(saleMethodId, list);
            }
            return list;
        }
    }

    /**
     * Starts (or stops) the background synchronizer, which sends the tickets waiting for the back
     * office every minute.
     */
    public synchronized void executeSynchronizerService(boolean start) {
        // The previous executor is stopped first, so two calls with true leave a single one
        // running; shutdownNow interrupts a send that is in progress.
        if (synchronizer != null) {
            synchronizer.shutdownNow();
            synchronizer = null;
        }
        if (start) {
            synchronizer = Executors.newSingleThreadScheduledExecutor();
            // With a fixed delay the first send comes 60 seconds after the start and each next one
            // 60 seconds after the previous one ends. The catch matters: a task that throws would
            // stop all later runs of a scheduled executor.
            synchronizer.scheduleWithFixedDelay(() -> {
                try {
                    _TicketSync.send(this, new MyHttpConnection(this), null);
                } catch (Exception e) {
                    Debug.e(TAG, "synchronizer: " + e.getMessage());
                }
            }, SYNCHRONIZER_PERIOD, SYNCHRONIZER_PERIOD, TimeUnit.SECONDS);
        }
    }

    /**
     * Subscribes to the push topics of this device (new orders, bookings ...), when Firebase is set up.
     */
    public void initFirebaseMessaging() {
        for (String topic : getMessagingTopics()) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    public void closeFirebaseMessaging() {
        for (String topic : getMessagingTopics()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }

    private ArrayList<String> getMessagingTopics() {
        ArrayList<String> topics = new ArrayList<>();
        // When no Firebase app is configured the list is empty, so subscribing and unsubscribing
        // do nothing.
        if (FirebaseApp.getApps(this).isEmpty()) return topics;
        JSONObject device = getDatabase().pointOfSaleHelper.getDevice();
        // Topics come from the "messaging_topics" array of the device record; a missing device or
        // a missing key gives no topics.
        JSONArray array = device == null ? null : device.optJSONArray("messaging_topics");
        for (int i = 0; array != null && i < array.length(); i++) {
            topics.add(array.optString(i));
        }
        return topics;
    }

    public SunmiPOSUtility getSunmiServiceInstance() {
        // connect runs on every call to this getter, before the shared instance is returned.
        SunmiPOSUtility.getInstance().connect(this);
        return SunmiPOSUtility.getInstance();
    }

    public void stopSunmiServiceInstance() {
        SunmiPOSUtility.getInstance().disconnect();
    }

    /**
     * The Star mPOP manager, when one is connected.
     */
    public StarIoExtManager getStarManager() {
        return starManager;
    }

    public void clearGlideMemory() {
        // Clears only Glide's memory cache.
        Glide.get(this).clearMemory();
    }
}
