/*
 * Prints through the app's PrintingService to a local TCP printer started by Till.startPrinter.
 * That printer writes each job into a temp folder, and Till.job(folder, n) waits for job n's text.
 * setUp clears the database singleton and stores the account, the point of sale, an open service
 * and the logged operator. Each test saves a printer with Till.savePrinter (name, host:port,
 * "Ticket" or "Prepare"), builds notes with newNote and orderable, and checks the printed text.
 * Two tests use a port where nothing listens, to check the retries, the user message and how the
 * print count is kept when the printer comes up later.
 */
package com.evvador.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evvador.R;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.KitchenLevel;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Orderable;
import com.evvador.datas.SaleMethod;
import com.evvador.datas.Service;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.taxes.Tax;
import com.evvador.datas.taxes.TaxGrouping;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Printing through the print service to the network printer stand-in (stubs/printer), started
 * here on a free local port.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingServiceTest {

    private Application app;
    private _MainDatabaseHelper db;
    /**
     * Tax 1 at 20 %, with 100 % of the price under the first tax; every orderable here carries it,
     * so no tax rows are stored in the database.
     */
    private final TaxGrouping vat = new TaxGrouping(1, "VAT 20", new Tax(1, "VAT", 20f), new Tax(1, "VAT", 20f), 100f, 0f);

    /**
     * No tax or sale method rows are inserted, because orderable() passes vat directly and
     * newNote() builds its SaleMethod in memory.
     */
    @Before
    public void setUp() throws Exception {
        // The database helper is a static singleton: each test's application opens its own.
        Field instance = _MainDatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        // Nothing here reaches the back office: its address is a closed local port.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty(MyHttpConnection.PROPERTY_BASE_URL, "http://127.0.0.1:" + closed.getLocalPort());
        }
        app = RuntimeEnvironment.getApplication();
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.LOGIN, "shop@example.test");
        db = MyApplication.getInstance().getDatabase();
        // The account a sign-in stores (activated, not expired), then the till's point of sale as the sync keeps it.
        db.accountHelper.insert(new JSONObject("{object: {is_internal: false, is_trial: false, people_attribute: 0, table_attribute: 0,"
                + " id_shipping_tax_grouping: 0, id_delivery_tax_grouping: 0, id_activity: 1, activate: 2, expiration: '2099-12-31',"
                + " mail: 'shop@example.test', resaler: {id: 1}, licence: {level: 'standard', name: 'Standard'},"
                + " android_app: {version_code: 1, version_path: '', version_path_no_ps: '', version_path_sunmi: ''},"
                + " currency: {symbol: '€', code: 'EUR', decimal: 2}, id_agency: null, id_stripe_subscription: null,"
                + " prepare_template: null, options: []}}"));
        // The address fields are part of the point of sale; its name must appear in the ticket
        // header, as the first test checks.
        Synchronization.setAssociedPointOfSale(app, new JSONObject("{id: 1, name: 'Corner Cafe', address: '1 Main Street',"
                + " postal: '75001', city: 'Paris', activated: 1, device: {name: 'Counter till'}, country: {code: 'FR', default_price_type: 0}}"));
        db.serviceHelper.insert(new Service(0, 1, Tools.today(), Tools.now(), null, true, false, 0));
        MyApplication.getInstance().getUserLogManager().setLoggedOperator(app, new UserLog(7, "Anna", "Martin", "1234", "", new UserLog.Profile(1, "Waiter", null)));
    }

    @Test
    public void closedTicketReachesThePrinterWithItsLinesAndTotalsThenReprintsAsDuplicate() throws Exception {
        File jobs = Files.createTempDirectory("printer").toFile();
        // startPrinter returns the port once the printer accepts a connection, so the printer is
        // reachable when it is saved.
        Till.savePrinter("Counter", "127.0.0.1:" + Till.startPrinter(jobs, Till.freePort()), "Ticket");
        long idTicket = closedTicket();

        PrintingService printService = MyApplication.getInstance().getPrintService();
        // The ticket is read back from noteHelper, so the print works from the stored copy.
        printService.noteOrTicket(db.noteHelper.get(idTicket));
        String original = Till.job(jobs, 1);
        // Printing the same stored ticket again is job 2, which must carry the duplicate mark.
        printService.noteOrTicket(db.noteHelper.get(idTicket));
        String reprint = Till.job(jobs, 2);

        assertTrue(original, original.contains("Corner Cafe"));
        // (?s) lets .* cross line ends; the line reads quantity 2, unit price 2.50 and 2 × 2.50 =
        // 5.00, with the letter A of its VAT line.
        assertTrue(original, original.matches("(?s).*\\n2 +Coffee +2\\.50 +5\\.00A\\n.*"));
        assertTrue(original, original.contains("Total 5.00E"));
        assertTrue(original, original.contains("1   Cash : 5.00E"));
        // The VAT inside 5.00 at 20 % is 5.00 − 5.00 / 1.20 = 0.833, printed as 0.83.
        assertTrue(original, original.contains("A VAT 20.0% : 0.83E"));
        assertTrue(original, original.contains("Print count : 1"));
        assertFalse(original, original.contains("Duplicate"));
        assertTrue(original, original.contains("----- cut -----"));
        assertTrue(reprint, reprint.contains("Duplicate 1 - "));
    }

    @Test
    public void kitchenTicketHoldsOnlyTheItemsOfItsLevel() throws Exception {
        File jobs = Files.createTempDirectory("printer").toFile();
        // A "Prepare" printer takes the kitchen tickets.
        Till.savePrinter("Kitchen", "127.0.0.1:" + Till.startPrinter(jobs, Till.freePort()), "Prepare");

        NoteTicket note = newNote();
        // Soup is on level 1 (Starters) and Steak on level 2 (Mains).
        note.addDetail(new OrderDetail(orderable(21, "Soup", new KitchenLevel(1, "#00FF00", "Starters", 1)), 1));
        note.addDetail(new OrderDetail(orderable(22, "Steak", new KitchenLevel(2, "#FF0000", "Mains", 2)), 2));
        db.sharedNoteHelper.insert(app, note);

        PrintingService printService = MyApplication.getInstance().getPrintService();
        // In this test, each RECLAM call prints the next level: job 1 holds Starters, job 2 holds
        // Mains.
        printService.prepare(PrintingService.RECLAM, note);
        String starters = Till.job(jobs, 1);
        printService.prepare(PrintingService.RECLAM, note);
        String mains = Till.job(jobs, 2);

        assertTrue(starters, starters.contains("Preparation Kitchen"));
        assertTrue(starters, starters.contains("1 Soup"));
        assertFalse(starters, starters.contains("Steak"));
        assertTrue(mains, mains.contains("2 Steak"));
        assertFalse(mains, mains.contains("Soup"));
    }

    /** A sent order whose levels come back (starter, main, starter) keeps every item on the kitchen ticket. */
    @Test
    public void kitchenTicketKeepsTheItemsOfALevelThatComesBack() throws Exception {
        File jobs = Files.createTempDirectory("printer").toFile();
        Till.savePrinter("Kitchen", "127.0.0.1:" + Till.startPrinter(jobs, Till.freePort()), "Prepare");
        KitchenLevel starters = new KitchenLevel(1, "#00FF00", "Starters", 1);

        NoteTicket note = newNote();
        note.addDetail(new OrderDetail(orderable(21, "Soup", starters), 1));
        note.addDetail(new OrderDetail(orderable(22, "Steak", new KitchenLevel(2, "#FF0000", "Mains", 2)), 1));
        // Levels come in the order 1, 2, 1: the Salad returns to Starters after a Mains item.
        note.addDetail(new OrderDetail(orderable(23, "Salad", starters), 1));
        db.sharedNoteHelper.insert(app, note);

        // One PREPARE print must list all three items on a single job.
        MyApplication.getInstance().getPrintService().prepare(PrintingService.PREPARE, note);
        String ticket = Till.job(jobs, 1);

        assertTrue(ticket, ticket.contains("1 Soup"));
        assertTrue(ticket, ticket.contains("1 Salad"));
        assertTrue(ticket, ticket.contains("1 Steak"));
    }

    @Test
    public void unreachablePrinterIsTriedAgainThenTheUserIsTold() throws Exception {
        // freePort closes its socket before returning, so nothing listens at this address and
        // every connection fails.
        Till.savePrinter("Bar", "127.0.0.1:" + Till.freePort(), "Ticket");
        long start = System.currentTimeMillis();

        // Opening the cash drawer is enough to make the service connect to the printer.
        MyApplication.getInstance().getPrintService().cashDrawerManual();

        String expected = app.getString(R.string.printer_unreachable, "Bar");
        long deadline = start + 20_000;
        // Polls the latest toast for up to 20 s, running the main looper where toasts are shown.
        while (!expected.equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        // two more tries, 3 s apart, before giving up
        assertTrue(System.currentTimeMillis() - start >= 5_500);
    }

    @Test
    public void ticketPrintedWhenThePrinterComesBackIsCountedOnce() throws Exception {
        // The port is reserved but nothing listens on it until startPrinter below.
        int port = Till.freePort();
        Till.savePrinter("Counter", "127.0.0.1:" + port, "Ticket");
        long idTicket = closedTicket();

        MyApplication.getInstance().getPrintService().noteOrTicket(db.noteHelper.get(idTicket));
        // the first try counted the print, then found no printer
        long deadline = System.currentTimeMillis() + 10_000;
        // Waits up to 10 s for the stored print count to be 0 or more.
        while (db.noteHelper.get(idTicket).getNbPrintT() < 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Gives the failed first try time to finish before the printer starts on the same port.
        Thread.sleep(300);
        File jobs = Files.createTempDirectory("printer").toFile();
        Till.startPrinter(jobs, port);

        // Job 1 is the retried print, made once the printer answered.
        String printed = Till.job(jobs, 1);
        assertTrue(printed, printed.contains("Print count : 1"));
        assertFalse(printed, printed.contains("Duplicate"));
        // After the retried print, the ticket's stored print count is 0.
        assertEquals(0, db.noteHelper.get(idTicket).getNbPrintT());
    }

    /** A paid note of two coffees closed into a ticket, as InsertNoteTask stores it. */
    private long closedTicket() {
        NoteTicket note = newNote();
        note.addDetail(new OrderDetail(orderable(11, "Coffee", null), 2));
        note.getPayments().add(note.getIdentification(), 0, new Movement(1, 1,
                MovementConstant.getStaticPaymentMean(app, MovementConstant.CASH), 5f, Tools.now(), Tools.now(), "", 7, null));
        note.setLevel(NoteTicket.CLOSED);
        db.sharedNoteHelper.insert(app, note);
        return db.noteHelper.insert(app, note);
    }

    private NoteTicket newNote() {
        // The sale method is built in memory, so no sale method row is needed.
        return NoteTicket.newInstance(app, ServiceManager.getInstance().getCurrent(), new SaleMethod(1, "Dine in"), false);
    }

    private Orderable orderable(long id, String name, KitchenLevel level) {
        // Every item costs 2.50 with vat; a null level leaves the item without a kitchen level.
        Orderable orderable = new Orderable(id, 1, name, name, vat, 2.50f, 0, false, false, 0, "", 0, false, false);
        orderable.setKitchenLevel(level);
        return orderable;
    }
}
