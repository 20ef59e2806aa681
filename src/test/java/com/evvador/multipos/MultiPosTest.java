/*
 * Runs two tills inside one Robolectric process. setUp starts the app's server service on its
 * fixed port and connects OtherTill, a raw websocket client, to it. It then makes the app its own
 * client by typing the loopback address into the settings screen, and waits until HomeListener
 * records "registered". Tests act through InsertNoteTask, GetNoteTask or JSON requests sent from
 * OtherTill. They check the shared note table, OtherTill's queue of received messages and
 * homeEvents. Broadcasts and task replies land on the main looper, so each wait goes through
 * waitFor, which keeps idling it.
 */
package com.evvador.multipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;

import com.evvador.BuildConfig;
import com.evvador.R;
import com.evvador.activities.BroadcastMultiPosClientInterface;
import com.evvador.activities.SettingsActivity;
import com.evvador.asynctask.multipos.GetNoteTask;
import com.evvador.asynctask.multipos.InsertNoteTask;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.Service;
import com.evvador.datas.logs.UserLog;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Two tills on this machine: this app runs the server service and, connected to it at 127.0.0.1
 * (typed in the settings), the client service whose events the home screen reads (BroadcastMultiPosClient); a second till
 * is a plain websocket client. The server's port is the fixed MultiPosServerService.PORT, used
 * only when it is free.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiPosTest {

    /**
     * The Robolectric application of the running test, taken again in each setUp.
     */
    private Application app;
    private _MainDatabaseHelper db;
    private Activity activity;
    /**
     * Connected in setUp after the server is listening; tearDown closes it only when it is
     * non-null.
     */
    private OtherTill otherTill;
    /** What the home screen's listener was told, in order. */
    private final List<String> homeEvents = new CopyOnWriteArrayList<>();

    /**
     * The order matters: the database singleton is cleared before getDatabase runs, the rows are
     * stored before any note is built, and the server is listening before OtherTill connects and
     * before the client service starts.
     */
    @Before
    public void setUp() throws Exception {
        // The database helper is a static singleton: each test's application opens its own.
        Field instance = _MainDatabaseHelper.class.getDeclaredField("mInstance");
        // setAccessible(true) lifts the reflection access check that set() would otherwise apply
        // to the field.
        instance.setAccessible(true);
        instance.set(null, null);

        // Nothing here reaches the back office: its address is a closed local port.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Port 0 lets the system pick an unused port, and try-with-resources closes the socket
            // before the URL is used, so connections to that address are refused.
            System.setProperty(MyHttpConnection.PROPERTY_BASE_URL, "http://127.0.0.1:" + closed.getLocalPort());
        }
        app = RuntimeEnvironment.getApplication();
        // The login stored here is the same mail as the account row inserted below.
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.LOGIN, "shop@example.test");
        // This is the first getDatabase call after mInstance was set to null.
        db = MyApplication.getInstance().getDatabase();
        // The account a sign-in stores (activated, not expired), then the till's point of sale as the sync keeps it.
        db.accountHelper.insert(new JSONObject("{object: {is_internal: false, is_trial: false, people_attribute: 0, table_attribute: 0,"
                + " id_shipping_tax_grouping: 0, id_delivery_tax_grouping: 0, id_activity: 1, activate: 2, expiration: '2099-12-31',"
                + " mail: 'shop@example.test', resaler: {id: 1}, licence: {level: 'standard', name: 'Standard'},"
                + " android_app: {version_code: 1, version_path: '', version_path_no_ps: '', version_path_sunmi: ''},"
                + " currency: {symbol: '€', code: 'EUR', decimal: 2}, id_agency: null, id_stripe_subscription: null,"
                + " prepare_template: null, options: []}}"));
        // The point of sale is marked activated (activated: 1) and carries the device name used by
        // this till.
        Synchronization.setAssociedPointOfSale(app, new JSONObject("{id: 1, name: 'Corner Cafe', activated: 1, device: {name: 'Counter till'},"
                + " country: {code: 'FR', default_price_type: 0}}"));
        // What the server reads a stored note back with: its tax grouping and sale method, as synced.
        db.tvaRateHelper.insert(new JSONArray("[{id: 1, name: 'VAT', percent: '20'}]"));
        // The tax grouping points both of its tax ids at rate 1, and percent_tax_1 of 100 puts the
        // whole price under that rate; coffee() reads this row through tvaCodeHelper.get(1).
        db.tvaCodeHelper.insert(new JSONArray("[{id: 1, name: 'VAT 20', id_tax_1: 1, id_tax_2: 1, id_tax_additional: 0,"
                + " percent_tax_1: '100', percent_tax_2: '0', archive: 0}]"));
        // newNote reads sale method 1 back through saleMethodHelper.get(1).
        db.saleMethodHelper.insert(new JSONArray("[{id: 1, name: 'Dine in'}]"));
        // newNote takes ServiceManager's current service, so this service row is inserted before
        // any note is built.
        db.serviceHelper.insert(new Service(0, 1, Tools.today(), Tools.now(), null, true, false, 0));
        // Operator id 7 is set as the logged operator before any note is built or sent.
        MyApplication.getInstance().getUserLogManager().setLoggedOperator(app, new UserLog(7, "Anna", "Martin", "1234", "", new UserLog.Profile(1, "Waiter", null)));
        // A plain activity that is only the context for the ProgressDialog and for launching the
        // tasks.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The server till.
        waitUntilPortFree(MultiPosServerService.PORT);
        MyApplication.getInstance().startMultiposServerService();
        // open() retries until the service just started accepts connections.
        otherTill = OtherTill.open();

        // This till, made a client of it by the address typed in its settings, with the home screen's receiver.
        ContextCompat.registerReceiver(app, new BroadcastMultiPosClient(app, new HomeListener()),
                new IntentFilter(BroadcastMultiPosClient.ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The client is inactive until the address is typed, so the dialog below is what turns it
        // on.
        assertFalse(MultiPosClientService.isMultiposClientActive(app));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        // The preference list only lays out the rows it shows, so the server IP row is scrolled in
        // before Till.tap searches for its title.
        fragment.scrollToPreference(MultiPosClientService.SERVER_IP);
        // Runs the queued layout work, so the scrolled row exists as a view.
        Till.idle();
        // Till.tap finds the first visible view whose text contains the title, then clicks it or
        // its nearest clickable ancestor.
        Till.tap(fragment.getListView(), settings.getString(R.string.datascreens_pref_multipos_server_ip));
        // This is the tag PreferenceFragmentCompat gives the dialog fragment it opens for an
        // EditTextPreference.
        Dialog dialog = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("127.0.0.1");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's save run before the check below.
        Till.idle();
        assertTrue(MultiPosClientService.isMultiposClientActive(app));
        // Starting the client service makes it connect and register with the server this test
        // started.
        MyApplication.getInstance().startMultiposClientservice();
        // The client is ready only once the server has answered its registration and the receiver
        // has passed that on to the home listener.
        waitFor(() -> homeEvents.contains("registered"));
    }

    /**
     * The client stops first, then the other till, then the server, so the server is still up
     * while both links close.
     */
    @After
    public void tearDown() throws Exception {
        MyApplication.getInstance().stopMultiposClientservice();
        // closeBlocking waits for the close handshake, so the server has seen the disconnect
        // before it stops.
        if (otherTill != null)
            otherTill.closeBlocking();
        MyApplication.getInstance().stopMultiposServerService();
    }

    /**
     * Two coffees at 2.50 give a total of 2 × 2.50 = 5.00, VAT included, which is checked at the
     * end of the test.
     */
    @Test
    public void noteSavedOnTheClientReachesTheServerDatabaseAndTheOtherTill() {
        NoteTicket note = newNote();
        note.addDetail(new OrderDetail(coffee(), 2));
        // A one-slot array, because the anonymous task can write into its element but cannot
        // assign a local variable.
        NoteTicket[] saved = new NoteTicket[1];

        // InsertNoteTask sends the note to the server; onSuccess receives the note the server
        // stored and returns, and onError makes the test fail.
        new InsertNoteTask(new ProgressDialog(activity, null), true) {
            @Override
            public void onSuccess(NoteTicket noteTicket) {
                saved[0] = noteTicket;
            }

            @Override
            public void onError() {
                fail("the server did not store the note");
            }
        }.launch(activity, note);
        // The task's result is delivered on the main looper, which waitFor keeps idling.
        waitFor(() -> saved[0] != null);

        // The note is looked up by its rNote reference, which stays the same from the client to
        // the server's row.
        NoteTicket stored = db.sharedNoteHelper.getRNote(note.getrNote());
        assertNotNull(stored);
        // Checks that the id the task returned is the id of the row found in the server's
        // database.
        assertEquals(stored.getIdNote(), saved[0].getIdNote());
        assertEquals("Coffee", stored.getDetails().get(0).getOrderable().getName());
        assertEquals(2, stored.getDetails().get(0).getQuantity());
        assertEquals(5f, stored.getDynamicTotalTTC(), 0.001f);
        // The server pushes a notify_notes update to every connected till; next() skips other
        // messages and returns null after 10 s without one.
        assertNotNull(otherTill.next("notify_notes"));
    }

    /**
     * The lock travels from the server to this till through BroadcastMultiPosClient and
     * HomeListener, which records it as "lock <id> <true|false>".
     */
    @Test
    public void noteOpenedOnAnotherTillReachesTheHomeScreenAsLockedUntilThatTillLeaves() throws Exception {
        // The note goes straight into the shared table, which is where the server reads notes
        // from.
        long idNote = storedNote();

        // lock_note true asks the server to hold the note for the requesting till while it sends
        // the note back.
        otherTill.send("{\"id_request\":1,\"action\":\"get\",\"type\":\"note\",\"n_log\":\"Bob\",\"id_note\":" + idNote + ",\"lock_note\":true}");
        assertTrue(otherTill.reply(1).getAsJsonObject("response").has("note"));
        waitFor(() -> homeEvents.contains("lock " + idNote + " true"));

        // Dropping the connection is all that releases the lock; no unlock request is sent.
        otherTill.closeBlocking();
        waitFor(() -> homeEvents.contains("lock " + idNote + " false"));
    }

    @Test
    public void noteOpenedOnAnotherTillIsRefusedHere() throws Exception {
        long idNote = storedNote();
        // The other till registers first, with this build's version code, so the server knows its
        // device name for the refusal message.
        otherTill.send("{\"id_request\":1,\"action\":\"register\",\"n_log\":\"Bob\",\"model\":\"Tablet\",\"device_name\":\"Bar till\",\"version_code\":" + BuildConfig.VERSION_CODE + "}");
        // A response code of 1 means the server accepted the registration.
        assertEquals(1, otherTill.reply(1).getAsJsonObject("response").get("code").getAsInt());
        otherTill.send("{\"id_request\":2,\"action\":\"get\",\"type\":\"note\",\"n_log\":\"Bob\",\"id_note\":" + idNote + ",\"lock_note\":true}");
        // Waiting for reply 2 makes sure the lock is in place before this till asks for the note.
        otherTill.reply(2);

        String[] refusal = new String[1];
        // GetNoteTask must end in onError; the message it receives is kept for the assertion.
        new GetNoteTask(new ProgressDialog(activity, null), true) {
            @Override
            public void onSuccess(NoteTicket noteTicket) {
                fail("the note is open on the other till");
            }

            @Override
            public void onError(String message) {
                refusal[0] = message;
            }
        }.launch(activity, idNote);
        waitFor(() -> refusal[0] != null);

        // The refusal names the registered device and the operator as "device / operator", taken
        // from the register request above.
        assertEquals(app.getString(R.string.multipos_error_note_used, "Bar till / Bob"), refusal[0]);
    }

    private NoteTicket newNote() {
        // The note is built on the current service and sale method 1, with false passed as the
        // last argument.
        return NoteTicket.newInstance(app, ServiceManager.getInstance().getCurrent(), db.saleMethodHelper.get(1), false);
    }

    private Orderable coffee() {
        // Id 11, priced 2.50 with the tax grouping stored in setUp.
        return new Orderable(11, 1, "Coffee", "Coffee", db.tvaCodeHelper.get(1), 2.50f, 0, false, false, 0, "", 0, false, false);
    }

    /** An open note already in the server till's database. */
    private long storedNote() {
        NoteTicket note = newNote();
        note.addDetail(new OrderDetail(coffee(), 1));
        // insert returns the new row id; a value above 0 shows the row was written.
        long idNote = db.sharedNoteHelper.insert(app, note);
        assertTrue(idNote > 0);
        return idNote;
    }

    /** Runs the main looper (where broadcasts and replies land) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt becomes an AssertionError, so the test stops instead of polling on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Binds the port and closes it at once, retrying every 200 ms for up to 10 s.
     */
    private static void waitUntilPortFree(int port) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (ServerSocket socket = new ServerSocket()) {
                // With SO_REUSEADDR set, connections of a closed server still lingering in
                // TIME_WAIT do not block the bind, so only a live listener counts as busy.
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(port));
                return;
            } catch (IOException inUse) {
                if (System.currentTimeMillis() > deadline)
                    fail("port " + port + " (MultiPosServerService.PORT, a fixed constant) is in use on this machine");
                Thread.sleep(200);
            }
        }
    }

    /** The home screen's side of BroadcastMultiPosClient. */
    private class HomeListener implements BroadcastMultiPosClientInterface {
        @Override public void onMultiposClientMessage(String message) { homeEvents.add("message " + message); }
        @Override public void onMultiposClientError(int code, String message) { homeEvents.add("error " + code); }
        @Override public void onMultiposHandling(boolean handling) { homeEvents.add("handling " + handling); }
        @Override public void onMultiposClientLockNote(long idNote, boolean locked) { homeEvents.add("lock " + idNote + " " + locked); }
        @Override public void onMultiposClientRegistered(String serverName, long serverId) { homeEvents.add("registered"); }
        @Override public void onMultiposClientNotifyNotes() { homeEvents.add("notify_notes"); }
        @Override public void onMultiposClientSync() { homeEvents.add("sync"); }
        @Override public void onMultiposClientPrintersSync() { homeEvents.add("printers"); }
        @Override public void onMultiposClientSettingsSync() { homeEvents.add("settings"); }
        /**
         * The listener gives no activity as the server context.
         */
        @Override public Activity getServerContext() { return null; }
    }

    /** Another till on the link, speaking the server's protocol directly. */
    private static class OtherTill extends WebSocketClient {
        /**
         * Filled by the websocket thread in onMessage and drained on the test thread; reply() and
         * next() both drop the messages they skip, so those messages are gone for any later call.
         */
        private final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

        private OtherTill() throws Exception {
            // Connects to the fixed server port on the loopback address.
            super(new URI("ws://127.0.0.1:" + MultiPosServerService.PORT));
        }

        /** Connects once the server is listening. */
        static OtherTill open() throws Exception {
            // A new client on each try, because a Java-WebSocket client cannot be connected a
            // second time; up to 50 tries, each waiting 2 s for the connection and then 100 ms.
            for (int i = 0; i < 50; i++) {
                OtherTill till = new OtherTill();
                if (till.connectBlocking(2, TimeUnit.SECONDS))
                    return till;
                Thread.sleep(100);
            }
            throw new AssertionError("the server service does not answer");
        }

        /** The reply to a request. */
        JsonObject reply(int idRequest) throws InterruptedException {
            // Waits up to 10 s for each message and discards any whose id_request differs; the
            // error is thrown once 10 s pass with nothing received.
            for (JsonObject message; (message = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (message.has("id_request") && message.get("id_request").getAsInt() == idRequest)
                    return message;
            }
            throw new AssertionError("no reply to request " + idRequest);
        }

        /** The next update of this type the server sent, waiting for it. */
        JsonObject next(String type) {
            try {
                // Only server pushes that carry a "request" object are matched, and replies to
                // requests are dropped here.
                for (JsonObject message; (message = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                    if (isUpdate(message, type))
                        return message;
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Returns null when no matching update comes within 10 s of the last message.
            return null;
        }

        private static boolean isUpdate(JsonObject message, String type) {
            return message.has("request") && type.equals(message.getAsJsonObject("request").get("type").getAsString());
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        /**
         * Each text frame is parsed as one JSON object.
         */
        @Override public void onMessage(String message) { received.add(JsonParser.parseString(message).getAsJsonObject()); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        /**
         * Errors are not recorded, so a failure shows up as a timeout in reply() or next().
         */
        @Override public void onError(Exception ex) { }
    }
}
