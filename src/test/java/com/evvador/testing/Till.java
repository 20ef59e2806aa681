package com.evvador.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvador.activities.TakeNoteActivity;
import com.evvador.database.PrinterHelper;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.MyPrinter;
import com.evvador.datas.Orderable;
import com.evvador.datas.Service;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;
import com.evvador.utility.SnackBarWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backoffice.BackOfficeStandIn;
import printer.PrinterStandIn;

/**
 * A till signed in and ready to sell, for the payment tests: an account activated until 2099 (with
 * the options asked), its activated point of sale, a 20 % VAT, the sale method 1 and an open
 * service; the back office points at a closed local port unless a test starts its stand-in.
 */
public final class Till {

    public static final String LOGIN = "till@example.com";

    private static final List<ActivityController<? extends Activity>> SCREENS = new ArrayList<>();

    private Till() {
    }

    public static MyApplication open(String... options) throws Exception {
        awaitBackgroundSyncs();
        // Each test has a new application: the database singleton of the previous one goes, and
        // no ticket of the previous one waits for Home's print offer.
        Field database = _MainDatabaseHelper.class.getDeclaredField("mInstance");
        database.setAccessible(true);
        database.set(null, null);
        SnackBarWrapper.SNACKBAR_INVOICE = -99;
        System.setProperty("evvador.api.url", "http://127.0.0.1:" + freePort());

        MyApplication app = MyApplication.getInstance();
        // a thread the previous test left may be opening the new database: its helpers come last
        waitFor(() -> app.getDatabase().accountHelper != null);
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.LOGIN, LOGIN);
        app.getDatabase().accountHelper.insert(new JSONObject("{object: {is_internal: false, is_trial: false,"
                + " people_attribute: 0, table_attribute: 0, id_shipping_tax_grouping: 0, id_delivery_tax_grouping: 0,"
                + " id_activity: 1, activate: 2, expiration: '2099-12-31', mail: '" + LOGIN + "', resaler: {id: 1},"
                + " licence: {level: 'PREMIUM', name: 'Premium'}, android_app: {version_code: 1, version_path: '',"
                + " version_path_no_ps: '', version_path_sunmi: ''},"
                + " currency: {id: 1, symbol: 'E', code: 'EUR', number: 978, decimal: 2},"
                + " id_agency: null, id_stripe_subscription: null, prepare_template: null,"
                + " options: " + new JSONArray(options) + "}}"));
        Synchronization.setAssociedPointOfSale(app, new JSONObject(
                "{id: 1, name: 'Bistro', activated: 1, device: {name: 'till1'}, country: {code: 'FR', default_price_type: 0}}"));
        app.getDatabase().tvaRateHelper.insert(new JSONArray("[{id: 1, name: 'VAT 20', percent: '20'}]"));
        app.getDatabase().tvaCodeHelper.insert(new JSONArray("[{id: 1, name: 'VAT 20', id_tax_1: 1, id_tax_2: 1,"
                + " id_tax_additional: 0, percent_tax_1: '100', percent_tax_2: '0', archive: 0}]"));
        app.getDatabase().saleMethodHelper.insert(new JSONArray("[{id: 1, name: 'Eat in'}]"));
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        return app;
    }

    /**
     * A till signed in to the back-office stand-in as LoginActivity does and synchronized as the
     * launcher does; then the subscription and the activated device the screens ask for, stored by
     * the test (the stand-in grants none), and cash payments enabled.
     */
    public static MyApplication synchronizedWith(BackOfficeStandIn backOffice) throws Exception {
        awaitBackgroundSyncs();
        Field database = _MainDatabaseHelper.class.getDeclaredField("mInstance");
        database.setAccessible(true);
        database.set(null, null);
        SnackBarWrapper.SNACKBAR_INVOICE = -99;
        System.setProperty("evvador.api.url", backOffice.getBaseUrl());
        MyApplication app = MyApplication.getInstance();
        // a thread the previous test left may be opening the new database: its helpers come last
        waitFor(() -> app.getDatabase().accountHelper != null);

        String login = "demo@standin.example";
        JSONObject reply = new MyHttpConnection(app).apiFulleAppsNOSECURE(login, "POST", "/login",
                new JSONObject().put("mail", login).put("password", "demo1234").put("sn", Tools.getSerialNumber()));
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.LOGIN, login);
        app.getDatabase().accountHelper.insert(reply);
        AtomicInteger result = new AtomicInteger();
        Synchronization.synchronizeAll(Robolectric.buildActivity(Activity.class).setup().get(),
                new Handler(Looper.getMainLooper(), message -> {
                    if (message.what != 11)
                        result.set(message.what);
                    return true;
                }));
        waitFor(() -> result.get() != 0);
        if (result.get() != 2)
            throw new AssertionError("not synchronized: " + result.get());

        JSONObject account = new JSONObject(app.getDatabase().accountHelper.getGson().toString());
        account.getJSONObject("object").put("activate", 2).put("expiration", "")
                .put("licence", new JSONObject().put("name", "Premium").put("level", "premium"));
        app.getDatabase().accountHelper.insert(account);
        Synchronization.setAssociedPointOfSale(app, app.getDatabase().pointOfSaleHelper.get().put("activated", 1));
        enable("enable_payment_" + MovementConstant.CASH);
        return app;
    }

    /** A screen created as Android does; closeScreens() destroys it at the end of the test. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        SCREENS.add(screen);
        return screen.get();
    }

    /** The activity the app started last, created as Android does. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getName() + ", started " + intent);
        return open(type, intent);
    }

    /**
     * Android destroys the screens left, which frees the notes they held open on this till, and
     * runs what their going posts (a snackbar they showed is let go).
     */
    public static void closeScreens() {
        for (ActivityController<? extends Activity> screen : SCREENS)
            screen.pause().stop().destroy();
        SCREENS.clear();
        idle();
    }

    /** Whether a visible view under this one shows the text. */
    public static boolean shows(View view, String text) {
        return find(view, text) != null;
    }

    /**
     * Lets the syncs and requests a test left running (a note saved starts one) end before its
     * database goes.
     */
    public static void awaitBackgroundSyncs() throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        while (syncing() && System.currentTimeMillis() < end)
            Thread.sleep(20);
    }

    private static boolean syncing() {
        for (StackTraceElement[] frames : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : frames) {
                if (frame.getClassName().startsWith("com.evvador.http."))
                    return true;
            }
        }
        return false;
    }

    /** Turns settings on, as the settings screens store them (e.g. "favorite_payment_-18"). */
    public static void enable(String... keys) throws Exception {
        JSONArray settings = new JSONArray();
        for (String key : keys)
            settings.put(new JSONObject().put("key", key).put("value", true));
        LocalPreferenceManager.getInstance(MyApplication.getInstance()).insert(settings.toString());
    }

    /** The note-taking screen on a new note holding one product at that price (VAT included). */
    public static TakeNoteActivity noteOf(float price) {
        TakeNoteActivity activity = Robolectric.buildActivity(TakeNoteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TakeNoteActivity.class).putExtra("SALE_METHOD", 1L)).setup().get();
        TaxGrouping vat = MyApplication.getInstance().getDatabase().tvaCodeHelper.get(1);
        activity.getRecyclerViewAdapterForProducts().onOrderableClick(
                new Orderable(7, 1, "Menu", "Menu", vat, price, 0, false, false, 0, "", 0, false, false));
        return activity;
    }

    /** Clicks the first view under root that shows this text (a payment mean button, a list row). */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null)
            throw new AssertionError("nothing shows \"" + text + "\"");
        while (!view.isClickable() && view.getParent() instanceof View)
            view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The texts a dialog shows, one a line (none without a dialog). */
    public static String texts(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        if (dialog == null)
            return "";
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 15 s at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        idle();
        while (!holds(condition) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
    }

    /** A condition that reads a row while a sync rewrites its table (and fails on it) does not hold yet. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException rewritten) {
            return false;
        }
    }

    /**
     * A network ESC/POS printer, as PrinterHelper stores it: the row is written, then its settings;
     * the print service takes it.
     */
    public static void savePrinter(String name, String address, String type) throws Exception {
        _MainDatabaseHelper db = MyApplication.getInstance().getDatabase();
        ContentValues row = new ContentValues();
        row.put("NAME", name);
        long id = db.myDataBase.insert(PrinterHelper.TABLE, null, row);
        db.printerHelper.update(id, new MyPrinter(new JSONObject().put("name", name).put("address", address)
                .put("connection", DevicePrinter.ConnectionMode.Network.name()).put("types", new JSONArray().put(type))
                .put("command", MyPrinter.COMMAND_ESC_POS).put("width", 576)));
        MyApplication.getInstance().getPrintService().initialize(null);
    }

    /** The printer stand-in (stubs/printer) on that port, writing its jobs into that folder. */
    public static int startPrinter(File jobs, int port) throws Exception {
        Thread printer = new Thread(() -> {
            try {
                PrinterStandIn.main(new String[]{String.valueOf(port), jobs.getPath()});
            } catch (Exception ignored) {
                // the test sees no job
            }
        });
        printer.setDaemon(true);
        printer.start();
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception notYet) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("printer stand-in did not start");
    }

    /** The text of the printer stand-in's job n, once written (20 s at most). */
    public static String job(File jobs, int n) throws Exception {
        File text = new File(jobs, String.format("job-%04d.txt", n));
        long deadline = System.currentTimeMillis() + 20_000;
        while (!text.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        Thread.sleep(100);
        if (!text.exists())
            throw new AssertionError("no job " + n + " at the printer");
        return new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
    }

    public static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
