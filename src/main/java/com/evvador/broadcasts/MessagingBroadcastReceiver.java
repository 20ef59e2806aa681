/*
 * Shows in-app notices on the host activity for push events that arrive as broadcasts. onReceive
 * reads the integer "id_event" extra and sends it to one handler per event type: orders, bookings,
 * helpdesk follow-ups and Sunday payments. Each handler quits early when its id extra is missing
 * or not positive. It then picks Snackbar text, duration and action by testing whether the host
 * activity can be cast to HomeActivity, OrdersActivity or BookingHandlerInterface. For orders, a
 * preference can also start a background fetch that prints the order.
 */
package com.evvador.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.evvador.R;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.OrdersActivity;
import com.evvador.asynctask.GetOrderTask;
import com.evvador.datas.Order;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.OverViewOrderDialog;
import com.evvador.dialogs.helpdesk.OverViewHelpdeskDialog;
import com.evvador.interfaces.BookingHandlerInterface;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.snackbar.Snackbar;
import com.valrerel.SundayManager;

import org.json.JSONException;

public class MessagingBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Host activity held for the receiver's lifetime; it supplies the content view for Snackbars,
     * the fragment manager for dialogs, and the object tested by each cast.
     */
    private final AppCompatActivity that;
    protected static String TAG = "MessagingBroadcastReceiver";
    public MessagingBroadcastReceiver(AppCompatActivity that) {
        this.that=that;
    }

    /**
     * Runs for event code 1. The "cancellation" flag only switches the Snackbar text; the rest of
     * the flow is the same for new and cancelled orders.
     */
    private void onReceiveNewOrder(Intent intent) {
        // getExtras() can return null; the resulting NullPointerException is caught by the try in
        // onReceive, so the event is dropped.
        boolean cancellation = intent.getExtras().getBoolean("cancellation");
        final long idOrder = intent.getExtras().getLong("id_order");
        // Starts true and is cleared only when the OrdersActivity cast below fails.
        boolean isOrderActivity = true;
        // Bundle.getLong returns 0 for an absent key, so a missing id also ends handling here.
        if (idOrder <= 0)
            return;
        Debug.d(TAG, "id_order = " + idOrder);
        // Only a HomeActivity host has its order counter refreshed; any other host throws
        // ClassCastException, which is logged and ignored.
        try {
            ((HomeActivity) that).updateOrdersNumber();
        } catch (ClassCastException e) {
            Debug.d(TAG, "ClassCastException HomeActivity");
        }
        // The cast fails when the host activity is not an OrdersActivity
        try {
            ((OrdersActivity) that).getApplicationContext();
        } catch (ClassCastException e) {
            Debug.d(TAG, "ClassCastException isOrderActivity");
            isOrderActivity = false;
        }
        try {
            // Inside OrdersActivity the notice stays until acted on (LENGTH_INDEFINITE); elsewhere
            // it lasts 4000 ms. For example, a cancellation shown in HomeActivity uses cancel_1
            // and disappears after 4 seconds.
            final Snackbar snackbar = Snackbar.make(that.getWindow().getDecorView().findViewById(android.R.id.content), cancellation ? R.string.cancel_1 : R.string.new_order, isOrderActivity ? Snackbar.LENGTH_INDEFINITE : 4000);
            // On click the handler tries OrdersActivity.onRefresh first. When the cast fails, it
            // opens OverViewOrderDialog for the id read again from the intent, so the label
            // (refresh or open) matches the branch that runs.
            snackbar.setAction(isOrderActivity ? R.string.refresh : R.string.open, view -> {
                Debug.d(TAG, "onClick is called");
                snackbar.dismiss();
                try {
                    ((OrdersActivity) that).onRefresh();
                } catch (ClassCastException e) {
                    final OverViewOrderDialog overViewOrderDialog = OverViewOrderDialog.newInstance(that, intent.getExtras().getLong("id_order"));
                    overViewOrderDialog.show(that.getSupportFragmentManager(), "OverViewOrderDialog");
                }
            });
            snackbar.show();
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        // Stays 0 when the preference is absent, "0" or not a number, for example "abc" throwing
        // NumberFormatException; any of these turns off automatic printing.
        int printAutoOrders = 0;
        try {
            printAutoOrders = Integer.parseInt(LocalPreferenceManager.getInstance(that.getApplicationContext()).getString(LocalPreferenceConstant.PREFERENCE_PRINT_ORDERS_AUTOMATIC, "0"));
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        if (printAutoOrders > 0) {
            // The task loads the order by id with the application context; onPostRequest receives
            // the loaded Order.
            GetOrderTask getOrderTask = new GetOrderTask(that.getApplicationContext(), intent.getExtras().getLong("id_order")) {
                @Override
                public void onPostRequest(final Order order) {
                    // Printing goes ahead only when Tools.checkAutomaticOrderDate returns true for
                    // this order.
                    if (Tools.checkAutomaticOrderDate(that, order)) {
                        // Defaults to 0, so an unreadable print-type preference prints only the
                        // order ticket.
                        int printType = 0;
                        try {
                            printType = Integer.parseInt(LocalPreferenceManager.getInstance(that.getApplicationContext()).getString(LocalPreferenceConstant.PREFERENCE_PRINT_ORDERS_TYPE, "0"));
                        } catch (Exception e) {
                            Debug.e("GetOrderTask", "Exception " + e.getMessage());
                        }
                        try {
                            // Type 0 calls order, type 1 calls orderPrepare, and any other value,
                            // such as 2, calls both. Each call gets its own Order built from
                            // order.toString(), whose constructor can throw the JSONException
                            // caught below.
                            if (printType == 0)
                                MyApplication.getInstance().getPrintService().order(new Order(order.toString()));
                            else if (printType == 1) {
                                MyApplication.getInstance().getPrintService().orderPrepare(new Order(order.toString()));
                            }
                            else {
                                MyApplication.getInstance().getPrintService().order(new Order(order.toString()));
                                MyApplication.getInstance().getPrintService().orderPrepare(new Order(order.toString()));
                            }
                        } catch (JSONException e) {
                            Debug.e("GetOrderTask", "JSONException " + e.getMessage());
                        } catch (Exception e) {
                            Debug.e("GetOrderTask", "Exception " + e.getMessage());
                        }
                    }
                }
            };
            // Starts the fetch asynchronously; the Snackbar above is already shown and does not
            // wait for it.
            getOrderTask.execute();
        }
    }

    /**
     * Runs for event code 4 and follows the order pattern: update the HomeActivity counter, then
     * show a Snackbar whose form depends on whether the host handles bookings.
     */
    private void onReceiveNewBooking(Intent intent) {
        long idBooking = intent.getExtras().getLong("id_booking");
        boolean isBookingHandlerInterface = true;
        if (idBooking <= 0)
            return;
        Debug.d(TAG, "id_booking = " + idBooking);
        try {
            ((HomeActivity) that).updateBookingsNumber();
        } catch (ClassCastException e) {
            Debug.d(TAG, "ClassCastException HomeActivity");
        }
        // The cast fails when the host activity does not handle bookings
        try {
            ((BookingHandlerInterface) that).toString();
        } catch (ClassCastException e) {
            isBookingHandlerInterface = false;
            Debug.d(TAG, "ClassCastException isBookingActivity");
        }
        try {
            // Booking-handling hosts keep the notice until acted on; other hosts show it for 4000
            // ms with no action.
            final Snackbar snackbar = Snackbar.make(that.getWindow().getDecorView().findViewById(android.R.id.content), R.string.new_booking, isBookingHandlerInterface ? Snackbar.LENGTH_INDEFINITE : 4000);
            // Only a BookingHandlerInterface host gets a refresh action, because the click needs
            // to call its onNewNotification.
            if (isBookingHandlerInterface) {
                snackbar.setAction(R.string.refresh, view -> {
                        Debug.e(TAG, "onClick is called");
                        snackbar.dismiss();
                        try {
                            ((BookingHandlerInterface) that).onNewNotification();
                        } catch (ClassCastException e) {
                            Debug.e(TAG, "ClassCastException " + e.getMessage());
                        }
                });
            }
            snackbar.show();
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Handles both event codes 5 and 6 the same way, with an 8000 ms notice whose open action
     * builds OverViewHelpdeskDialog for this helpdesk id.
     */
    private void onReceiveNewHelpdesk(Intent intent) {
        long idHelpdesk = intent.getExtras().getLong("id_helpdesk");
        if (idHelpdesk <= 0)
            return;
        Debug.d(TAG, "id_helpdesk = " + idHelpdesk);
        try {
            final Snackbar snackbar = Snackbar.make(that.getWindow().getDecorView().findViewById(android.R.id.content), R.string.support_followup, 8000);
            snackbar.setAction(R.string.open, view -> {
                    Debug.e(TAG, "onClick is called");
                    snackbar.dismiss();
                    new OverViewHelpdeskDialog(that, idHelpdesk);
            });
            snackbar.show();
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Runs for event code 10 and shows nothing itself. It acts only when the merchant account has
     * the shared note option.
     */
    private void onReceiveNewSundayPayment(Intent intent) {
        long idWaitingNote = intent.getExtras().getLong("id_waiting_note");
        if (idWaitingNote <= 0)
            return;
        Debug.d(TAG, "id_waiting_note = " + idWaitingNote);
        if(MerchantAccount.Companion.getInstance().hasSharedNoteOption()) {
            // The empty lambda is the completion callback, so nothing runs here after
            // SundayManager finishes.
            new SundayManager(that).handleSundayPayments(idWaitingNote, () -> {});
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Read with getInt (0 when absent) and widened to long. Codes other than 1, 4, 5, 6
            // and 10, including 0, match no branch and are ignored.
            final long codeEvent = intent.getExtras().getInt("id_event");
            Debug.d(TAG, "onReceive() is called");
            if (codeEvent == 1) {
                onReceiveNewOrder(intent);
            }
            else if (codeEvent == 4) {
                onReceiveNewBooking(intent);
            }
            else if (codeEvent == 6) {
                onReceiveNewHelpdesk(intent);
            }
            else if (codeEvent == 5) {
                onReceiveNewHelpdesk(intent);
            }
            else if (codeEvent == 10) {
                onReceiveNewSundayPayment(intent);
            }
        } catch (Exception e) {
            // Catches anything the handlers let escape, such as null extras, so onReceive never
            // throws back to the broadcast system.
            Debug.e(TAG, "Exception = " + e.getMessage());
        }
    }
}
