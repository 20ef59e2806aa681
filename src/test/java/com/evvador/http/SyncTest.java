package com.evvador.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Service;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.payment.PaymentMean;
import com.evvador.datas.Rubric;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Orderable;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import backoffice.BackOfficeStandIn;

/**
 * The back office link: the full synchronization of a till signed in with the stand-in's
 * account, the sending of closed tickets, and what both do when the back office refuses or does
 * not answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * The account the seed accepts: setUp fails unless the login reply has a positive code.
     */
    private static final String LOGIN = "demo@standin.example";

    private BackOfficeStandIn backOffice;
    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        // Background syncs from the previous test must end before its database singleton is
        // dropped.
        Till.awaitBackgroundSyncs();
        // Each test has a new application: the database singleton of the previous one goes.
        Field database = _MainDatabaseHelper.class.getDeclaredField("mInstance");
        database.setAccessible(true);
        database.set(null, null);
        backOffice = new BackOfficeStandIn(0, new File(BackOfficeStandIn.DEFAULT_SEED)).start();
        System.setProperty("evvador.api.url", backOffice.getBaseUrl());
        app = MyApplication.getInstance();

        // Signed in as LoginActivity does: the login and the account of the reply are stored.
        JSONObject reply = new MyHttpConnection(app).apiFulleAppsNOSECURE(LOGIN, "POST", "/login",
                new JSONObject().put("mail", LOGIN).put("password", "demo1234").put("sn", Tools.getSerialNumber()));
        // A positive code means the sign-in succeeded; a refusal comes back as -1.
        assertTrue(reply.getInt("code") > 0);
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.LOGIN, LOGIN);
        // The whole login reply is stored as the local account, as the login screen does.
        app.getDatabase().accountHelper.insert(reply);
    }

    @After
    public void tearDown() {
        backOffice.stop();
    }

    @Test
    public void fullSyncFillsTheLocalDatabaseFromTheBackOffice() throws Exception {
        // 2 is the result of a synchronization that succeeded; 47 is the result when the back
        // office refuses or does not answer.
        assertEquals(2, synchronize());

        // Names are sorted so the check does not depend on the order rows come back in.
        assertEquals(List.of("Croissant", "Espresso", "Ham sandwich", "Sparkling water 50cl", "Tea"),
                app.getDatabase().productHelper.getPrices(1, false).stream().map(Orderable::getName).sorted().collect(Collectors.toList()));
        assertEquals(List.of("Food", "Hot drinks", "Soft drinks"),
                app.getDatabase().rubricHelper.getAll(0).stream().map(Rubric::getName).sorted().collect(Collectors.toList()));
        // Not sorted: sale methods and payment means must come back in this order.
        assertEquals(List.of("Eat in", "Take away"),
                app.getDatabase().saleMethodHelper.getAll(0).stream().map(SaleMethod::getName).collect(Collectors.toList()));
        assertEquals(List.of("Cheque", "Meal voucher"),
                app.getDatabase().paymentMeanHelper.get(true).stream().map(PaymentMean::getName).collect(Collectors.toList()));
        assertEquals("Doe", app.getDatabase().clientHelper.getByCloudID(1).getLastName());
        assertEquals("Demo Cafe", MyApplication.getPointOfSaleInfos().getName());
    }

    @Test
    public void aClosedTicketSentIsStoredByTheBackOfficeAndMarkedSynchronized() throws Exception {
        assertEquals(2, synchronize());
        long id = closedTicket();

        // true means the back office took the ticket.
        assertTrue(_TicketSync.send(app, null, null));

        List<Map<String, Object>> stored = backOffice.getStore().all("tickets");
        assertEquals(1, stored.size());
        // One detail, the single espresso line of the ticket.
        assertEquals(1, ((List<?>) stored.get(0).get("details")).size());
        NoteTicket ticket = app.getDatabase().noteHelper.get(id);
        assertEquals(NoteTicket.SYNCHRONIZED, ticket.getLevel());
        // The local ticket keeps the id the back office gave it as its cloud id.
        assertEquals(((Number) stored.get(0).get("id")).longValue(), ticket.getCloudId());
    }

    @Test
    public void aBackOfficeThatRefusesStopsTheSyncAndLeavesTheTicketToSend() throws Exception {
        assertEquals(2, synchronize());
        long id = closedTicket();
        // A back office started afresh knows no account: every call is refused (code -1).
        backOffice.stop();
        backOffice = new BackOfficeStandIn(0, (File) null).start();
        System.setProperty("evvador.api.url", backOffice.getBaseUrl());

        // The refused send returns false and stores nothing on either side.
        assertFalse(_TicketSync.send(app, null, null));
        assertEquals(NoteTicket.CLOSED, app.getDatabase().noteHelper.get(id).getLevel());
        assertTrue(backOffice.getStore().all("tickets").isEmpty());

        assertEquals(47, synchronize());
        // Five products, the same catalogue loaded by the first synchronization, so a failed one
        // leaves local data in place.
        assertEquals("the catalogue stays", 5, app.getDatabase().productHelper.getPrices(1, false).size());
    }

    @Test
    public void aBackOfficeThatDoesNotAnswerStopsTheSyncAndLeavesTheTicketToSend() throws Exception {
        assertEquals(2, synchronize());
        long id = closedTicket();
        backOffice.stop();

        // With no server the result is not checked; only the ticket's unchanged level is.
        _TicketSync.send(app, null, null);
        assertEquals(NoteTicket.CLOSED, app.getDatabase().noteHelper.get(id).getLevel());

        assertEquals(47, synchronize());
        assertEquals("the catalogue stays", 5, app.getDatabase().productHelper.getPrices(1, false).size());
    }

    /** Runs the full synchronization as the launcher does; returns its result message (2, 47 or 50). */
    private int synchronize() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicInteger result = new AtomicInteger();
        // Message 11 is skipped; any other message's what is taken as the result, and 0 means none
        // has come yet.
        Handler handler = new Handler(Looper.getMainLooper(), message -> {
            if (message.what != 11)
                result.set(message.what);
            return true;
        });
        Synchronization.synchronizeAll(activity, handler);
        // Blocks until a result other than 0 and 11 has arrived.
        Till.waitFor(() -> result.get() != 0);
        return result.get();
    }

    /** A closed ticket of one espresso paid in cash, in the local database; returns its id. */
    private long closedTicket() {
        // The service is inserted and read back so the note gets the stored row.
        Service service = app.getDatabase().serviceHelper.get(app.getDatabase().serviceHelper.insert(
                new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0)));
        NoteTicket note = NoteTicket.newInstance(app, service, app.getDatabase().saleMethodHelper.get(1), false);
        note.addDetail(new OrderDetail(app.getDatabase().productHelper.getOrderable(1, 1), 1));
        // A single cash movement of 1.5 pays the ticket.
        note.getPayments().add(note.getIdentification(), 0, new Movement(1, 1,
                MovementConstant.getStaticPaymentMean(app, MovementConstant.CASH), 1.5f, Tools.now(), service.getDate(), "", 0, null));
        // Only the level marks the ticket as closed; a successful send later turns it to
        // SYNCHRONIZED.
        note.setLevel(NoteTicket.CLOSED);
        long id = app.getDatabase().noteHelper.insert(app, note);
        assertNotNull(app.getDatabase().noteHelper.get(id));
        return id;
    }
}
