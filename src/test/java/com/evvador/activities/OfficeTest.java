/*
 * Drives the till's back-office screens under Robolectric against the back office provided by
 * BackOfficeTill, whose store the tests seed and read. The screens covered are web orders and
 * their levels, bookings, the ticket history with reversal and payment edits, statistics over a
 * date range, stock inputs and the stock state, card receipts, and the trace log upload. Each test
 * opens an activity with Till.open, acts on its views or dialogs, and waits with Till.waitFor for
 * the work to land. It then asserts on the screen, the local database or the back office's store.
 * Every access to that store here is made inside a block synchronized on the store object.
 */
package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.slider.RangeSlider;

import com.evvador.R;
import com.evvador.adapter.ListOrderRecyclerAdapter;
import com.evvador.asynctask.CopyDatabaseTask;
import com.evvador.datas.GetTicketsFilter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.OrderRequestFilter;
import com.evvador.datas.OrderDetail;
import com.evvador.datas.Service;
import com.evvador.datas.payment.CBReceipt;
import com.evvador.datas.payment.Movement;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.database.StockModelHelper;
import com.evvador.http.MyHttpConnection;
import com.evvador.http._OrderSync;
import com.evvador.http._TicketSync;
import com.evvador.manager.ServiceManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.testing.BackOfficeTill;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.evvador.utility.StockUtility;
import com.velrelin.CreditCardPaymentManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import backoffice.Json;

