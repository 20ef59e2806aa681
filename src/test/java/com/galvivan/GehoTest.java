/*
 * Drives a till through its GEHO hotel features. setUp opens the till with the PMS settings,
 * starts a local hotel server holding two bookings and points the GEHO address and port
 * preferences at it. Tests that need the PMS configuration also start a back office server and
 * route the API to it through a system property. Each test acts on the note screen or calls the
 * request and controller classes directly. It then waits with Till.waitFor for the background work
 * and checks what the hotel server received and what the database holds. tearDown stops both
 * servers so their ports and threads don't carry into the next test.
 */
package com.galvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.evvador.utility.MyApplication;
import com.galvivan.adapter.HotelBookingRecyclerAdapter;
import com.galvivan.dialog.SelectHotelBookingDialog;
import com.galvivan.geho.ControllerGeho;
import com.galvivan.geho.request.GetHotelInvoices;
import com.galvivan.geho.request.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import backoffice.BackOfficeStandIn;
import backoffice.Json;
import geho.GehoStandIn;

/**
 * The GEHO hotel link: a note charged to a room from the note screen's hotel button (the PMS
 * configuration comes from the back office, the bookings from the hotel), and the end-of-day
 * sending of the closed tickets.
 */
@RunWith(RobolectricTestRunner.class)
public class GehoTest {

    private MyApplication app;
    private GehoStandIn hotel;
    /**
     * Only backOfficeWithGehoConfiguration sets this field, hence the null check in tearDown.
     */
    private BackOfficeStandIn backOffice;

    @Before
    public void setUp() throws Exception {
        // Till.open returns the application, whose database and preferences the tests read.
        app = Till.open("PMS_GESTION", "GEHO_GESTION");
        Till.enable("enable_payment_-49", "favorite_payment_-49");
        // The first booking is room 101, with the key 5012 that the transfer tests send. The
        // second has no room, so searching for room 10 leaves only the first.
        hotel = new GehoStandIn(Arrays.asList(
                new GehoStandIn.Booking("101", "Martin Paul", "Stay", "Half board", "5012", 2, 0),
                new GehoStandIn.Booking("", "Durand Lea", "Stay", "Breakfast", "5020", 1, 0)));
        // The server starts on port 0, and the port it actually takes is read back with getPort
        // for the preference.
        hotel.start(0);
        LocalPreferenceManager settings = LocalPreferenceManager.getInstance(app);
        settings.putString(LocalPreferenceConstant.PREFERENCE_GEHO_IP, "127.0.0.1");
        // GEHO requests go to the address in these two preferences; the retry test changes the
        // port to make its first attempt fail.
        settings.putString(LocalPreferenceConstant.PREFERENCE_GEHO_PORT, String.valueOf(hotel.getPort()));
    }

    @After
    public void tearDown() {
        hotel.stop();
        if (backOffice != null)
            backOffice.stop();
    }

    /** The back office knows the till's account and one GEHO configuration searching by room. */
    private void backOfficeWithGehoConfiguration() throws Exception {
        // The File cast picks the constructor overload for a null second argument.
        backOffice = new BackOfficeStandIn(0, (java.io.File) null).start();
        // The store stays locked while it is filled, since the server may read it from another
        // thread.
        synchronized (backOffice.getStore()) {
            // The account is registered under Till.LOGIN, the login the till uses.
            backOffice.getStore().putAccount(Json.obj("mail", Till.LOGIN));
            // Configuration id 3 has a single search field on room_number. Its EditText is the one
            // the room search types into, and the PmsSetting and PmsBooking in the other tests
            // reuse id 3.
            backOffice.getStore().insert("pms_configuration", Json.parseObject("{\"id\":3,\"name\":\"Hotel\",\"type\":\"GEHO\","
                    + "\"handle_nfc\":false,\"fields\":[{\"name\":\"room_number\",\"type\":\"string\",\"action\":\"search\","
                    + "\"title\":\"Room\",\"select_values\":[]}]}"));
        }
        // API calls reach the back office through this system property.
        System.setProperty("evvador.api.url", backOffice.getBaseUrl());
    }

