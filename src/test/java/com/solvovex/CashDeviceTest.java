package com.solvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.drabenia.CashlessManager;
import com.evvador.R;
import com.evvador.activities.DeviceActivity;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.datas.GetTicketsFilter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.logs.UserLog;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.dialogs.MyAlertDialog;
import com.evvador.dialogs.OverPaymentDialog;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.service.MyFirebaseService;
import com.evvador.testing.Till;
import com.evvador.utility.MyApplication;
import com.solvovex.dialog.DialogErrorGif;
import com.solvovex.utility.CoinAcceptorModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import backoffice.BackOfficeStandIn;
import backoffice.Json;
import cashdevice.CashDeviceStandIn;

/**
 * Cash devices and the payments that reach the till from outside: the cash machine (its stand-in
 * plays the client putting notes in), cashless cards read on the home screen, and the Sunday
 * payments made at the table.
 */
@RunWith(RobolectricTestRunner.class)
public class CashDeviceTest {

    /**
     * The option passed to Till.open to turn the cash machine on; the Cashspeed test passes its
     * own option instead.
     */
    private static final String CASH_MACHINE_OPTION = "CASHKEEPER_RECYCLER_GESTION";

    /**
     * Null unless a test calls backOffice(); JUnit builds a new instance for each test, so it
     * never carries over from an earlier one.
     */
    private BackOfficeStandIn backOffice;

    @After
    public void tearDown() throws InterruptedException {
        // The synchronizer is stopped and pending background syncs awaited before the back office
        // goes down, so no sync is still calling it when it stops.
        MyApplication.getInstance().executeSynchronizerService(false);
        Till.awaitBackgroundSyncs();
        if (backOffice != null)
            backOffice.stop();
    }

    /** The back office stand-in, knowing the till's account. */
    private BackOfficeStandIn backOffice() throws Exception {
        // Also sets the field that tearDown and the Sunday helpers read, so those helpers need
        // this called first.
        backOffice = new BackOfficeStandIn(0, (java.io.File) null).start();
        // Every access to the store in this class holds the store's monitor.
        synchronized (backOffice.getStore()) {
            backOffice.getStore().putAccount(Json.obj("mail", Till.LOGIN));
        }
        // Set after start(), since the base URL of a server opened on port 0 is only known then.
        System.setProperty("evvador.api.url", backOffice.getBaseUrl());
        return backOffice;
    }

    // ------------------------------------------------------------------ cash machine

    /** The cash machine stand-in on a free port, typed by an operator in the cash recycler tab of the devices screen. */
    private void cashMachine() throws Exception {
        cashMachine(CoinAcceptorModel.CashKeeper);
    }

    private void cashMachine(CoinAcceptorModel model) throws Exception {
        int port = Till.freePort();
        CashDeviceStandIn.main(new String[]{"--port", String.valueOf(port)});
        MyApplication app = MyApplication.getInstance();
        // An operator with a Manager profile and no rights list is logged in before the devices
        // screen is built.
        app.getUserLogManager().setLoggedOperator(app, new UserLog(7, "Anna", "Martin", "1234", "1", new UserLog.Profile(1, "Manager", null)));
        DeviceActivity devices = Robolectric.buildActivity(DeviceActivity.class).setup().get();
        // The cash recycler tab is chosen by its label text before the IP and port fields are
        // filled.
        Till.tap(devices.findViewById(R.id.tabs), devices.getString(R.string.datascreens_cash_recycler));
        ((EditText) devices.findViewById(R.id.ip_field)).setText("127.0.0.1");
        ((EditText) devices.findViewById(R.id.port_field)).setText(String.valueOf(port));
        devices.findViewById(R.id.save_button).performClick();
        // The test waits until the saved settings mark the acceptor online in preferences, then
        // checks that the app's acceptor object agrees.
        Till.waitFor(() -> LocalPreferenceManager.getInstance(app).getBoolean(LocalPreferenceConstant.IS_COIN_ACCEPTOR_ONLINE, false));
        assertTrue("the machine accepts the till", app.getCoinAcceptor(app).coinAcceptorIsOnline());
        assertEquals(model, app.getCoinAcceptor(app).getModel());
    }

