/*
 * Drives the till's sale screens under Robolectric and checks what each flow leaves in the local
 * database, on the back office server and on a network printer. The flows covered are keypad
 * login, opening and closing a service, taking a note, paying in cash or by card, reopening a
 * waiting note, end-of-day totals and their archive sync, and ticket printing. The private helpers
 * chain together: noteOfAnEspresso logs the operator in directly and opens a note, and payInCash
 * takes such a note through the payment screen to a ticket. endTheDay logs in by keypad and closes
 * the service. Tests that skip the service button insert an open Service row first, because a note
 * cannot be paid without one.
 */
package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.GetTicketsFilter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.Service;
import com.evvador.datas.TotalPeriod;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.datas.taxes.NoteTaxe;
import com.evvador.datas.taxes.Tax;
import com.evvador.fragments.NoteListFragment;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.BackOfficeTill;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.velrelin.CreditCardPaymentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import terminal.PaymentTerminal;

/**
 * The sale screens on a till synchronized with the back-office stand-in (its catalogue
 * and its operator Alex, code 1234): the home screen's operator login, the service, the note,
 * its cash payment and the ticket, printed on a printer added on the Printers tab. The
 * stand-in grants no licence and activates no device, so the test stores the subscription the home
 * screen needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SaleTest extends BackOfficeTill {

    @Test
    public void aNoteOfTwoProductsWithACommentIsPaidInCashAndClosedIntoATicket() throws Exception {
        // Opening home shows the operator login dialog at once, so the latest dialog is the keypad
        // that typeCode fills with code 1234.
        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        typeCode(ShadowDialog.getLatestDialog(), "1234");

        // the service
        home.findViewById(R.id.button_action_service).performClick();
        Till.idle();
        // The positive button of the service dialog opens the service, which the assertion below
        // checks through ServiceManager.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.idle();
        assertTrue("a service is open", ServiceManager.getInstance().hasServiceOpened());

        // the note: an espresso, a croissant with a comment
        Till.tap(home.getWindow().getDecorView(), "Eat in");
        // Till.next picks up the activity that the tap on the sale method started.
        TakeNoteActivity note = Till.next(TakeNoteActivity.class);
        // The product list fills after the screen opens, so each product row is awaited before it
        // is tapped.
        Till.waitFor(() -> Till.shows(note.findViewById(R.id.recyclerViewProducts), "Espresso"));
        Till.tap(note.findViewById(R.id.recyclerViewProducts), "Espresso");
        // Tapping the category swaps the product list, which is why the croissant row is awaited
        // again.
        Till.tap(note.getWindow().getDecorView(), "Food");
        Till.waitFor(() -> Till.shows(note.findViewById(R.id.recyclerViewProducts), "Croissant"));
        Till.tap(note.findViewById(R.id.recyclerViewProducts), "Croissant");
        // Tapping the croissant's line in the details list opens a line menu whose comment entry
        // opens the text prompt below.
        Till.tap(note.findViewById(R.id.recyclerViewDetails), "Croissant");
        Till.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), note.getString(R.string.screens_comment));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editText1)).setText("warmed up");
        prompt.findViewById(R.id.positive).performClick();
        Till.idle();

        // paid in cash
        payInCash(note);

        // The flow ends with exactly one stored ticket, read back with the same filter the card
        // test uses.
        List<NoteTicket> tickets = app.getDatabase().noteHelper.getAll(new GetTicketsFilter(null, null, 0, null, 0, true, 0, 0, 0, null, null, 0));
        assertEquals(1, tickets.size());
        NoteTicket ticket = tickets.get(0);
        assertEquals(2, ticket.getDetails().size());
        assertEquals("Espresso", ticket.getDetails().get(0).getOrderable().getName());
        assertEquals("warmed up", ticket.getDetails().get(1).getComment());
        // The total is 1.50 for the espresso plus 1.20 for the croissant (2.70); the espresso's
        // 1.50 also shows on the printed ticket in the printer test.
        assertEquals(2.7f, ticket.getTotalTTC(), 0.001f);
        assertEquals(1, ticket.getPayments().size());
        assertEquals(MovementConstant.CASH, ticket.getPayments().get(0).getPaymentMean().getId());
        assertEquals(2.7f, ticket.getPayments().get(0).getSum(), 0.001f);
        // The ticket carries the full name of the operator who logged in with code 1234.
        assertEquals("Alex Manager", ticket.getNLog());

        // the closed ticket goes to the back office
        Till.waitFor(() -> {
            synchronized (backOffice.getStore()) {
                return backOffice.getStore().all("tickets").size() == 1;
            }
        });
        // The store is read again after the wait, so the test can assert exactly one ticket rather
        // than only that one arrived.
        synchronized (backOffice.getStore()) {
            List<Map<String, Object>> stored = backOffice.getStore().all("tickets");
            assertEquals(1, stored.size());
        }
    }

    @Test
    public void aWrongOperatorCodeIsRefused() throws Exception {
        Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        Dialog login = ShadowDialog.getLatestDialog();

        // A wrong code keeps the dialog open with the error text and logs no one in.
        typeCode(login, "9999");
        assertTrue(login.isShowing());
        assertTrue(Till.texts(login).contains(app.getString(R.string.incorrect_password)));
        assertNull(app.getUserLogManager().getLoggedOperator());

        // The same dialog still accepts the right code after a refusal.
        typeCode(login, "1234");
        assertEquals("Alex Manager", app.getUserLogManager().getLoggedOperator().getFullName());
    }

    @Test
    public void aNoteIsNotPaidWithoutAnOpenService() throws Exception {
        // No service row is inserted here, unlike the other payment tests.
        TakeNoteActivity note = noteOfAnEspresso(1);

        note.findViewById(R.id.buttonCash).performClick();
        Till.idle();

        assertTrue(Till.texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.screens_error_open_service)));
        // A null next activity means the payment screen was never started, and the note stays
        // ONGOING.
        assertNull("no payment screen", shadowOf(app).getNextStartedActivity());
        assertEquals(NoteTicket.ONGOING, note.getTicket().getLevel());
    }

    @Test
    public void aPaymentShortOfTheTotalLeavesTheNoteToPay() throws Exception {
        // Inserts an open service straight into the database, so the service button is not needed.
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        TakeNoteActivity note = noteOfAnEspresso(1);
        note.findViewById(R.id.buttonCash).performClick();
        Till.idle();
        MovementActivity payment = Till.next(MovementActivity.class);
        Till.waitFor(() -> Till.shows(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash)));

        Till.tap(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash));
        Dialog amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.editText1)).setText("1");
        amount.findViewById(R.id.positive).performClick();
        Till.idle();
        payment.findViewById(R.id.buttonValid).performClick();
        Till.idle();

        // Validating short of the total shows the rest-to-pay message, keeps the payment screen,
        // and leaves the ticket PAYABLE with nothing stored under this filter.
        assertTrue(Till.texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.screens_rest_to_pay)));
        assertFalse(payment.isFinishing());
        assertEquals(NoteTicket.PAYABLE, payment.getTicket().getLevel());
        assertTrue("no ticket", app.getDatabase().noteHelper.getAll(new GetTicketsFilter(null, null, 0, null, 0, false, 0, 0, 0, null, null, 0)).isEmpty());
    }

    @Test
    public void aNotePaidByCardOnThePayBridgeTerminalClosesIntoACardTicket() throws Exception {
        // A payment terminal in PayBridge mode listens on a free local port, and the two
        // preferences point the till at it on the loopback address.
        int port = Till.freePort();
        PaymentTerminal.main(new String[]{"--paybridge", String.valueOf(port)});
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS, "127.0.0.1");
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_PORT, String.valueOf(port));
        // Enabling card and marking it favorite puts a card button on the note screen itself,
        // which the tap below uses instead of the payment screen.
        Till.enable("enable_payment_" + MovementConstant.CARD, "favorite_payment_" + MovementConstant.CARD);
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        TakeNoteActivity note = noteOfAnEspresso(1);

        Till.tap(note.getWindow().getDecorView(), note.getString(R.string.models_pm_card));
        // The note screen finishes once the terminal has answered and the ticket is closed.
        Till.waitFor(note::isFinishing);

        List<NoteTicket> tickets = app.getDatabase().noteHelper.getAll(new GetTicketsFilter(null, null, 0, null, 0, true, 0, 0, 0, null, null, 0));
        assertEquals(1, tickets.size());
        assertEquals(1, tickets.get(0).getPayments().size());
        Movement card = tickets.get(0).getPayments().get(0);
        assertEquals(MovementConstant.CARD, card.getPaymentMean().getId());
        // The card movement holds the espresso's 1.50, is labelled PayBridge, and one successful
        // PayBridge receipt is stored for today.
        assertEquals(1.5f, card.getSum(), 0.001f);
        assertEquals("PayBridge", card.getComment());
        List<CBReceipt> receipts = app.getDatabase().cbReceiptHelper.getAll(Tools.today());
        assertEquals(1, receipts.size());
        assertEquals(CreditCardPaymentManager.CBReceiptType.PAYBRIGE_SUCCESS, receipts.get(0).getType());
    }

    @Test
    public void aNoteLeftOpenIsReopenedFromTheHomeListWithItsLines() throws Exception {
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        TakeNoteActivity first = noteOfAnEspresso(1);
        // Save keeps the note open and unpaid; its id is read after the screen finishes so it can
        // be matched on reopening.
        first.findViewById(R.id.buttonSave).performClick();
        Till.waitFor(first::isFinishing);
        long idNote = first.getTicket().getIdNote();
        // Closing every screen makes the home screen below start fresh.
        Till.closeScreens();

        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        typeCode(ShadowDialog.getLatestDialog(), "1234");
        Till.tap(home.findViewById(R.id.toggleButton), app.getString(R.string.notes_waiting_list));
        // The waiting-notes page builds its fragment asynchronously, so the wait checks for null
        // before counting its rows.
        Till.waitFor(() -> ongoingNotes(home) != null && ongoingNotes(home).getChildCount() == 1);
        // Clicking the row starts a note screen that loads the saved ticket with the same id and
        // lines.
        ongoingNotes(home).getChildAt(0).performClick();
        Till.idle();

        TakeNoteActivity reopened = Till.next(TakeNoteActivity.class);
        Till.waitFor(() -> reopened.getTicket() != null);
        assertEquals(idNote, reopened.getTicket().getIdNote());
        assertEquals(1, reopened.getTicket().getDetails().size());
        assertEquals("Espresso", reopened.getTicket().getDetails().get(0).getOrderable().getName());
        assertTrue(Till.shows(reopened.findViewById(R.id.recyclerViewDetails), "Espresso"));
    }

    @Test
    public void closingTheDayFromHomeClosesTheServiceAndSendsItsEndOfDayClosing() throws Exception {
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        // The end-of-day choice closes the service and sets end_of_day to 1 on the last opened
        // service.
        endTheDay();

        assertFalse("no service is open", ServiceManager.getInstance().hasServiceOpened());
        assertEquals(1, app.getDatabase().serviceHelper.getLastOpenedService(true).toJSON().getInt("end_of_day"));
        // The closing reaches the server as one period_cashflows row carrying end_of_day 1 and
        // today's service date.
        Till.waitFor(() -> {
            synchronized (backOffice.getStore()) {
                return backOffice.getStore().all("period_cashflows").size() == 1;
            }
        });
        synchronized (backOffice.getStore()) {
            List<Map<String, Object>> closings = backOffice.getStore().all("period_cashflows");
            assertEquals(1, closings.size());
            assertEquals(1, ((Number) closings.get(0).get("end_of_day")).intValue());
            assertEquals(Tools.today(), closings.get(0).get("service_date"));
        }
    }

    @Test
    public void closingTheDayStoresItsSignedTotalThatArchivesListsAndSendsAndTheMonthEndedSumsItsDays() throws Exception {
        // Seeds two unsent daily totals in one month, each with 1 note, 11 TTC, 10 HT and 1 of tax
        // at TVA 10%.
        for (String date : new String[]{"2020-01-10", "2020-01-20"})
            app.getDatabase().totalPeriodHelper.insert(new TotalPeriod(TotalPeriod.ID_UNKNOW, TotalPeriod.TYPE_DAILY, Calendar.getInstance(), TotalPeriod.DAY + date,
                    1, 11, 10, 11, new ArrayList<>(List.of(new NoteTaxe(0, 0, null, "", new Tax(2, "TVA 10%", 10), 10, 1, 11, 0)))));
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        Till.enable("enable_payment_" + MovementConstant.CASH, "favorite_payment_" + MovementConstant.CASH);
        // One sale for each of the two sale methods; with cash as favorite, the cash button on the
        // note closes it directly, so the test only waits for the screen to finish.
        for (long saleMethod = 1; saleMethod <= 2; saleMethod++) {
            TakeNoteActivity note = noteOfAnEspresso(saleMethod);
            Till.tap(note.getWindow().getDecorView(), app.getString(R.string.models_pm_cash));
            Till.waitFor(note::isFinishing);
        }
        HomeActivity home = endTheDay();

        // Keys the unsent totals by period; Collectors.toMap throws on a repeated key, so each
        // period must hold a single total.
        Map<String, TotalPeriod> totals = app.getDatabase().totalPeriodHelper.get(false, null, null).stream().collect(Collectors.toMap(TotalPeriod::getPeriod, t -> t));
        TotalPeriod day = totals.get(TotalPeriod.DAY + Tools.today());
        assertEquals(2, day.getCount());
        assertEquals(3f, day.getTotalTTC(), 0.001f);
        // The cumulative total adds today's 3 to the two seeded days: 11 + 11 + 3 = 25.
        assertEquals(25f, day.getCumulTotal(), 0.001f);
        // The two sales fall under different rates: 1.50 / 1.055 gives 1.42 HT with 0.08 of tax,
        // and 1.50 / 1.10 gives 1.36 HT with 0.14 of tax.
        assertEquals("TVA 5.5%,5.5,1.42,0.08,1.5,0.0;TVA 10%,10.0,1.36,0.14,1.5,0.0", day.getTaxesString());
        assertEquals(43, day.getSignature().length());
        // The seeded days' month sums both days: count 2, 10 + 10 = 20 HT, 1 + 1 = 2 of tax, 11 +
        // 11 = 22 TTC; their year totals 22 as well.
        TotalPeriod month = totals.get(TotalPeriod.MONTH + "2020-01");
        assertEquals(2, month.getCount());
        assertEquals("TVA 10%,10.0,20.0,2.0,22.0,0.0", month.getTaxesString());
        assertEquals(22f, totals.get(TotalPeriod.YEAR + "2020").getTotalTTC(), 0.001f);

        // The archive list shows today's day total under the archives day title before any sync.
        shadowOf(home).clickMenuItem(R.id.menu_archive);
        ArchivesActivity archives = Till.next(ArchivesActivity.class);
        View list = archives.findViewById(R.id.archivesRecyclerView);
        String title = app.getString(R.string.office_archives_day) + " " + Tools.today();
        Till.waitFor(() -> Till.shows(list, title));
        assertTrue(Till.shows(list, title));
        // Synchronizing sends the totals; the wait ends when no row shows the pending label any
        // more.
        shadowOf(archives).clickMenuItem(R.id.menu_synchronize);
        // the list reloaded once the sync ended: its rows are all sent
        Till.waitFor(() -> !Till.shows(list, app.getString(R.string.office_archives_pending)));
        // After the sync no total is unsent, five are marked sent, the server holds the same five,
        // and its first archive is the seeded days' month.
        assertTrue(app.getDatabase().totalPeriodHelper.get(false, null, null).isEmpty());
        assertEquals(5, app.getDatabase().totalPeriodHelper.get(true, null, null).size());
        synchronized (backOffice.getStore()) {
            assertEquals(5, backOffice.getStore().all("total_periods").size());
            assertEquals("M-2020-01", backOffice.getStore().all("archives").get(0).get("period"));
        }
    }

    @Test
    public void aTillWithoutOperatorsListsTheNotesLeftOpenOnHome() throws Exception {
        // Deleting every LOGS row leaves the till without operators, so home opens with no login
        // dialog.
        app.getDatabase().myDataBase.delete(_MainDatabaseHelper.LOGS, null, null);
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        // Opened without noteOfAnEspresso because that helper reads the operator row that was just
        // deleted.
        TakeNoteActivity first = Till.open(TakeNoteActivity.class, new Intent(app, TakeNoteActivity.class).putExtra("SALE_METHOD", 1L));
        Till.waitFor(() -> Till.shows(first.findViewById(R.id.recyclerViewProducts), "Espresso"));
        Till.tap(first.findViewById(R.id.recyclerViewProducts), "Espresso");
        first.findViewById(R.id.buttonSave).performClick();
        Till.waitFor(first::isFinishing);
        Till.closeScreens();

        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        Till.tap(home.findViewById(R.id.toggleButton), app.getString(R.string.notes_waiting_list));
        Till.waitFor(() -> ongoingNotes(home) != null && ongoingNotes(home).getChildCount() == 1);

        assertNull("no operator login", app.getUserLogManager().getLoggedOperator());
        assertEquals(1, ongoingNotes(home).getChildCount());
    }

    @Test
    public void aNetworkPrinterAddedOnThePrintersTabPrintsTheTicketOfANotePaidInCash() throws Exception {
        // The printer started on a free port writes each job it receives into this temporary
        // directory.
        File jobs = Files.createTempDirectory("printer").toFile();
        String port = String.valueOf(Till.startPrinter(jobs, Till.freePort()));
        DeviceActivity devices = Till.open(DeviceActivity.class, new Intent(app, DeviceActivity.class));
        devices.findViewById(R.id.addPrinter).performClick();
        Till.idle();
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.printer_name)).setText("Counter");
        ((CheckBox) form.findViewById(R.id.printer_ticket)).setChecked(true);
        // Without an address the form stays open and stores no printer.
        form.findViewById(R.id.positive).performClick();
        assertTrue("no address, not stored", form.isShowing() && app.getDatabase().printerHelper.get(false).isEmpty());
        ((EditText) form.findViewById(R.id.printer_address)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.printer_port)).setText(port);
        // With address and port filled in, the printer is stored and listed as a network printer
        // at address:port.
        form.findViewById(R.id.positive).performClick();
        Till.idle();
        assertTrue(Till.shows(devices.findViewById(R.id.printer_recycler_view), "Network | 127.0.0.1:" + port));

        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        payInCash(noteOfAnEspresso(1));

        // Till.job reads the first job; in the pattern, (?s) lets .* span newlines, so it matches
        // a line with quantity 1, Espresso, unit price 1.50 and line total 1.50A.
        String ticket = Till.job(jobs, 1);
        assertTrue(ticket, ticket.matches("(?s).*\\n1 +Espresso +1\\.50 +1\\.50A\\n.*"));
        assertTrue(ticket, ticket.contains("Total 1.50"));
    }

    @Test
    public void aTicketJustPaidPrintsAsTheOriginalThenHomeOffersToPrintItAgainAsTheDuplicate() throws Exception {
        File jobs = Files.createTempDirectory("printer").toFile();
        // Stores a ticket printer directly instead of going through the Printers tab form.
        Till.savePrinter("Counter", "127.0.0.1:" + Till.startPrinter(jobs, Till.freePort()), "Ticket");
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        payInCash(noteOfAnEspresso(1));
        String original = Till.job(jobs, 1);

        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        // After the payment, home shows a saved-payment snackbar whose action opens the receipt
        // choice dialog.
        Till.waitFor(() -> Till.shows(home.getWindow().getDecorView(), app.getString(R.string.saved_payment)));
        assertTrue(Till.shows(home.getWindow().getDecorView(), app.getString(R.string.saved_payment)));
        home.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Till.waitFor(() -> Till.texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.justificatif)));
        Till.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.ticket));
        // Choosing the ticket prints a second job; only this reprint is marked duplicata 1.
        String reprint = Till.job(jobs, 2);

        assertTrue(original, original.contains("Espresso"));
        assertFalse(original, original.contains(app.getString(R.string.duplicata)));
        assertTrue(reprint, reprint.contains(app.getString(R.string.duplicata) + " 1"));
    }

    /** The list of the home screen's "waiting notes" page, once shown. */
    private static RecyclerView ongoingNotes(HomeActivity home) {
        // Returns the list of the NoteListFragment whose view exists and whose someLevel argument
        // is ONGOING; it returns null until that page has been shown, which callers allow for
        // inside their waits.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NoteListFragment && fragment.getView() != null
                    && fragment.requireArguments().getInt("someLevel") == NoteTicket.ONGOING)
                return fragment.getView().findViewById(R.id.listView1);
        }
        return null;
    }

    /** Home with the operator Alex, where the day is closed (the end of day of the service button). */
    private HomeActivity endTheDay() {
        // Unlike noteOfAnEspresso, this logs in through the keypad with code 1234.
        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        typeCode(ShadowDialog.getLatestDialog(), "1234");
        // With a service open, the service button offers a choice that must include closing for
        // the end of day.
        home.findViewById(R.id.button_action_service).performClick();
        Till.idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(Till.texts(choice).contains(app.getString(R.string.close_service_end_of_day)));
        // The neutral button picks the end-of-day closing and the positive button of the next
        // dialog confirms it.
        choice.findViewById(R.id.neutral).performClick();
        Till.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.idle();
        return home;
    }

    /** The note screen, opened for the sale method (1 "Eat in", 2 "Take away") by the operator Alex, with an espresso taken. */
    private TakeNoteActivity noteOfAnEspresso(long saleMethod) throws Exception {
        // Logs in the operator stored under id 1 directly, skipping the keypad.
        app.getUserLogManager().setLoggedOperator(app, app.getDatabase().logHelper.get(1));
        // The sale method travels to the note screen as a long extra named SALE_METHOD.
        TakeNoteActivity note = Till.open(TakeNoteActivity.class, new Intent(app, TakeNoteActivity.class).putExtra("SALE_METHOD", saleMethod));
        Till.waitFor(() -> Till.shows(note.findViewById(R.id.recyclerViewProducts), "Espresso"));
        Till.tap(note.findViewById(R.id.recyclerViewProducts), "Espresso");
        return note;
    }

    /** Pays the note's total in cash on the payment screen, which closes it into a ticket. */
    private static void payInCash(TakeNoteActivity note) throws Exception {
        note.findViewById(R.id.buttonCash).performClick();
        Till.idle();
        MovementActivity payment = Till.next(MovementActivity.class);
        Till.waitFor(() -> Till.shows(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash)));
        Till.tap(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash));
        // Nothing is typed: the amount dialog's positive button confirms the amount it proposes,
        // which the first test shows is the full total (2.70 paid on a 2.70 ticket).
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.idle();
        payment.findViewById(R.id.buttonValid).performClick();
        // Waits until the payment screen finishes, which closes the note into a ticket.
        Till.waitFor(payment::isFinishing);
    }

    /** Types the code on the keypad of the operator login. */
    private static void typeCode(Dialog dialog, String code) {
        // Each digit is clicked as the keypad button with that text; the looper runs once, after
        // the whole code.
        View keyboard = dialog.findViewById(R.id.myKeyboardView);
        for (char digit : code.toCharArray())
            key(keyboard, String.valueOf(digit)).performClick();
        Till.idle();
    }

    /**
     * Searches depth-first in child order and returns the first Button whose text equals the given
     * text, or null when none does.
     */
    private static View key(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