/**
 * The back-office screens on a till synchronized with the back-office stand-in: web
 * orders, bookings, the ticket history and its reversal, the statistics, a stock input and the
 * card receipts. What the stand-in lacks (an order, other tills' tickets) the test puts in its
 * store in the form the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class OfficeTest extends BackOfficeTill {

    @Before
    public void openTheService() {
        // Before each test, operator 1 from the local log table becomes the logged operator.
        app.getUserLogManager().setLoggedOperator(app, app.getDatabase().logHelper.get(1));
        // A service dated today is inserted; closedTicketOfAnEspresso later takes ServiceManager's
        // current service and uses its date for the cash movement.
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
    }

    @Test
    public void aWebOrderIsListedMovedToTheNextLevelAndCashed() throws Exception {
        // The order is seeded at level 2 with one espresso line of 1.5. The id the store assigns
        // is read from the returned row so later checks can look the order up.
        long idOrder = ((Number) store("orders", "{id_sale_method: 1, id_order_level: 2, reference: 'W42', id_point_of_sale: 1,"
                + " date_execution: '" + Tools.today() + "', hour_execution: '12:00:00', total: '1.5', payments: [],"
                + " details: [{id_product: 1, name: 'Espresso', price: 1.5, id_tax_grouping: 1, quantity: 1}]}").get("id")).longValue();
        // ORDER_GESTION is put in the account's options before the sync runs and before the screen
        // opens.
        withOption("ORDER_GESTION");
        // The sync must return true; the assertion message names the order levels that the level
        // dialog later lists.
        assertTrue("the order levels", _OrderSync.execute(app));
        OrdersActivity orders = Till.open(OrdersActivity.class, new Intent(app, OrdersActivity.class));
        RecyclerView list = orders.findViewById(R.id.ordersRecyclerView);
        // a single order found opens selected
        Till.waitFor(() -> orders.findViewById(R.id.action_flag) != null);
        // With exactly one order found, the screen selects it and shows its reference, prefixed by
        // '#', as the toolbar subtitle.
        assertEquals("#W42", String.valueOf(orders.getSupportActionBar().getSubtitle()));

        // the level: "In preparation" to "Ready"
        orders.findViewById(R.id.action_flag).performClick();
        Till.idle();
        // Tapping 'Ready' in the level dialog and confirming moves the back office's order from
        // level 2 to level 3.
        Till.tap(dialog().getWindow().getDecorView(), "Ready");
        dialog().findViewById(R.id.positive).performClick();
        Till.waitFor(() -> level("orders", idOrder, "id_order_level") == 3);
        assertEquals(3, level("orders", idOrder, "id_order_level"));
        // Only once the row shows the new level does the test look for the cash action of the
        // selected order.
        Till.waitFor(() -> Till.shows(list, "Ready") && orders.findViewById(R.id.action_cash) != null);

        // cashed: the order's note paid in cash on the payment screen
        orders.findViewById(R.id.action_cash).performClick();
        Till.idle();
        dialog().findViewById(R.id.positive).performClick();
        Till.idle();
        MovementActivity payment = Till.next(MovementActivity.class);
        // payCash pays the remainder in cash and waits for the payment screen to finish, which
        // closes the order's note into a ticket.
        payCash(payment);

        // One closed ticket is expected, linked to the order by orderId and totalling the
        // espresso's 1.5.
        Till.waitFor(() -> closedTickets().size() == 1);
        List<NoteTicket> tickets = closedTickets();
        assertEquals(1, tickets.size());
        assertEquals(idOrder, tickets.get(0).orderId);
        assertEquals(ESPRESSO, tickets.get(0).getTotalTTC(), 0.001f);
        // The ticket that reached the back office carries the order's id under id_order.
        synchronized (backOffice.getStore()) {
            List<Map<String, Object>> sent = backOffice.getStore().all("tickets");
            assertEquals(1, sent.size());
            assertEquals(idOrder, Json.lng(sent.get(0), "id_order", 0));
        }
        // After the cashed ticket arrives, the back office's order is expected at level 1, down
        // from 3.
        assertEquals("the back office closes the cashed order", 1, level("orders", idOrder, "id_order_level"));
    }

    @Test
    public void aBookingIsCreatedForAClientThenPutOnWaiting() throws Exception {
        BookingActivity bookings = Till.open(BookingActivity.class, new Intent(app, BookingActivity.class));
        bookings.findViewById(R.id.addBooking).performClick();
        Till.idle();
        Intent pick = shadowOf(bookings).getNextStartedActivityForResult().intent;
        // Adding a booking first starts a client picker for result. The test answers it directly
        // with request code 9866 and client 1 under the CLIENT extra.
        shadowOf(bookings).receiveResult(pick, 9866, new Intent().putExtra("CLIENT", 1L));
        // The creation dialog is recognized by its 'Table booking' text.
        Till.waitFor(() -> Till.texts(dialog()).contains("Table booking"));
        Dialog create = dialog();
        ((EditText) create.findViewById(R.id.editTextBookingPeople)).setText("4");
        ((EditText) create.findViewById(R.id.editTextBookingComment)).setText("window");
        create.findViewById(R.id.positive).performClick();
        RecyclerView list = bookings.findViewById(R.id.bookingsRecyclerView);
        Till.waitFor(() -> list.getAdapter().getItemCount() == 1);

        Map<String, Object> booking;
        synchronized (backOffice.getStore()) {
            List<Map<String, Object>> stored = backOffice.getStore().all("bookings");
            assertEquals(1, stored.size());
            booking = Json.copyObject(stored.get(0));
        }
        // The stored booking carries client 1, 4 people, the 'window' comment and today's date,
        // all entered through the dialog.
        assertEquals(1, Json.lng(booking, "id_client", 0));
        assertEquals(4, Json.lng(booking, "n_people", 0));
        assertEquals("window", Json.str(booking, "comment"));
        assertEquals(Tools.today(), Json.str(booking, "date_execution"));
        long idBooking = Json.lng(booking, "id", 0);
        // A newly created booking is expected at level 2.
        assertEquals(2, level("bookings", idBooking, "id_booking_level"));

        // its level, from the row's menu
        Till.waitFor(() -> list.getChildCount() == 1);
        // The row's menu offers the booking state entry, and choosing the waiting state moves the
        // booking to level 3.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.booking_item).performClick();
        Till.idle();
        Till.tap(dialog().getWindow().getDecorView(), app.getString(R.string.booking_state));
        Till.tap(dialog().getWindow().getDecorView(), app.getString(R.string.models_booking_waiting));
        dialog().findViewById(R.id.positive).performClick();
        Till.waitFor(() -> level("bookings", idBooking, "id_booking_level") == 3);
        assertEquals(3, level("bookings", idBooking, "id_booking_level"));
    }

    @Test
    public void aBookingMovedFromItsRowShowsItsNewDateAndPeopleAtOnce() throws Exception {
        // Booking B7 is seeded at today 12:00 for 2 people, level 2, and its assigned id is kept
        // for the final check.
        long id = ((Number) store("bookings", "{id_point_of_sale: 1, id_client: 1, id_booking_service: 1, id_booking_level: 2,"
                + " reference: 'B7', date_execution: '" + Tools.today() + "', hour_execution: '12:00:00', n_people: 2}").get("id")).longValue();
        BookingActivity bookings = Till.open(BookingActivity.class, new Intent(app, BookingActivity.class));
        RecyclerView list = bookings.findViewById(R.id.bookingsRecyclerView);
        Till.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).findViewById(R.id.booking_item).performClick();
        Till.idle();
        Till.tap(dialog().getWindow().getDecorView(), app.getString(R.string.edit));
        Dialog edit = dialog();
        ((DatePicker) edit.findViewById(R.id.datePicker)).updateDate(Calendar.getInstance().get(Calendar.YEAR), Calendar.DECEMBER, 19);
        ((TimePicker) edit.findViewById(R.id.timePicker)).setHour(19);
        ((TimePicker) edit.findViewById(R.id.timePicker)).setMinute(45);
        ((EditText) edit.findViewById(R.id.people)).setText("3");
        // The edit sets 19 December of the current year, 19:45 and 3 people.
        edit.findViewById(R.id.positive).performClick();
        // The row must refresh without reopening the screen: the hour column shows '19 DECEMBER'
        // next to 19:45, and the people column shows 3.
        Till.waitFor(() -> Till.shows(list, "19:45"));

        assertTrue(Till.shows(list.getChildAt(0).findViewById(R.id.booking_hour), "19 DECEMBER"));
        assertTrue(Till.shows(list.getChildAt(0).findViewById(R.id.booking_people), "3"));
        // level reads any numeric key of the back office's row, here n_people.
        assertEquals(3, level("bookings", id, "n_people"));
    }

    @Test
    public void aClosedTicketIsFoundInTheHistoryAndReversed() throws Exception {
        // Two espresso tickets are closed and only the second is kept, so the search below must
        // narrow two rows to one.
        closedTicketOfAnEspresso();
        NoteTicket ticket = closedTicketOfAnEspresso();
        HistoryActivity history = Till.open(HistoryActivity.class, new Intent(app, HistoryActivity.class));
        RecyclerView list = history.findViewById(R.id.listViewTickets);
        Till.waitFor(() -> list.getAdapter().getItemCount() == 2);

        Toolbar toolbar = history.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(ticket.getTicketReference(), true);
        Till.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());

        ((Toolbar) find(list.getChildAt(0), Toolbar.class)).getMenu().performIdentifierAction(R.id.menu_list, 0);
        Till.idle();
        Till.tap(dialog().getWindow().getDecorView(), app.getString(R.string.reversal));
        dialog().findViewById(R.id.positive).performClick();
        Till.idle();
        MovementActivity payment = Till.next(MovementActivity.class);
        payCash(payment);

        NoteTicket reversal = null;
        // The reversal is the closed ticket flagged isReverse. It points to the original through
        // getReversalInvoiceId and totals -1.5, the opposite of the original.
        for (NoteTicket t : closedTickets()) {
            if (t.isReverse())
                reversal = t;
        }
        assertNotNull("a reversal ticket", reversal);
        assertEquals(ticket.getIdTicket(), reversal.getReversalInvoiceId());
        assertEquals(-ticket.getTotalTTC(), reversal.getTotalTTC(), 0.001f);
        // Three closed tickets: the two espressos and the reversal.
        assertEquals(3, closedTickets().size());
    }

    @Test
    public void aPaymentEditIsReportedDoneOnlyWhenSaved() throws Exception {
        closedTicketOfAnEspresso();
        HistoryActivity history = Till.open(HistoryActivity.class, new Intent(app, HistoryActivity.class));
        RecyclerView list = history.findViewById(R.id.listViewTickets);
        Till.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        ((Toolbar) find(list.getChildAt(0), Toolbar.class)).getMenu().performIdentifierAction(R.id.menu_list, 0);
        Till.idle();
        Till.tap(dialog().getWindow().getDecorView(), app.getString(R.string.edit));
        // The edit entry starts MovementActivity for result rather than editing in the history
        // screen.
        Intent edit = shadowOf(history).getNextStartedActivityForResult().intent;
        assertEquals(MovementActivity.class.getName(), edit.getComponent().getClassName());

        // Earlier toasts are cleared, so a null latest toast proves the cancelled result shows
        // none.
        ShadowToast.reset();
        shadowOf(history).receiveResult(edit, android.app.Activity.RESULT_CANCELED, null);
        Till.idle();
        assertNull("left without saving", ShadowToast.getTextOfLatestToast());
        // Only RESULT_PAYMENTS_CHANGED, the saved case, shows the operation_success toast.
        shadowOf(history).receiveResult(edit, MovementActivity.RESULT_PAYMENTS_CHANGED, null);
        Till.idle();
        assertEquals(app.getString(R.string.operation_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStatisticsOfARangeSumTheTicketsOfTheTillAndOfThePointOfSale() throws Exception {
        NoteTicket local = closedTicketOfAnEspresso();
        // The local espresso of 1.5 is sent to the back office; the send must report true.
        assertTrue(_TicketSync.send(app, new MyHttpConnection(app), null));
        String yesterday = day(-1);
        // A ticket from device 999 of the same point of sale, dated yesterday for 4.00, falls
        // inside the range chosen below.
        store("tickets", "{x_id_device: 999, x_id_point_of_sale: 1, service_date: '" + yesterday + "', date: '" + yesterday
                + " 12:00:00', total_ttc: '4.00', total_ht: '3.33', id_sale_method: 1, details: [],"
                + " payments: [{id_payment_mean: -10, name: 'Cash', total: '4.00'}]}");
        // A 50.00 ticket ten days back lies outside the range and must not be counted.
        store("tickets", "{x_id_device: 999, x_id_point_of_sale: 1, service_date: '" + day(-10) + "', date: '" + day(-10)
                + " 12:00:00', total_ttc: '50.00', total_ht: '41.67', id_sale_method: 1, details: [],"
                + " payments: [{id_payment_mean: -10, name: 'Cash', total: '50.00'}]}");
        // The statistics' point-of-sale filter is set to 1, the point of sale the seeded tickets
        // carry.
        LocalPreferenceManager.getInstance(app).putInt(LocalPreferenceConstant.STATISTIC_POS_FILTER, 1);

        StatisticActivity statistics = Till.open(StatisticActivity.class, new Intent(app, StatisticActivity.class));
        // the first load, of today, is shown before the range is chosen
        Till.waitFor(() -> ((TextView) statistics.findViewById(R.id.InvoiceNumber)).length() > 0);
        statistics.findViewById(R.id.dateFromFilter).performClick();
        Till.idle();
        Dialog range = dialog();
        // The range runs from yesterday to today. Calendar.add handles a month or year boundary
        // for the 'from' day.
        Calendar from = Calendar.getInstance();
        from.add(Calendar.DAY_OF_MONTH, -1);
        Calendar to = Calendar.getInstance();
        ((DatePicker) range.findViewById(R.id.datePickerFrom)).updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        ((DatePicker) range.findViewById(R.id.datePickerTo)).updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
        range.findViewById(R.id.positive).performClick();

        assertEquals(ESPRESSO, local.getTotalTTC(), 0.001f);
        // The expected total is 1.5 + 4.00 = 5.5, formatted with Tools.roundDecimals for
        // comparison with the screen's text.
        String total = Tools.roundDecimals(app, ESPRESSO + 4f);
        TextView tickets = statistics.findViewById(R.id.InvoiceNumber);
        TextView paid = statistics.findViewById(R.id.PaymentMeanTotal);
        // The wait needs both the count '2 ' and the payment total, since the first load of today
        // alone would read 1 invoice for 1.5.
        Till.waitFor(() -> tickets.getText().toString().startsWith("2 ") && paid.getText().toString().startsWith(total));
        assertEquals("2 " + app.getString(R.string.invoices), tickets.getText().toString());
        assertTrue(((TextView) statistics.findViewById(R.id.InvoiceTotal)).getText().toString().contains(total));
        assertTrue(paid.getText().toString().startsWith(total));
    }

    @Test
    public void aStockInputRaisesTheStockOfTheBackOffice() throws Exception {
        // The STOCK_GESTION option is set before the input screen opens, unlike in
        // aLocalStockInputNeedsAnInventoryFirst.
        withOption("STOCK_GESTION");

        EditStockActivity input = Till.open(EditStockActivity.class,
                new Intent(app, EditStockActivity.class).putExtra("EDIT_MODE", StockUtility.INPUT));
        RecyclerView list = input.findViewById(R.id.stockRecyclerView);
        Till.waitFor(() -> Till.shows(list, "Ham sandwich"));
        // Tapping the row opens the quantity dialog, where 5 is entered for that product.
        Till.tap(list, "Ham sandwich");
        Dialog quantity = dialog();
        ((EditText) quantity.findViewById(R.id.editText1)).setText("5");
        quantity.findViewById(R.id.positive).performClick();
        Till.idle();
        // Validating asks for a confirmation; confirming finishes the screen.
        input.findViewById(R.id.buttonValid).performClick();
        Till.idle();
        dialog().findViewById(R.id.positive).performClick();
        Till.waitFor(input::isFinishing);

        assertTrue(input.isFinishing());
        synchronized (backOffice.getStore()) {
            // The back office's stock rows 1 and 2 are then expected at 25 and 30.
            assertEquals(25, Json.num(backOffice.getStore().get("stocks", 1), "stock", 0), 0.001);
            assertEquals(30, Json.num(backOffice.getStore().get("stocks", 2), "stock", 0), 0.001);
        }
    }

    @Test
    public void theCardReceiptsOfTheDayAreListed() throws Exception {
        // Two successful card receipts are inserted, one at 10:00 today and one at 10:00
        // yesterday; only today's should be listed.
        app.getDatabase().cbReceiptHelper.insert(new CBReceipt(-99L, 12.5f, 0L, "CB-TODAY", "customer", "merchant", "",
                CreditCardPaymentManager.CBReceiptType.PAX_CARD_SUCCESS, Tools.today() + " 10:00:00", 0L), false);
        app.getDatabase().cbReceiptHelper.insert(new CBReceipt(-99L, 7f, 0L, "CB-BEFORE", "customer", "merchant", "",
                CreditCardPaymentManager.CBReceiptType.PAX_CARD_SUCCESS, day(-1) + " 10:00:00", 0L), false);

        HistoricCbReceiptActivity receipts = Till.open(HistoricCbReceiptActivity.class, new Intent(app, HistoricCbReceiptActivity.class));
        RecyclerView list = receipts.findViewById(R.id.list_cb_receipt);
        Till.waitFor(() -> Till.shows(list, "CB-TODAY"));

        assertTrue(Till.shows(list, "CB-TODAY"));
        assertFalse(Till.shows(list, "CB-BEFORE"));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void aCancelledOrderCanNeitherChangeLevelNorBeCashed() throws Exception {
        // The order is seeded at level -1 with no lines, the case this test names cancelled.
        store("orders", "{id_sale_method: 1, id_order_level: -1, reference: 'W43', id_point_of_sale: 1,"
                + " date_execution: '" + Tools.today() + "', hour_execution: '12:00:00', total: '1.5', payments: [], details: []}");
        withOption("ORDER_GESTION");
        _OrderSync.execute(app);
        OrdersActivity orders = Till.open(OrdersActivity.class, new Intent(app, OrdersActivity.class));
        // the single order found opens selected, with the actions it allows
        Till.waitFor(() -> "#W43".equals(String.valueOf(orders.getSupportActionBar().getSubtitle())));

        assertEquals("#W43", String.valueOf(orders.getSupportActionBar().getSubtitle()));
        RecyclerView list = orders.findViewById(R.id.ordersRecyclerView);
        // The order is still selected, yet the toolbar offers neither the level action nor the
        // cash action.
        assertEquals(1, ((ListOrderRecyclerAdapter) list.getAdapter()).getSelectedItemCount());
        assertNull(orders.findViewById(R.id.action_flag));
        assertNull(orders.findViewById(R.id.action_cash));
    }

    /**
     * The order filter's hours reach the screen's filter only once validated; the end of the slider
     * is the day's last minute; a filter created from the dialog is saved with what is ticked now.
     */
    @Test
    public void theOrderFilterTakesWhatIsChosenOnlyWhenValidatedOrSaved() throws Exception {
        withOption("ORDER_GESTION");
        _OrderSync.execute(app);
        // currentFields is static and read by reflection with a null target. The assertions read
        // the screen's filter through this reference.
        java.lang.reflect.Field field = OrdersActivity.class.getDeclaredField("currentFields");
        field.setAccessible(true);
        OrderRequestFilter fields = (OrderRequestFilter) field.get(null);
        OrdersActivity orders = Till.open(OrdersActivity.class, new Intent(app, OrdersActivity.class));
        try {
            // 480 and 1440 minutes are 8 × 60 and 24 × 60. Closing with the negative button leaves
            // the from hour at the empty string.
            View dialog = orderFilter(orders, 480f, 1440f);
            dialog.findViewById(R.id.negative).performClick();
            Till.idle();
            assertEquals("a cancelled filter changes nothing", "", fields.getFromHour());

            // Once validated, 480 becomes '08:00' and 1440, the slider's end, becomes '23:59'.
            orderFilter(orders, 480f, 1440f).findViewById(R.id.positive).performClick();
            Till.idle();
            assertEquals("08:00", fields.getFromHour());
            assertEquals("23:59", fields.getToHour());

            // A third opening ticks the first sale method row and saves through the neutral
            // button, which asks for a name in a further dialog.
            dialog = orderFilter(orders, 480f, 1440f);
            ((RecyclerView) dialog.findViewById(R.id.listViewSaleMethods)).getChildAt(0).performClick();
            dialog.findViewById(R.id.neutral).performClick();
            Till.idle();
            ((EditText) dialog().findViewById(R.id.editText1)).setText("Take away");
            dialog().findViewById(R.id.positive).performClick();
            // The test waits until custom_filters holds a row before reading it.
            Till.waitFor(() -> {
                synchronized (backOffice.getStore()) {
                    return !backOffice.getStore().all("custom_filters").isEmpty();
                }
            });
            synchronized (backOffice.getStore()) {
                // The saved filter's json holds the ticked sale method ids under ids_sale_method
                // as the string '2'.
                assertEquals("2", ((Map<?, ?>) backOffice.getStore().all("custom_filters").get(0).get("json")).get("ids_sale_method"));
            }
        } finally {
            // The filter fields and CURRENT_FILTER are static and outlive the activity. They are
            // reset even when an assertion fails, so later tests start with the view-all filter
            // and no hours or sale methods.
            fields.setFromHour("");
            fields.setToHour("");
            fields.setSaleMethods(new java.util.ArrayList<>());
            OrdersActivity.CURRENT_FILTER = R.id.orders_filter_view_all;
        }
    }

    /** Opens the screen's order filter and drags its hours to from and to (minutes of the day). */
    private static View orderFilter(OrdersActivity orders, float from, float to) throws Exception {
        ((com.google.android.material.button.MaterialButtonToggleGroup) orders.findViewById(R.id.toggleCustomFiltersButton)).check(R.id.orders_filter_view_all);
        ((com.google.android.material.button.MaterialButtonToggleGroup) orders.findViewById(R.id.toggleCustomFiltersButton)).check(R.id.orders_filter_more);
        // The toggle is set to view_all before more, so more is a fresh check on each call. Idling
        // lets the FilterOrderDialog fragment show before it is looked up by tag.
        Till.idle();
        View view = orders.getSupportFragmentManager().findFragmentByTag("FilterOrderDialog").requireView();
        RangeSlider slider = view.findViewById(R.id.continuousRangeSlider);
        slider.setValues(from, to);
        // setValues moves the thumbs without a touch. The helper reads the private touchListeners
        // list from the slider's superclass and calls onStopTrackingTouch on each, as the end of a
        // drag would.
        java.lang.reflect.Field listeners = slider.getClass().getSuperclass().getDeclaredField("touchListeners");
        listeners.setAccessible(true);
        for (Object listener : (List<?>) listeners.get(slider))
            ((RangeSlider.OnSliderTouchListener) listener).onStopTrackingTouch(slider);
        return view;
    }

    @Test
    public void aBookingForNoOneIsRefused() throws Exception {
        BookingActivity bookings = Till.open(BookingActivity.class, new Intent(app, BookingActivity.class));
        bookings.findViewById(R.id.addBooking).performClick();
        Till.idle();
        shadowOf(bookings).receiveResult(shadowOf(bookings).getNextStartedActivityForResult().intent, 9866, new Intent().putExtra("CLIENT", 1L));
        Till.waitFor(() -> Till.texts(dialog()).contains("Table booking"));
        Dialog create = dialog();
        EditText people = create.findViewById(R.id.editTextBookingPeople);
        people.setText("0");

        // With 0 people, validating must be refused.
        create.findViewById(R.id.positive).performClick();
        Till.idle();

        // The dialog stays open with error_entry on the people field, and the back office holds no
        // booking.
        assertTrue(create.isShowing());
        assertEquals(app.getString(R.string.error_entry), String.valueOf(people.getError()));
        synchronized (backOffice.getStore()) {
            assertTrue(backOffice.getStore().all("bookings").isEmpty());
        }
    }

    @Test
    public void aScannedProductShowsItsOwnStockOnly() throws Exception {
        // A current stock model 1 is written straight into the local tables, with products 1 and 5
        // each at quantity and stock 20, so both rows appear in the state table.
        app.getDatabase().myDataBase.execSQL("INSERT INTO " + StockModelHelper.TABLE + " (_id, DATE, CURRENT) VALUES (1, ?, 1)", new Object[]{Tools.now()});
        for (long product : new long[]{1, 5})
            app.getDatabase().myDataBase.execSQL("INSERT INTO " + StockModelHelper.TABLE_PRODUCTS + " (ID_MODEL, ID_PRODUCT, QUANTITY, STOCK) VALUES (1, ?, 20, 20)", new Object[]{product});
        StateStockActivity state = Till.open(StateStockActivity.class, new Intent(app, StateStockActivity.class));
        View table = state.findViewById(R.id.data_table);
        Till.waitFor(() -> Till.shows(table, "Espresso") && Till.shows(table, "Sparkling water 50cl"));

        // _handleBarCode is called directly as a scan would call it. The table is then expected to
        // keep Sparkling water 50cl and drop Espresso.
        state._handleBarCode("3274080005003");
        Till.waitFor(() -> !Till.shows(table, "Espresso"));
        assertFalse(Till.shows(table, "Espresso"));
        assertTrue(Till.shows(table, "Sparkling water 50cl"));
    }

    @Test
    public void aLocalStockInputNeedsAnInventoryFirst() throws Exception {
        // No option is added and no stock model is inserted here. The input screen shows
        // office_stock_no_inventory and finishes once that dialog is confirmed.
        EditStockActivity input = Till.open(EditStockActivity.class,
                new Intent(app, EditStockActivity.class).putExtra("EDIT_MODE", StockUtility.INPUT));
        Till.idle();

        assertTrue(Till.texts(dialog()).contains(app.getString(R.string.office_stock_no_inventory)));
        dialog().findViewById(R.id.positive).performClick();
        Till.idle();
        assertTrue(input.isFinishing());
    }

    @Test
    public void theTraceLogExportReachesTheBackOfficeAndItsCopyIsSentAgainFromTheFilesScreen() throws Exception {
        TracingActivity tracing = Till.open(TracingActivity.class, new Intent(app, TracingActivity.class));
        // menu_export uploads the trace database under the name MY_DATABASE. Its size must equal
        // the length of the file at getDatabasePath.
        shadowOf(tracing).clickMenuItem(R.id.menu_export);
        Till.waitFor(() -> uploaded("MY_DATABASE") != null);
        assertEquals(new File(app.getTracing().getDatabasePath()).length(), Json.lng(uploaded("MY_DATABASE"), "size", 0));

        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        // The home menu's files entry opens FilesManagerActivity, whose folder list must show the
        // DB_COPY_TRACING copy.
        shadowOf(home).clickMenuItem(R.id.menu_files);
        FilesManagerActivity files = Till.next(FilesManagerActivity.class);
        Till.waitFor(() -> Till.shows(files.findViewById(R.id.list_folder), CopyDatabaseTask.DB_COPY_TRACING));
        Till.tap(files.findViewById(R.id.list_folder), CopyDatabaseTask.DB_COPY_TRACING);
        // The synchronize entry uploads that copy, and its size is compared with the file of that
        // name in getExternalFilesDir(null).
        Till.tap(dialog().getWindow().getDecorView(), app.getString(R.string.synchronize));
        Till.waitFor(() -> uploaded(CopyDatabaseTask.DB_COPY_TRACING) != null);
        assertEquals(new File(files.getExternalFilesDir(null), CopyDatabaseTask.DB_COPY_TRACING).length(),
                Json.lng(uploaded(CopyDatabaseTask.DB_COPY_TRACING), "size", 0));
    }

    // ------------------------------------------------------------------ helpers

    /** The file the stand-in keeps under that name, or null. */
    private Map<String, Object> uploaded(String name) {
        synchronized (backOffice.getStore()) {
            // Returns the first entry of the files table whose name matches, so a later upload
            // under the same name is not reached.
            return backOffice.getStore().all("files").stream().filter(f -> name.equals(f.get("name"))).findFirst().orElse(null);
        }
    }

    /** A row put in the stand-in's store, as the app reads it. */
    private Map<String, Object> store(String table, String json) throws Exception {
        synchronized (backOffice.getStore()) {
            // org.json accepts the relaxed literal with single quotes and unquoted keys, and
            // toString rewrites it as strict JSON for Json.parseObject. The inserted row is
            // returned so callers can read its assigned id.
            return backOffice.getStore().insert(table, Json.parseObject(new JSONObject(json).toString()));
        }
    }

    /** The subscription with this option, stored as the sign-in stores the account. */
    private void withOption(String option) throws Exception {
        // The account is reread as JSON, its object.options replaced by a one-element array, and
        // stored again. Each call therefore leaves only the given option.
        JSONObject account = new JSONObject(app.getDatabase().accountHelper.getGson().toString());
        account.getJSONObject("object").put("options", new JSONArray().put(option));
        app.getDatabase().accountHelper.insert(account);
    }

    private long level(String table, long id, String key) {
        synchronized (backOffice.getStore()) {
            // Reads a long from the back office's row for that table and id, falling back to 0
            // when the key is absent; used for levels and for n_people.
            return Json.lng(backOffice.getStore().get(table, id), key, 0);
        }
    }

    private static String day(int offset) {
        // day(-1) is yesterday and day(-10) ten days back, formatted with Tools.DATE_PATTERN as
        // the seeded rows and receipts expect.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return Tools.millisToString(calendar.getTimeInMillis(), Tools.DATE_PATTERN);
    }

    private List<NoteTicket> closedTickets() {
        // Reads tickets from the local database through noteHelper, not from the back office's
        // store.
        return app.getDatabase().noteHelper.getAll(new GetTicketsFilter(null, null, 0, null, 0, true, 0, 0, 0, null, null, 0));
    }

    /** The price of the stand-in's espresso (seed.json). */
    private static final float ESPRESSO = 1.5f;

    /** An espresso paid in cash and closed into a ticket, as the payment screen closes it. */
    private NoteTicket closedTicketOfAnEspresso() {
        // Uses the service opened by openTheService; its date becomes the movement's service date.
        Service service = ServiceManager.getInstance().getCurrent();
        NoteTicket note = NoteTicket.newInstance(app, service, app.getDatabase().saleMethodHelper.get(1), false);
        note.addDetail(new OrderDetail(app.getDatabase().productHelper.getOrderable(1, 1), 1));
        // The shared note is stored first and the returned id is set on the note. Only then is the
        // 1.5 cash movement added under the note's identification.
        note.setIdNote(app.getDatabase().sharedNoteHelper.insert(app, note));
        note.getPayments().add(note.getIdentification(), 0, new Movement(1, 1, MovementConstant.getStaticPaymentMean(app, MovementConstant.CASH),
                ESPRESSO, Tools.now(), service.getDate(), "", 1, null));
        // Once closed, the note is written to the shared notes again, inserted as a ticket, and
        // read back by the new ticket id.
        note.setLevel(NoteTicket.CLOSED);
        app.getDatabase().sharedNoteHelper.insert(app, note);
        return app.getDatabase().noteHelper.get(app.getDatabase().noteHelper.insert(app, note));
    }

    /** The dialog shown last that is still up, progress dialogs aside. */
    private static Dialog dialog() {
        // Walks the shown dialogs from the most recent back, skipping hidden ones and
        // ProgressDialog. It returns null when none remain, so callers chaining findViewById need
        // a dialog up.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof com.evvador.dialogs.ProgressDialog))
                return shown.get(i);
        }
        return null;
    }

    /** The first view of that type under this one. */
    private static View find(View view, Class<?> type) {
        // Searches depth-first: the view itself is checked before its children, and the first
        // match in child order wins.
        if (type.isInstance(view))
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Pays what is left in cash on the payment screen and validates it. */
    private static void payCash(MovementActivity payment) throws Exception {
        // Waits until the cash payment mean is shown, taps it, and confirms its dialog before
        // validating. It then waits for the payment screen to finish and asserts that it did.
        Till.waitFor(() -> Till.shows(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash)));
        Till.tap(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash));
        dialog().findViewById(R.id.positive).performClick();
        Till.idle();
        payment.findViewById(R.id.buttonValid).performClick();
        Till.waitFor(payment::isFinishing);
        assertTrue("paid", payment.isFinishing());
    }
}