    @Test
    public void withNoMachineSetTheCashMachineButtonShowsAnErrorAndRecordsNothing() throws Exception {
        // No cashMachine() call here, so the option is on but no machine is set.
        Till.open(CASH_MACHINE_OPTION);
        Till.enable("enable_payment_-9", "favorite_payment_-9");
        TakeNoteActivity screen = Till.noteOf(5.39f);

        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_coin_acceptor));

        // Without a machine the tap only raises an alert that offers a retry.
        assertTrue(ShadowDialog.getLatestDialog() instanceof MyAlertDialog);
        assertTrue(Till.texts(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.retry)));
        assertFalse(screen.isFinishing());
        assertTrue(screen.getTicket().getPayments().isEmpty());
    }

    @Test
    public void aNotePaidAtACashKeeperSetUpFromItsTabRecordsTheAmountInsertedAndTheChange() throws Exception {
        Till.open(CASH_MACHINE_OPTION);
        Till.enable("enable_payment_-9", "favorite_payment_-9");
        cashMachine();
        // Worked change: the note is 12.50 and the machine takes 10 + 5 = 15, so the till records
        // +15 inserted and 15 − 12.50 = 2.50 as a −2.5 change movement.
        TakeNoteActivity screen = Till.noteOf(12.5f);

        // the client puts in a 10 and a 5 note; the machine gives 2.50 back
        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_coin_acceptor));
        // Paying more than the total brings up the over-payment dialog; its positive button
        // confirms and lets the note close.
        Till.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OverPaymentDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.waitFor(screen::isFinishing);

        NoteTicket ticket = screen.getTicket();
        assertEquals(NoteTicket.CLOSED, ticket.getLevel());
        assertEquals(2, ticket.getPayments().size());
        Movement inserted = payment(ticket, MovementConstant.COIN_ACCEPTOR);
        assertEquals(15f, inserted.getSum(), 0.001f);
        // The inserted movement's comment carries the machine's reference with a "CD-" prefix,
        // unlike the fault case below where it is empty.
        assertTrue(inserted.getComment(), inserted.getComment().startsWith("CD-"));
        assertEquals(-2.5f, payment(ticket, MovementConstant.CHANGE_COIN_ACCEPTOR).getSum(), 0.001f);
    }

    /** Money a machine other than a CashKeeper pays back closes each note once: one ticket, printed once. */
    @Test
    public void refundsPaidOutByACashspeedMachineCloseEachNoteIntoOneTicketPrintedOnce() throws Exception {
        // Opened with the Cashspeed option, so cashMachine below expects the Cashspeed model.
        MyApplication app = Till.open("CASHSPEED_RECYCLER_GESTION");
        Till.enable("enable_payment_-9", "favorite_payment_-9");
        File jobs = Files.createTempDirectory("printer").toFile();
        // Jobs are read back from this folder by their number with Till.job.
        Till.savePrinter("Counter", "127.0.0.1:" + Till.startPrinter(jobs, Till.freePort()), "Ticket");
        cashMachine(CoinAcceptorModel.Cashspeed);
        // Replaces the operator logged in by cashMachine with one whose profile carries a rights
        // list holding 26; both refunds run under this operator.
        app.getUserLogManager().setLoggedOperator(app, new UserLog(7, "Anna", "Martin", "1234", "1",
                new UserLog.Profile(1, "Manager", new ArrayList<>(Arrays.asList(26)))));

        // Two negative notes, −5 and −3, each paid back through the machine; each must finish
        // before the next note is made.
        for (float refund : new float[]{-5f, -3f}) {
            TakeNoteActivity screen = Till.noteOf(refund);
            Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_coin_acceptor));
            Till.waitFor(screen::isFinishing);
        }

        // Job 1 is the first note's ticket and job 2 the second's, so no ticket was printed twice
        // between them.
        assertTrue(Till.job(jobs, 1).contains("Ticket 1-1"));
        assertTrue("the next job is the next note's ticket", Till.job(jobs, 2).contains("Ticket 1-2"));
        // Exactly two notes are stored for the two refunds, so neither was saved twice.
        assertEquals(2, app.getDatabase().noteHelper.getAll(new GetTicketsFilter(null, null, 0, null, 0, true, 0, 0, 0, null, null, 0)).size());
    }

    /**
     * Returns the first movement paid by the given mean id; later ones sharing that id are
     * ignored, and if none matches the test fails with the id in the message.
     */
    private static Movement payment(NoteTicket ticket, long mean) {
        for (Movement movement : ticket.getPayments())
            if (movement.getPaymentMean().getId() == mean)
                return movement;
        throw new AssertionError("no payment by " + mean);
    }

    @Test
    public void aCashMachineFaultShowsItsCodeAndTheNoteIsPaidTheRegularWay() throws Exception {
        Till.open(CASH_MACHINE_OPTION);
        Till.enable("enable_payment_-9", "favorite_payment_-9");
        cashMachine();
        TakeNoteActivity screen = Till.noteOf(12.99f);

        // a payment ending in .99 jams the first note in the machine
        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.models_pm_coin_acceptor));
        // Both conditions are awaited together: the note closes and the fault dialog shows.
        Till.waitFor(() -> screen.isFinishing() && ShadowDialog.getLatestDialog() instanceof DialogErrorGif);

        Dialog fault = ShadowDialog.getLatestDialog();
        assertTrue(fault instanceof DialogErrorGif);
        assertTrue(Till.texts(fault), Till.texts(fault).contains(screen.getString(R.string.coin_acceptor_error_code, "E-JAM")));
        NoteTicket ticket = screen.getTicket();
        assertEquals(NoteTicket.CLOSED, ticket.getLevel());
        // After the fault the note is still closed, with a single payment of the full 12.99 and an
        // empty comment where a machine payment would carry a "CD-" reference.
        assertEquals(1, ticket.getPayments().size());
        assertEquals(12.99f, ticket.getPayments().get(0).getSum(), 0.001f);
        assertEquals("no machine reference", "", ticket.getPayments().get(0).getComment());

        // once cleared, the operator resets the machine from the fault dialog
        fault.findViewById(R.id.positive).performClick();
        // The reset is confirmed only by a toast, so the test waits for that exact text.
        Till.waitFor(() -> screen.getString(R.string.coin_acceptor_reset_done).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.coin_acceptor_reset_done), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ cashless cards

    @Test
    public void aMifareUidIsFourteenCharactersStartingWith04WhateverTheSpacesAndCase() {
        // "04" plus twelve more hex digits makes 14 characters once spaces are removed and case
        // ignored: the spaced lowercase form passes, while 12 or 16 characters fail and so does a
        // "05" start.
        assertTrue(CashlessManager.isMifare("04A1B2C3D4E5F6"));
        assertTrue(CashlessManager.isMifare("04 a1 b2 c3 d4 e5 f6"));
        assertFalse(CashlessManager.isMifare("05A1B2C3D4E5F6"));
        assertFalse(CashlessManager.isMifare("04A1B2C3D4E5"));
        assertFalse(CashlessManager.isMifare("04A1B2C3D4E5F607"));
    }

    @Test
    public void aKnownCashlessCardReadOnTheHomeScreenOpensItsClientsMenu() throws Exception {
        Till.open("CASHLESS_GESTION");
        // The client's reference is the same 14 characters as the UID handed to the home screen
        // below.
        synchronized (backOffice().getStore()) {
            backOffice.getStore().insert("clients", Json.parseObject("{\"id\":55,\"civility\":0,\"category\":1,\"supplier\":0,"
                    + "\"firstname\":\"Lea\",\"lastname\":\"Martin\",\"society\":\"\",\"mail\":\"\",\"mail_2\":\"\",\"phone\":\"\","
                    + "\"phone_2\":\"\",\"address\":\"\",\"postal\":\"\",\"city\":\"\",\"reference\":\"04A1B2C3D4E5F6\",\"group\":null,"
                    + "\"description\":\"\",\"company_identification\":\"\",\"tax_identification\":\"\",\"activity_identification\":\"\","
                    + "\"birthday\":\"\",\"enable_marketing\":0,\"send_by_mail\":0,\"credit_amount\":\"8.00\",\"credit_fidelity_amount\":\"0\","
                    + "\"id_client_account\":null,\"phone_country\":\"\",\"phone_2_country\":\"\",\"fidelity_points\":\"0\",\"archive\":0}"));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Called directly with the UID, as if a reader had scanned it.
        home._handleBarCode("04A1B2C3D4E5F6");
        // The test waits until the latest dialog shows the new-note entry, then checks that it
        // names the client's last name and offers an advance payment.
        Till.waitFor(() -> Till.texts(ShadowDialog.getLatestDialog()).contains(home.getString(R.string.new_note)));

        String menu = Till.texts(ShadowDialog.getLatestDialog());
        assertTrue(menu, menu.contains("Martin"));
        assertTrue(menu, menu.contains(home.getString(R.string.client_do_advance_payment)));
    }

    @Test
    public void aUidThatIsNotMifareIsTakenForABarcodeOnTheHomeScreen() throws Exception {
        // No back office is started here; the 12-character UID is not Mifare, so it takes the
        // barcode path.
        Till.open("CASHLESS_GESTION");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        home._handleBarCode("04A1B2C3D4E5");
        Till.idle();

        // The barcode path offers a client search but not the new-note entry that the card menu
        // has.
        String choices = Till.texts(ShadowDialog.getLatestDialog());
        assertTrue(choices, choices.contains(home.getString(R.string.search_client)));
        assertFalse(choices, choices.contains(home.getString(R.string.new_note)));
    }

    // ------------------------------------------------------------------ Sunday payments

    /** A note of that amount saved open on the till, which sends it to the back office. */
    private NoteTicket openNoteSentToTheBackOffice(float total) throws Exception {
        // Needs backOffice() to have run, since the wait below reads its store.
        TakeNoteActivity screen = Till.noteOf(total);
        // Saving keeps the note open instead of paying it; the wait then matches a stored r_note
        // against the note's own.
        screen.findViewById(R.id.buttonSave).performClick();
        Till.waitFor(screen::isFinishing);
        NoteTicket note = screen.getTicket();
        Till.waitFor(() -> {
            synchronized (backOffice.getStore()) {
                for (Map<String, Object> sent : backOffice.getStore().all("notes"))
                    if (note.getrNote().equals(sent.get("r_note")))
                        return true;
                return false;
            }
        });
        return note;
    }

    /** The push message a Sunday payment on that note sends, as the home screen receives it. */
    private static void sundayMessage(NoteTicket note) {
        // Only the note's id travels in the message, and the payment exists only in the back
        // office store that paidAtTheTable fills, so the till can get the payment only from there.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent(MyFirebaseService.INTENT)
                .putExtra("id_event", MyFirebaseService.EVENT_SUNDAY_PAYMENT).putExtra("id_waiting_note", note.getIdNote()));
    }

    private void paidAtTheTable(NoteTicket note, String amount) {
        synchronized (backOffice.getStore()) {
            // The uuid is fixed at "sunday-1", so sending the message twice points at the same
            // payment row.
            backOffice.getStore().insert("sunday_payments", Json.parseObject("{\"r_note\":\"" + note.getrNote() + "\","
                    + "\"id_payment_mean\":-18,\"name\":\"Card\",\"amount\":\"" + amount + "\",\"uuid\":\"sunday-1\"}"));
        }
    }

    @Test
    public void aSundayPaymentMessageMergesThePaymentAndClosesTheNoteItSettles() throws Exception {
        MyApplication app = Till.open("SHARED_NOTE_GESTION");
        backOffice();
        NoteTicket note = openNoteSentToTheBackOffice(12.5f);
        paidAtTheTable(note, "12.50");
        // The home screen is built before the message is sent, because it is the one that receives
        // the broadcast.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        sundayMessage(note);
        // 12.50 paid on a 12.50 note leaves nothing to pay, so the note reaches CLOSED.
        Till.waitFor(() -> app.getDatabase().sharedNoteHelper.get(note.getIdNote()).getLevel() == NoteTicket.CLOSED);

        NoteTicket merged = app.getDatabase().sharedNoteHelper.get(note.getIdNote());
        assertEquals(NoteTicket.CLOSED, merged.getLevel());
        assertEquals(1, merged.getPayments().size());
        assertEquals(12.5f, merged.getPayments().get(0).getSum(), 0.001f);
        // The merged payment keeps the uuid from the back office row.
        assertEquals("sunday-1", merged.getPayments().get(0).getUuid());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(home.getString(R.string.saved_payment)));
    }

    @Test
    public void aRepeatedSundayPaymentMessageIsMergedOnceAndLeavesTheRestToPay() throws Exception {
        MyApplication app = Till.open("SHARED_NOTE_GESTION");
        backOffice();
        NoteTicket note = openNoteSentToTheBackOffice(20f);
        // 12.50 paid on a 20 note leaves 7.50, so the note stays PAYABLE after the first message.
        paidAtTheTable(note, "12.50");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        sundayMessage(note);
        Till.waitFor(() -> app.getDatabase().sharedNoteHelper.get(note.getIdNote()).getLevel() == NoteTicket.PAYABLE);
        // Clearing toasts means the next wait sees only the toast from the second message, not the
        // first.
        ShadowToast.reset();
        sundayMessage(note);
        Till.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        NoteTicket merged = app.getDatabase().sharedNoteHelper.get(note.getIdNote());
        assertEquals(NoteTicket.PAYABLE, merged.getLevel());
        // Still one payment of 12.5 after two messages, since the repeat with the same uuid adds
        // nothing, and the toast reports a partial payment.
        assertEquals(1, merged.getPayments().size());
        assertEquals(12.5f, merged.getPayments().get(0).getSum(), 0.001f);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(home.getString(R.string.partial_payment)));
    }
}