    /** Taps the hotel button and waits for the booking search, listing the hotel's bookings. */
    private SelectHotelBookingDialog openBookingSearch(TakeNoteActivity screen) throws Exception {
        // Finds the hotel button by its label text.
        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.payment_transfer_pms));
        // The search dialog is added asynchronously and fills once the hotel answers, so the wait
        // needs both the fragment and its two rows.
        Till.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("SelectCustomerGehoDialog") != null
                && bookings((SelectHotelBookingDialog) screen.getSupportFragmentManager().findFragmentByTag("SelectCustomerGehoDialog")).getItemCount() == 2);
        SelectHotelBookingDialog search = (SelectHotelBookingDialog) screen.getSupportFragmentManager().findFragmentByTag("SelectCustomerGehoDialog");
        assertEquals("the hotel's bookings", 2, bookings(search).getItemCount());
        return search;
    }

    /** The charges to a room the hotel kept (it also keeps the restaurant invoices it is sent). */
    private List<String> transfers() {
        List<String> transfers = new ArrayList<>();
        for (String received : hotel.getReceived()) {
            // The hotel also records restaurant invoices, so only transfer requests, recognised by
            // their root element, are kept.
            if (received.startsWith("<TransferToHotel"))
                transfers.add(received);
        }
        return transfers;
    }

    private static HotelBookingRecyclerAdapter bookings(SelectHotelBookingDialog search) {
        View view = search.getView();
        // This is null until the dialog's view exists, and otherwise the adapter of the
        // list_client RecyclerView.
        return view == null ? null : (HotelBookingRecyclerAdapter) view.<RecyclerView>findViewById(R.id.list_client).getAdapter();
    }

    @Test
    public void searchingARoomListsItsBookingFromTheHotel() throws Exception {
        backOfficeWithGehoConfiguration();
        TakeNoteActivity screen = Till.noteOf(12.5f);
        SelectHotelBookingDialog search = openBookingSearch(screen);
        // The booking with no room is listed with an empty room rather than dropped.
        assertEquals("a booking with no room yet", "", bookings(search).get(1).getRoom());

        // The first EditText under the filters layout is the room field built from the
        // configuration.
        EditText room = findEditText(search.getView().findViewById(R.id.linear_layout_filters));
        room.setText("10");
        // Typing filters the list asynchronously; 101 matches 10 and the empty room does not.
        Till.waitFor(() -> bookings(search).getItemCount() == 1);

        assertEquals(1, bookings(search).getItemCount());
        PmsBooking booking = bookings(search).get(0);
        assertEquals("101", booking.getRoom());
        assertEquals("Martin Paul", booking.getClient());
        assertEquals("5012", booking.getIdBookingRoom());
    }

    /** A reply of the hotel's other shape whose booking can't be read is an error, not an empty list. */
    @Test
    public void aHotelReplyThatCannotBeReadIsReportedAsAnError() {
        List<String> calls = new ArrayList<>();
        // The request is built on the hotel's address but never sent. onResultRequest is fed a
        // hand-made reply instead, so only the reading of the reply is checked.
        GetHotelInvoices request = new GetHotelInvoices("127.0.0.1", String.valueOf(hotel.getPort()), new PmsSetting(3, "Hotel", "GEHO", false, new ArrayList<>()),
                new Request.Companion.CallbackRequest() {
                    @Override
                    public void onError(int statusCode, String statusMessage) {
                        calls.add("error");
                    }

                    @Override
                    public void onSuccess() {
                        calls.add("success");
                    }
                });
        // NbAdults holds a word and not a number, so this booking can't be read.
        SoapObject booking = new SoapObject("", "Invoice").addProperty("RoomNo", "101").addProperty("NbAdults", "two");
        Vector<SoapObject> bookings = new Vector<>(Arrays.asList(booking));
        // The invoices sit as a Vector in the return property of the response object.
        request.onResultRequest(new SoapObject("", "GetHotelInvoicesResponse").addSoapObject(new SoapObject("", "response").addProperty("return", bookings)));

        // Exactly one error call comes back, and no success call.
        assertEquals(Arrays.asList("error"), calls);
    }

    private static EditText findEditText(View view) {
        // Searches the view tree depth first; the first EditText met is returned, and null means
        // there is none.
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void aNoteChargedToARoomClosesWithTheHotelTransferAndTheHotelKeepsTheInvoice() throws Exception {
        backOfficeWithGehoConfiguration();
        TakeNoteActivity screen = Till.noteOf(12.5f);
        SelectHotelBookingDialog search = openBookingSearch(screen);

        // Picks the booking by tapping its client's name, then confirms the choice.
        Till.tap(search.getView(), "Martin Paul");
        search.getView().findViewById(R.id.positive).performClick();
        // Runs the pending main-thread work so that the confirmation dialog gets built.
        Till.idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation shows the room and the client separated by a slash.
        assertTrue(Till.texts(confirm).contains("101 / Martin Paul"));
        confirm.findViewById(R.id.positive).performClick();
        // The transfer is sent in the background, and the screen finishes once the note is
        // settled.
        Till.waitFor(() -> !transfers().isEmpty() && screen.isFinishing());

        List<String> received = transfers();
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).contains("<RoomNo>101</RoomNo>"));
        // FactKey carries the booking's id 5012, and the amount is the note's 12.5.
        assertTrue(received.get(0), received.get(0).contains("<FactKey>5012</FactKey>"));
        assertTrue(received.get(0), received.get(0).contains("<TotalAmountIT>12.5</TotalAmountIT>"));
        assertTrue(screen.isFinishing());
        NoteTicket ticket = app.getDatabase().noteHelper.get(screen.getTicket().getIdTicket());
        assertTrue("closed (or already sent to the back office)", ticket.getLevel() >= NoteTicket.CLOSED);
        assertEquals(1, ticket.getPayments().size());
        Movement transfer = ticket.getPayments().get(0);
        // The whole amount is paid as one payment by the PMS transfer means.
        assertEquals(MovementConstant.PMS_TRANSFER, transfer.getPaymentMean().getId());
        assertEquals(12.5f, transfer.getSum(), 0.001f);
    }

    @Test
    public void aTransferTheHotelRefusesShowsAnErrorAndKeepsTheScreenOpen() throws Exception {
        // No back office here; the booking is set on the ticket directly, so no search dialog
        // opens.
        TakeNoteActivity screen = Till.noteOf(12.5f);
        // a stay the hotel no longer knows (another FactKey for the room)
        screen.getTicket().setPmsBooking(new PmsBooking(0, 3, "GEHO", "Martin Paul", "Stay", "Half board", "101", 0f, "0", "9999", true));

        Till.tap(screen.getWindow().getDecorView(), screen.getString(R.string.payment_transfer_pms));
        // In the dialog opened by the hotel button, this picks the transfer option, and the next
        // line confirms it.
        Till.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), screen.getString(R.string.transfer_note_to_pms));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.waitFor(() -> Till.texts(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.error_retry)));

        assertTrue(Till.texts(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.error_retry)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the screen stays open after the refusal", screen.isFinishing());
        // The hotel kept no transfer for the refused stay.
        assertTrue(transfers().isEmpty());
    }

    /** A room charge sent again after the hotel could not be reached settles the note by a single transfer. */
    @Test
    public void aTransferRetriedOnceTheHotelAnswersKeepsOneTransferPayment() throws Exception {
        TakeNoteActivity screen = Till.noteOf(12.5f);
        screen.getTicket().setPmsBooking(new PmsBooking(0, 3, "GEHO", "Martin Paul", "Stay", "Half board", "101", 0f, "0", "5012", true));
        LocalPreferenceManager settings = LocalPreferenceManager.getInstance(app);
        // A free port that nothing listens on, so the first attempt cannot reach the hotel.
        settings.putString(LocalPreferenceConstant.PREFERENCE_GEHO_PORT, String.valueOf(Till.freePort()));
        // Drives the transfer without the screen's booking search, and the association callback is
        // left empty.
        PmsConfigurationManager transfer = new PmsConfigurationManager(screen, screen.getTicket()) {
            @Override
            public void onPmsCustomerAssociated() {
            }
        };

        transfer.transferNotetoPms();
        Till.waitFor(() -> Till.texts(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.error_retry)));
        assertTrue("the hotel was not reached", Till.texts(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.error_retry)));
        settings.putString(LocalPreferenceConstant.PREFERENCE_GEHO_PORT, String.valueOf(hotel.getPort()));
        // The same manager sends again once the port points back at the hotel.
        transfer.transferNotetoPms();
        Till.waitFor(screen::isFinishing);

        assertEquals(1, transfers().size());
        // the note kept with the booking, as it is closed
        NoteTicket note = app.getDatabase().sharedNoteHelper.get(screen.getTicket().getIdNote());
        // One payment of 12.5 means the failed attempt added no second transfer payment.
        assertEquals(1, note.getPayments().size());
        assertEquals(12.5f, note.getPayments().getTotal(), 0.001f);
    }

    @Test
    public void theEndOfDaySendsTheClosedTicketsToTheHotelAndMarksThemSynced() throws Exception {
        // a ticket closed earlier in the day, not sent to the hotel yet
        TakeNoteActivity screen = Till.noteOf(12.5f);
        NoteTicket note = screen.getTicket();
        // A cash payment for the full amount settles the ticket before it is closed.
        note.getPayments().add(note.getIdentification(), 0, new Movement(1, 1, MovementConstant.getStaticPaymentMean(app, MovementConstant.CASH),
                12.5f, Tools.now(), Tools.today(), "", -99, null));
        note.setLevel(NoteTicket.CLOSED);
        // Inserting the closed ticket queues it for the hotel, as the next line checks.
        long idTicket = app.getDatabase().noteHelper.insert(app, note);
        assertEquals(1, app.getDatabase().gehoInvoicesSyncHelper.getListInvoiceToSync().size());
        // The flag is an array so that the anonymous callback can set it.
        boolean[] synced = {false};

        // Only the sync callback matters here; the other callbacks ignore their results.
        new ControllerGeho(new ControllerGeho.Companion.CallbackRequestGeho() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onGetHotelInvoicesResponse(List<PmsBooking> listHotelInvoices) {
            }

            @Override
            public void onSynchronisedInvoiceToHotel() {
                synced[0] = true;
            }

            @Override
            public void onTransferToHotel() {
            }
        }, app).synchronisedInvoiceToHotel(Tools.today());
        // synchronisedInvoiceToHotel works in the background, hence the wait for its callback.
        Till.waitFor(() -> synced[0]);

        assertTrue(synced[0]);
        // A ticket that has been synced leaves the queue.
        assertTrue(app.getDatabase().gehoInvoicesSyncHelper.getListInvoiceToSync().isEmpty());
        List<String> received = hotel.getReceived();
        // Exactly one restaurant invoice reached the hotel, and it carries the ticket's amount.
        assertEquals(1, received.size());
        assertTrue(received.get(0), received.get(0).startsWith("<RestaurantInvoice"));
        assertTrue(received.get(0), received.get(0).contains("<TotalAmountIT>12.5</TotalAmountIT>"));
        assertTrue(idTicket > 0);
    }
}
