/*
 * Pulls a point of sale's data from the back-office API into the local database, JSON files and
 * preferences, and pushes local device preferences back. The requests made in this code go through
 * MyHttpConnection.apiFulleApps. Results reach the UI only as Handler messages: code 11 carries a
 * progress string resource, and a final code (2, 3, 4, 47, 49 or 50, depending on the method)
 * carries a response. synchronizeAll is the full run, with a fetch phase of mostly network calls
 * followed by a store phase that writes what was fetched. synchronize and operateNewAPI each
 * handle one type or one call on their own worker thread. Sync dates kept in
 * LocalPreferenceManager are shared state: they are read to build last_check parameters and
 * rewritten as each part completes.
 */
package com.evvador.http;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.evvador.R;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Synchronization {

    public static final String TAG = "Synchronization";

    /**
     * Format of the lastSynchronization value written at the end of synchronizeAll: day without
     * leading zero, full month name and four-digit year, in the device's default locale.
     */
    public static final String SYNCHRONIZE_PATTERN = "d MMMM yyyy";

    private static final int STATUS_OK = 1;

    /**
     * Name of the JSON file that holds the home screen HTML split off the point-of-sale reply by
     * getAssociedPointOfSale, stored together with that reply's date.
     */
    public static final String FILE_SYNC_SCREENS_HTML = "screens_html";

    public static final String RUBRICS = "rubrics";
    public static final String ARCHIVE = "archive";
    public static final String NOTES = "notes";
    public static final String DISCOUNT = "discount";
    /**
     * Key under which operateNewAPI adds the requested action to the body of every non-GET call,
     * since all of those calls are sent as POST.
     */
    public static final String ACTION = "action";
    public static final String ID = "id";
    public static final String ADD = "add"; //Un ajout côté serveur
    public static final String DELETE = "delete"; //Une suppression côté serveur
    public static final String TVACODES = "tvacodes";
    public static final String TVARATES = "tvarates";
    public static final String PAYMENTMEANS = "paymentmeans";
    public static final String KITCHENLEVELS = "kitchen_levels";
    public static final String SALEMETHODS = "salemethods";
    public static final String PRODUCTS = "products";
    public static final String TYPE = "type";
    public static final String GET = "get";
    public static final String UPDATE = "update";

    /**
     * Only writes an error log entry and has no other effect.
     */
    public static void KONetwork() {
        Debug.e(TAG, "KONetwork");
    }

    /**
     * Two-way preference sync. When a date is stored, it first GETs the remote preferences changed
     * since then and inserts them locally, and a non-empty result supplies the new date. When
     * there is no stored date, or the result was empty or unreadable, it POSTs the local state
     * instead (printers, all preferences and payment flags) and takes the date from the reply. The
     * date is saved only when one of the two steps produced it. A null reply from either call
     * throws NullPointerException to the caller.
     */
    public static void syncPreferences(Context context, MyHttpConnection myHttpConnection) throws JSONException, NullPointerException {
        JSONObject preferences;
        String lastSyncPreference = LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.LAST_SYNC_PREFERENCES, "");
        Debug.d(TAG, "lastSync = " + lastSyncPreference);
        String date = null;
        // An empty stored date means no sync has happened yet, so the GET is skipped and the local
        // state is pushed right away.
        if (!lastSyncPreference.isEmpty()) {
            preferences = new JSONObject();
            preferences.put("date", lastSyncPreference);

            JSONObject lastPrefs = myHttpConnection.apiFulleApps(context,
                    "GET",
                    "/devices_preferences",
                    preferences);

            try {
                Debug.d(TAG, lastPrefs.toString());

                JSONArray conf = lastPrefs.getJSONArray("preferences");
                // The whole array is passed to insert, even when it is empty; only the date step
                // below depends on the count.
                LocalPreferenceManager.getInstance(context).insert(conf.toString());
                // On enregistre la nouvelle date de modification
                if (conf.length() > 0) {
                    // An empty array leaves date null, which makes the block below push the local
                    // state. Example: stored date D, server returns "preferences": [] gives no new
                    // date, the POST follows, and its reply date replaces D.
                    date = lastPrefs.getString("date");
                }

            } catch (JSONException exception) {
                Debug.e(TAG, "JSONException " + exception.getMessage());
            }
        }
        // Reached on a first run, after an empty remote result, or after a JSONException in the
        // GET step.
        if (date == null) {
            preferences = new JSONObject();

            JSONArray devicesArray = new JSONArray();
            // The result of printerHelper.get(false) is serialised one printer at a time into the
            // devices array, which is sent as {"printers":{"devices":[...]}}.
            ArrayList<MyPrinter> devices = MyApplication.getInstance().getDatabase().printerHelper.get(false);
            for (int i = 0; i < devices.size(); i++) {
                devicesArray.put(devices.get(i).getJSONObject());
            }
            JSONObject p = new JSONObject();
            p.put("devices", devicesArray);
            preferences.put("printers", p);
            preferences.put("preferences", LocalPreferenceManager.getInstance(context).getAll());
            // Préférences des moyens de paiement
            JSONArray drawer_payment = new JSONArray();
            JSONArray favorite_payment = new JSONArray();
            JSONArray enable_payment = new JSONArray();
            // Each payment mean id is added to every one of the three arrays whose per-id boolean
            // preference is true, and a missing preference counts as false. Example: id 4 with
            // enable_payment_4 and drawer_payment_4 set to true goes into enable_payment and
            // drawer_payment but not into favorite_payment.
            ArrayList<PaymentMean> paymentMeans = MovementConstant.getStatic(context, true, false, false, true);
            for (int i = 0; i < paymentMeans.size(); i++) {
                if (LocalPreferenceManager.getInstance(context).getBoolean("enable_payment_" + paymentMeans.get(i).getId(), false))
                    enable_payment.put(paymentMeans.get(i).getId());
                if (LocalPreferenceManager.getInstance(context).getBoolean("favorite_payment_" + paymentMeans.get(i).getId(), false))
                    favorite_payment.put(paymentMeans.get(i).getId());
                if (LocalPreferenceManager.getInstance(context).getBoolean("drawer_payment_" + paymentMeans.get(i).getId(), false))
                    drawer_payment.put(paymentMeans.get(i).getId());
            }

            preferences.put("drawer_payment", drawer_payment);
            preferences.put("favorite_payment", favorite_payment);
            preferences.put("enable_payment", enable_payment);
            Debug.d(TAG, "drawer_payment : " + drawer_payment);
            Debug.d(TAG, "favorite_payment : " + favorite_payment);
            Debug.d(TAG, "enable_payment : " + enable_payment);

            JSONObject sendPrefs = myHttpConnection.apiFulleApps(context,
                    "POST",
                    "/devices_preferences",
                    preferences);
            // A missing or null date in the reply leaves date null, so the stored value stays as
            // it was.
            if (!sendPrefs.isNull("date"))
                date = sendPrefs.getString("date");

        }
        if (date != null) {
            Debug.d(TAG, "newPreference = " + date);
            LocalPreferenceManager.getInstance(context).putString(LocalPreferenceConstant.LAST_SYNC_PREFERENCES, date);
        }
    }

    /**
     * Registers this device with the server and fetches its point-of-sale record. The request
     * carries the OS and app versions, the stored device IP, the serial number, extra device data
     * and, after a first success, the previous reply's date as last_check. A failure while
     * building the request is only logged, so the GET still goes out with the fields put so far.
     * Nothing is stored when the reply is null.
     */
    public static void getAssociedPointOfSale(Context context, MyHttpConnection myHttpConnection) {
        JSONObject pos = new JSONObject();

        String os = "Android " + Build.VERSION.RELEASE;
        try {
            pos.put("os_version", os);
            pos.put("ip_address", LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.MY_DEVICE_IP, ""));
            pos.put("base64", "medium");

            String versionApp = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            pos.put("app_version", versionApp);
            String lastSync = LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.lastSynchronizationPointOfSale, "");
            if (!lastSync.isEmpty()) {
                pos.put("last_check", lastSync);
            }
            pos.put("sn", Tools.getSerialNumber());
            pos.put("extra_data", Tools.getAdditionnalInformations());
        } catch (PackageManager.NameNotFoundException exception) {

            Debug.e(TAG, "NameNotFoundException = " + exception.getMessage());
        } catch (JSONException exception) {

            Debug.e(TAG, "JSONException = " + exception.getMessage());
        }

        //La requête et le résultat
        JSONObject data = myHttpConnection.apiFulleApps(context,
                "GET",
                "/points_of_sale",
                pos);

        if (data != null) {
            try {
                // The home screen HTML is moved into its own file and blanked in data before data
                // is written below, so neither the points_of_sale file nor the database insert
                // carries it. A missing device object or field lands in the catch and skips only
                // this step.
                if (!data.getJSONObject("device").getString("home_screen_html").isEmpty()) {
                    JSONObject htmlObject = new JSONObject();
                    htmlObject.put("date", data.getString("date"));
                    htmlObject.put("home_screen_html", data.getJSONObject("device").getString("home_screen_html"));
                    Tools.createJSONFile(context, htmlObject, FILE_SYNC_SCREENS_HTML);
                    data.getJSONObject("device").put("home_screen_html", "");
                }
            } catch (Exception e) {
                Debug.e(TAG, e.getMessage());

            }

            try {
                // The date is saved only if the file write does not throw, since both share one
                // try. Either failure is logged, and setAssociedPointOfSale still runs.
                Tools.createJSONFile(context, data, "points_of_sale");
                LocalPreferenceManager.getInstance(context).putString(LocalPreferenceConstant.lastSynchronizationPointOfSale, data.getString("date"));
            } catch (Exception e) {
                Debug.e(TAG, e.getMessage());
            }
            //On enregistre l'objet
            setAssociedPointOfSale(context, data);
        }
    }

    /**
     * Stores a point-of-sale reply: the device name goes to preferences and the whole object goes
     * to the database. A missing device name is logged and stops neither the insert nor the reload
     * that follows.
     */
    public static void setAssociedPointOfSale(Context context, JSONObject data) {

        try {
            LocalPreferenceManager.getInstance(context).putString(LocalPreferenceConstant.DEVICE_NAME, data.getJSONObject("device").getString("name"));
        } catch (JSONException exception) {
            Debug.e(TAG, "JSONException " + exception.getMessage());
        }

        MyApplication.getInstance().getDatabase().pointOfSaleHelper.insert(data);
        //puis on charge les informations pos
        MyApplication.setINFORMATIONS();
    }

    /**
     * Builds the query for one data type and makes a single call with the given verb and path,
     * returning the raw reply; callers such as synchronize treat a null reply as failure. Example:
     * type PRODUCTS with stored product date D sends {"all":"1","id_point_of_sale":<pos
     * id>,"with_barcode":0,"last_check":D}. Type DISCOUNT sends is_active 1 plus last_check, and
     * any other type, or null, sends only last_check.
     */
    public static JSONObject synchronizeTypeNewAPI(Context context, String type,
                                                   MyHttpConnection httpConnection,
                                                   String suplementURL,
                                                   String action) {
        //une instance de JSON
        JSONObject nvps = new JSONObject();
        try {
            if (type != null) {
                if (type.equals(PRODUCTS)) {
                    nvps.put("all", "1");
                    // getPointOfSaleInfos() is dereferenced here; in synchronizeAll this call
                    // comes after getAssociedPointOfSale.
                    nvps.put("id_point_of_sale", MyApplication.getPointOfSaleInfos().getId());
                    nvps.put("with_barcode", 0);
                } else if (type.equals(DISCOUNT)) {
                    nvps.put("is_active", 1);
                }
            }
            // The products date is used as last_check for every type, not only for products;
            // postSyncProduct writes it.
            String lastsyncronizationProdcuts = LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.lastSynchronizationProducts, "");

            if (!lastsyncronizationProdcuts.isEmpty()) {
                nvps.put("last_check", lastsyncronizationProdcuts);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return httpConnection.apiFulleApps(context, action, suplementURL, nvps);
    }

    /**
     * Makes one call on a new thread and reports the result through handler. GET is sent as is and
     * answered with code 3. Any other action is added to nvps under "action" and sent as POST. A
     * reply whose "code" is at least 1 runs run on this worker thread, before the message, and
     * then sends 4 for "DELETE" or 3 otherwise; a lower code sends 49. Any exception sends 47 with
     * whatever reply had been received, possibly null.
     */
    public static void operateNewAPI(final Context ctx, final String action, final String suplementURL, final Handler handler, final JSONObject nvps, final Runnable run) {
        Debug.e(TAG, "operateNewAPI() is called");
        new Thread() {
            public void run() {
                MyHttpConnection connection = new MyHttpConnection(ctx);
                Message message;
                JSONObject response = null;
                try {
                    if (action.equals("GET")) {
                        response = connection.apiFulleApps(ctx, "GET", suplementURL, nvps);
                        message = handler.obtainMessage(3, response);
                    } else {//POST / DELETE
                        // This writes into the caller's nvps object, so reusing that object for
                        // another call carries the action key along.
                        nvps.put(ACTION, action);
                        response = connection.apiFulleApps(ctx, "POST", suplementURL, nvps);
                        if (response != null)
                            Debug.e(TAG, response.toString());

                        // getLong needs a numeric "code" key; a missing key throws and ends in the
                        // catch with 47. Example: {"code":1} on "DELETE" runs run, then sends 4;
                        // {"code":0} sends 49.
                        if (response.getLong("code") >= 1) {
                            if (run != null)
                                run.run();
                            if (action.equals("DELETE"))
                                message = handler.obtainMessage(4, response);
                            else
                                message = handler.obtainMessage(3, response);
                        } else {
                            message = handler.obtainMessage(49, response);
                        }
                    }

                } catch (Exception e) {
                    Debug.e(TAG, e.getMessage());
                    message = handler.obtainMessage(47, response);
                }
                // Exactly one message is sent per call, from whichever branch set it.
                handler.sendMessage(message);
            }
        }.start();
    }


    /**
     * Synchronise un type de données en arrière-plan et notifie le handler du résultat.
     */
    public static void synchronize(String type, String suplementURL, Context ctx, Handler handler) {

        // The reply is stored according to its type. tvarates, rubrics, kitchen_levels,
        // paymentmeans and salemethods insert its "list" array into their helper; tvacodes goes
        // through syncTc and "attributes" through syncInf. Any other type stores nothing but still
        // ends with 2. A null reply, or any exception while storing, sends 50 with the reply.
        new Thread() {
            public void run() {
                MyHttpConnection connection = new MyHttpConnection(ctx);
                // Going through synchronizeTypeNewAPI attaches the products date as last_check
                // and, for products and discount, their extra fields.
                JSONObject response = synchronizeTypeNewAPI(ctx, type, connection, suplementURL, "GET");
                if (response == null) {
                    Message message = handler.obtainMessage(50, response);
                    handler.sendMessage(message);
                    return;
                }
                try {
                    // These are separate ifs rather than else-if, but the constants differ, so at
                    // most one branch runs.
                    if (type.equals(TVARATES)) {
                        JSONArray array = response.getJSONArray("list");
                        MyApplication.getInstance().getDatabase().tvaRateHelper.insert(array);
                    }
                    if (type.equals(RUBRICS)) {
                        MyApplication.getInstance().getDatabase().rubricHelper.insert(response.getJSONArray("list"));
                    }
                    if (type.equals(KITCHENLEVELS)) {
                        MyApplication.getInstance().getDatabase().kitchenLevelHelper.insert(response.getJSONArray("list"));
                    }

                    if (type.equals(PAYMENTMEANS)) {
                        MyApplication.getInstance().getDatabase().paymentMeanHelper.insert(response.getJSONArray("list"));
                    }
                    if (type.equals(TVACODES)) {
                        Synchronization.syncTc(ctx, response);
                    }
                    if (type.equals(SALEMETHODS)) {
                        MyApplication.getInstance().getDatabase().saleMethodHelper.insert(response.getJSONArray("list"));
                    }
                    if (type.equals("attributes")) {
                        Synchronization.syncInf(response.getJSONArray("list"));
                    }

                } catch (Exception e) {
                    Message message = handler.obtainMessage(50, response);
                    handler.sendMessage(message);
                    return;
                }
                Message message = handler.obtainMessage(2, response);
                handler.sendMessage(message);
            }

        }.start();
    }

    /**
     * Stores the tax grouping processing fee and the tax grouping list. The fee is read with
     * getLong under the string form of the same preference constant, so the reply must carry that
     * key as a number; if it is absent, the exception also stops the list insert.
     */
    private static void syncTc(Context context, JSONObject data) throws JSONException {
        LocalPreferenceManager.getInstance(context).putLong(LocalPreferenceConstant.TAX_GROUPING_PROCESSING_FEES,
                data.getLong(LocalPreferenceConstant.TAX_GROUPING_PROCESSING_FEES.toString()));
        MyApplication.getInstance().getDatabase().tvaCodeHelper.insert(data.getJSONArray("list"));

    }

    /**
     * Replaces the barcode table: every stored barcode is removed, then the reply's "list" array
     * is inserted. The removal happens before the list is read, so a JSONException from a missing
     * list comes after the table has been emptied.
     */
    private static void postSyncBarcodes(Context context, JSONObject barcodes, Handler handler) throws JSONException {
        Debug.d(TAG, "postSyncBarcodes() is called");
        handler.sendMessage(handler.obtainMessage(11, R.string.finalize_barcodes));
        MyApplication.getInstance().getDatabase().barCodeHelper.remove();
        MyApplication.getInstance().getDatabase().barCodeHelper.insertAll(barcodes.getJSONArray("list"));
    }

    /**
     * Records the reply's date as the new products sync date, then replaces the product table with
     * the reply's list, sending progress messages around the work. Because "date" is read first, a
     * reply without it throws before anything is removed. Once written, the date stays even if the
     * later insert throws.
     */
    public static void postSyncProduct(Context context, JSONObject jsonArray, Handler handler) throws JSONException {

        Debug.d(TAG, "postSyncProduct() is called");
        Debug.d(TAG, "jsonArray = " + jsonArray);
        //date
        LocalPreferenceManager.getInstance(context).putString(LocalPreferenceConstant.lastSynchronizationProducts, jsonArray.getString("date"));

        handler.sendMessage(handler.obtainMessage(11, R.string.finalize_products));
        MyApplication.getInstance().getDatabase().productHelper.remove();

        MyApplication.getInstance().getDatabase().productHelper.insertFast(jsonArray.getJSONArray("list"));
        handler.sendMessage(handler.obtainMessage(11, R.string.is_handling));

    }

    /**
     * Passes the attribute list straight to the info note helper; it is used for the "attributes"
     * type and for the /attributes reply in synchronizeAll.
     */
    private static void syncInf(JSONArray array) throws JSONException {
        MyApplication.getInstance().getDatabase().infoNoteHelper.insert(array);
    }


    /**
     * A null reply is skipped, while a reply without "list" throws to the caller.
     */
    private static void syncDiscount(JSONObject jsonArray) throws JSONException {
        Debug.d(TAG, "syncDiscount() is called");
        if (jsonArray != null) {
            Debug.d(TAG, jsonArray.toString());
            MyApplication.getInstance().getDatabase().discountsHelper.insert(jsonArray.getJSONArray("list"));
        }
    }

    /**
     * Same null guard as syncDiscount, applied to price periods.
     */
    private static void syncPricePeriods(JSONObject jsonArray) throws JSONException {
        Debug.d(TAG, "syncPricePeriods() is called");
        if (jsonArray != null) {
            Debug.d(TAG, jsonArray.toString());
            MyApplication.getInstance().getDatabase().pricePeriodHelper.insert(jsonArray.getJSONArray("list"));
        }
    }

    /**
     * Full sync. please_wait is sent on the calling thread, and the rest runs on the returned
     * thread, which is already started. The first try makes the network calls in a fixed order and
     * stores some replies along the way; a JSONException or NullPointerException there sends 47.
     * The second try stores the remaining replies and writes cache files, and any exception there
     * sends 50. Success sends 2. Every final message carries the same empty response object, not
     * the fetched data.
     */
    public static Thread synchronizeAll(final Activity ctx, final Handler handler) {
        final JSONObject response = new JSONObject();
        handler.sendMessage(handler.obtainMessage(11, R.string.please_wait));
        Thread t = new Thread() {
            public void run() {
                MyHttpConnection connection = new MyHttpConnection(ctx);
                Message message = handler.obtainMessage(11, R.string.synchronization_in_progress);
                handler.sendMessage(message);
                handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_instructions));
                // A false result from the instruction step ends the run with 47 before any other
                // request.
                if (!_InstructionSync.get(ctx)) {
                    message = handler.obtainMessage(47, response);
                    handler.sendMessage(message);
                    return;
                }

                JSONObject jsonObjectInformation, jsonObjectPaymentMeans;

                JSONObject jsonObjectKitchen;
                JSONObject jsonObjectTVA;
                JSONObject jsonObjectTvaCodes = null;
                JSONObject jsonObjectRubrics;
                JSONObject jsonObjectProduct, jsonObjectBarcodes;
                JSONObject banks;
                JSONObject assets;
                JSONObject pricePeriod = null;
                JSONObject infoNotes;
                JSONObject jsonDiscount;
                JSONObject clientAttributes = null;
                JSONObject customFilters = null;
                try {
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_informations));
                    // The account reply is inserted right away, before preferences and the point
                    // of sale are requested.
                    jsonObjectInformation = synchronizeTypeNewAPI(ctx, null, connection, "/account", "GET");
                    message = handler.obtainMessage(11, R.string.finalize_informations);
                    handler.sendMessage(message);
                    MyApplication.getInstance().getDatabase().accountHelper.insert(jsonObjectInformation);
                    //ajout des préférences
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_preferences));
                    // syncPreferences can throw JSONException or NullPointerException; both are
                    // caught below and end the run with 47.
                    syncPreferences(ctx, connection);
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_pos));
                    // The point-of-sale record is fetched and stored before the products request,
                    // which reads the point-of-sale id in synchronizeTypeNewAPI.
                    getAssociedPointOfSale(ctx, connection);
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_archives));
                    _ArchiveSync.send(ctx, connection);

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_files));
                    _FileSync.send(ctx, connection);

                    _TotalPeriodSync.send(ctx, connection, handler);

                    _TicketSync.send(ctx, connection, handler);
                    new _RoomPlanSync(ctx).get();


                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_payment_means));
                    // Fetched here but stored only in the second phase.
                    jsonObjectPaymentMeans = connection.apiFulleApps(ctx, "GET", "/payment_means", new JSONObject());

                    jsonObjectKitchen = synchronizeTypeNewAPI(ctx, Synchronization.KITCHENLEVELS, connection, "/kitchen_levels", "GET");

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_tva_codes));
                    jsonObjectTVA = synchronizeTypeNewAPI(ctx, TVARATES, connection, "/taxes", "GET");

                    jsonObjectTvaCodes = synchronizeTypeNewAPI(ctx, Synchronization.TVACODES, connection, "/tax_groupings", "GET");

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_rubrics));
                    jsonObjectRubrics = synchronizeTypeNewAPI(ctx, RUBRICS, connection, "/rubrics", "GET");

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_products));
                    jsonObjectProduct = synchronizeTypeNewAPI(ctx, PRODUCTS, connection, "/products", "GET");

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_barcodes));
                    jsonObjectBarcodes = connection.apiFulleApps(ctx, "GET", "/barcodes", new JSONObject());
                    // A null barcodes reply fails here with NullPointerException and ends the run
                    // with 47 before any later step.
                    Debug.d(TAG, "barcodes = " + jsonObjectBarcodes.toString());
                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_pictures));
                    _ProductGallerySync.get(ctx, null);

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_menus));
                    _ProductCategorySync.get(ctx, connection, null);

                    // Banks, assets, price periods and discounts are stored during this phase, so
                    // they are already written if a later fetch fails.
                    banks = synchronizeTypeNewAPI(ctx, null, connection, "/accountant/banks", "GET");
                    MyApplication.getInstance().getDatabase().accountantBankHelper.insert(banks);


                    assets = connection.apiFulleApps(ctx, "GET", "/assets/settings", new JSONObject());
                    // The assets reply must contain an "object" object, or a JSONException ends
                    // the run with 47.
                    MyApplication.getInstance().getDatabase().assetSettingHelper.insert(assets.getJSONObject("object"));

                    // The path is passed as the type, which matches neither products nor discount,
                    // so only last_check is sent.
                    pricePeriod = synchronizeTypeNewAPI(ctx, "/price_periods", connection, "/price_periods", "GET");
                    syncPricePeriods(pricePeriod);

                    //custom filters 
                    customFilters = connection.apiFulleApps(ctx, "GET", "/custom_filters/settings/0", new JSONObject());

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_note_informations));
                    infoNotes = connection.apiFulleApps(ctx, "GET", "/attributes", new JSONObject());

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_discount));
                    jsonDiscount = synchronizeTypeNewAPI(ctx, DISCOUNT, connection, "/discounts", "GET");
                    syncDiscount(jsonDiscount);

                    _UserLogSync.get(ctx, connection, handler);

                    _ClientSync.execute(ctx, connection, handler, false);
                    // Orders are synced only when the merchant account has at least one of these
                    // three options.
                    if (MerchantAccount.Companion.getInstance().hasOption("ORDER_GESTION") || MerchantAccount.Companion.getInstance().hasOption("ONLINE_ORDER_GESTION") || MerchantAccount.Companion.getInstance().hasOption("DELIVERECT_GESTION")) {
                        _OrderSync.execute(ctx);
                    }

                    handler.sendMessage(handler.obtainMessage(11, R.string.synchronize_client_attribute));
                    clientAttributes = synchronizeTypeNewAPI(ctx, null, connection, "/client_attributes", "GET");

                } catch (JSONException exception) {
                    Debug.e(TAG, "JSONException" + exception.getMessage());
                    message = handler.obtainMessage(47, response);
                    handler.sendMessage(message);
                    return;
                } catch (NullPointerException exception) {
                    Debug.e(TAG, "NullPointerException " + exception.getMessage());
                    message = handler.obtainMessage(47, response);
                    handler.sendMessage(message);
                    return;
                }
                // The store phase runs only when every fetch above finished without one of the two
                // caught exceptions.
                try {
                    handler.sendMessage(handler.obtainMessage(11, R.string.finalize_payment_means));
                    MyApplication.getInstance().getDatabase().paymentMeanHelper.insert(jsonObjectPaymentMeans.getJSONArray("list"));
                    handler.sendMessage(handler.obtainMessage(11, R.string.finalize_sale_methods));
                    // Sale methods come from the products reply's "sale_methods" array, not from a
                    // separate request.
                    MyApplication.getInstance().getDatabase().saleMethodHelper.insert(jsonObjectProduct.getJSONArray("sale_methods"));
                    MyApplication.getInstance().getDatabase().kitchenLevelHelper.insert(jsonObjectKitchen.getJSONArray("list"));
                    message = handler.obtainMessage(11, R.string.finalize_tva_codes);
                    handler.sendMessage(message);
                    MyApplication.getInstance().getDatabase().tvaRateHelper.insert(jsonObjectTVA.getJSONArray("list"));
                    Synchronization.syncTc(ctx, jsonObjectTvaCodes);
                    message = handler.obtainMessage(11, R.string.finalize_rubrics);
                    handler.sendMessage(message);
                    MyApplication.getInstance().getDatabase().rubricHelper.insert(jsonObjectRubrics.getJSONArray("list"));
                    handler.sendMessage(handler.obtainMessage(11, R.string.finalize_note_informations));
                    syncInf(infoNotes.getJSONArray("list"));
                    // postSyncProduct saves the new products date, so later runs send it as
                    // last_check on every typed request.
                    postSyncProduct(ctx, jsonObjectProduct, handler);
                    postSyncBarcodes(ctx, jsonObjectBarcodes, handler);

                    MyApplication.getInstance().getDatabase().productGalleryHelper.getDefault(ctx, false);
                    MyApplication.getInstance().loadOrderables();
                    // date de dernière synchronisation
                    LocalPreferenceManager.getInstance(ctx).putString(LocalPreferenceConstant.lastSynchronization,
                            new SimpleDateFormat(SYNCHRONIZE_PATTERN, Locale.getDefault()).format(Calendar.getInstance(Locale.getDefault()).getTime()));

                    handler.sendMessage(handler.obtainMessage(11, R.string.finalize_client_attribute));
                    // Client attributes and custom filters are stored after lastSynchronization is
                    // written, so a failure here sends 50 although that date has already been
                    // updated.
                    MyApplication.getInstance().getDatabase().clientAttributesHelper.insert(clientAttributes.getJSONArray("list"));

                    // on enregistre !
                    MyApplication.getInstance().getDatabase().customFilterHelper.insertAll(customFilters.getJSONArray("list"));

                    // The file writes have their own try, so a failed write is only logged and the
                    // run still ends with 2.
                    try {
                        Tools.createJSONFile(ctx, pricePeriod, "price_periods");
                        Tools.createJSONFile(ctx, assets, "assets");
                        Tools.createJSONFile(ctx, jsonObjectPaymentMeans, "payment_means");
                        Tools.createJSONFile(ctx, jsonObjectTVA, "taxes");
                        Tools.createJSONFile(ctx, jsonObjectKitchen, "kitchen_levels");
                        Tools.createJSONFile(ctx, jsonObjectTvaCodes, "tax_groupings");
                        Tools.createJSONFile(ctx, jsonObjectRubrics, "rubrics");
                        Tools.createJSONFile(ctx, jsonObjectProduct, "products");
                        Tools.createJSONFile(ctx, infoNotes, "attributes");
                        Tools.createJSONFile(ctx, jsonObjectInformation, "account");
                        Tools.createJSONFile(ctx, customFilters, "custom_filters");
                    } catch (Exception e) {
                        Debug.e(TAG, e.getMessage());
                    }
                } catch (Exception e) {
                    Debug.e(TAG, e.getMessage());
                    message = handler.obtainMessage(50, response);
                    handler.sendMessage(message);
                    return;
                }
                message = handler.obtainMessage(2, response);
                handler.sendMessage(message);
            }
        };
        t.start();
        // Returned so the caller can keep a reference to the running thread, for example to join
        // it.
        return t;

    }

}
