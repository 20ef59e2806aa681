/*
 * Receives Firebase Cloud Messaging pushes and turns each recognised event into a system
 * notification, an in-process LocalBroadcast with action INTENT, or both. onMessageReceived first
 * routes by the sender string (new_order_, new_booking_) and otherwise by the id_event number in
 * the data payload. Each handler re-parses the payload into a Gson JsonObject, requires its own id
 * key, and copies that id plus id_event into the broadcast. Orders and bookings also post a
 * notification through one shared channel and one shared notify id, which cancelOrderNotification
 * removes. Help-desk and Sunday-payment events only broadcast.
 */
package com.evvador.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvador.R;
import com.evvador.activities.BookingActivity;
import com.evvador.activities.OrdersActivity;
import com.evvador.utility.Debug;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class MyFirebaseService extends FirebaseMessagingService {
    public static final String TAG = "MyFirebaseService";


    /**
     * Values of the id_event payload field that onMessageReceived recognises; any other number
     * reaches no handler and the message is ignored after logging.
     */
    public static final int EVENT_NEW_ORDER = 1;
    public static final int EVENT_NEW_BOOKING = 4;
    public static final int EVENT_HELPDESK_SOLUTION = 5;
    public static final int EVENT_HELPDESK_FOLLOWUP = 6;
    public static final int EVENT_SUNDAY_PAYMENT = 10;

    /**
     * Action of every local broadcast sent here and also the notification channel id used by both
     * display methods. Receivers filter on this one action and tell events apart by the id_event
     * extra and by which id extra is present.
     */
    public static final String INTENT = "New_Order_Intent";

    /**
     * Request codes 4 and 5 keep the booking and order PendingIntents separate, so each keeps its
     * own target activity. Both display methods notify under NOTIFICATION_ORDER_ID, so a booking
     * notification replaces a visible order notification and the reverse.
     */
    public static final int NOTIFICATION_BOOKING_ID = 4;
    public static final int NOTIFICATION_ORDER_ID = 5;

    @Override
    public void onNewToken(@NonNull String token) {
        // The refreshed token is only logged; nothing here stores it or sends it anywhere.
        Debug.d(TAG, "Refreshed token: " + token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        String from = remoteMessage.getFrom();

        Debug.d(TAG, "From: " + from);

        try {
            // Routing by sender comes first. For a topic message getFrom returns the topic path,
            // so a topic containing new_order_ or new_booking_ goes straight to its handler
            // whatever id_event says.
            if(remoteMessage.getFrom().contains("new_order_"))
                handleNewOrder(remoteMessage);
            else if(remoteMessage.getFrom().contains("new_booking_"))
                handleNewBooking(remoteMessage);
            else if(remoteMessage.getData().size() > 0) {
                GsonBuilder gsonBuilder = new GsonBuilder();

                // getData() is a Map of strings whose toString gives text like {id_event=1,
                // id_order=42}. Gson's fromJson parses leniently, accepting '=' between name and
                // value and unquoted words, so every value arrives as a string primitive that
                // getAsInt or getAsLong then parses. Example: id_event=4 becomes the string "4",
                // getAsInt returns 4, and the booking handler runs.
                JsonObject jsonObject = gsonBuilder.create().fromJson(remoteMessage.getData().toString(), JsonElement.class).getAsJsonObject();


                // has("id_event") keeps get() below from returning null; the size test repeats the
                // enclosing one.
                if(remoteMessage.getData().size() > 0 && jsonObject.has("id_event")) {
                    int event_num = jsonObject.get("id_event").getAsInt();

                    if (event_num == EVENT_NEW_ORDER) {
                        Debug.d(TAG, "handleNewOrder");

                        handleNewOrder(remoteMessage);
                    } else if (event_num == EVENT_NEW_BOOKING) {
                        Debug.d(TAG, "handleNewBooking");

                        handleNewBooking(remoteMessage);
                    } else if (event_num == EVENT_HELPDESK_SOLUTION) {
                        Debug.d(TAG, "handleNewHelpDesk");

                        // Events 5 and 6 share one handler. The broadcast still carries the
                        // original id_event, so receivers can tell a solution from a follow-up.
                        handleNewHelpDesk(remoteMessage);
                    } else if (event_num == EVENT_HELPDESK_FOLLOWUP) {
                        Debug.d(TAG, "handleNewHelpDesk");

                        handleNewHelpDesk(remoteMessage);
                    } else if (event_num == EVENT_SUNDAY_PAYMENT) {
                        Debug.d(TAG, "handleNewSundayPayment");

                        handleNewSundayPayment(remoteMessage);
                    }
                }
            }
        } catch (NullPointerException e) {
            Debug.e(TAG, "NullPointerException " + e.getMessage());
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
    }
    /**
     * Posts the booking notification, then broadcasts id_booking and id_event. Only id_booking is
     * checked with has(). On the sender path a payload without id_event throws
     * NullPointerException after the notification is already posted, so no broadcast is sent.
     */
    private void handleNewBooking(RemoteMessage message) {
        Debug.d(TAG, "handleNewBooking is called");

        if (message.getData().size() > 0) {
            Debug.d(TAG, "Message data payload: " + message.getData());

            GsonBuilder gsonBuilder = new GsonBuilder();

            JsonObject jsonObject = gsonBuilder.create().fromJson(message.getData().toString(), JsonElement.class).getAsJsonObject();

            if(jsonObject.has("id_booking")) {
                displayBookingNotification();

                Intent myIntent = new Intent(INTENT);
                myIntent.putExtra("id_booking", jsonObject.get("id_booking").getAsLong());
                myIntent.putExtra("id_event", jsonObject.get("id_event").getAsInt());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(myIntent);
            }
        }
    }
    /**
     * Broadcast-only, with no notification. It passes id_waiting_note as a long plus id_event to
     * whatever listens for INTENT.
     */
    private void handleNewSundayPayment(RemoteMessage message) {
        Debug.d(TAG, "handleNewSundayPayment is called");

        if (message.getData().size() > 0) {
            Debug.d(TAG, "Message data payload: " + message.getData());

            GsonBuilder gsonBuilder = new GsonBuilder();

            JsonObject jsonObject = gsonBuilder.create().fromJson(message.getData().toString(), JsonElement.class).getAsJsonObject();

            if(jsonObject.has("id_waiting_note")) {
                Intent myIntent = new Intent(INTENT);
                myIntent.putExtra("id_waiting_note", jsonObject.get("id_waiting_note").getAsLong());
                myIntent.putExtra("id_event", jsonObject.get("id_event").getAsInt());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(myIntent);
            }
        }
    }
    /**
     * Same shape as handleNewSundayPayment but keyed on id_helpdesk; again no notification is
     * posted.
     */
    private void handleNewHelpDesk(RemoteMessage message) {
        Debug.d(TAG, "handleNewHelpDesk is called");

        if (message.getData().size() > 0) {
            Debug.d(TAG, "Message data payload: " + message.getData());

            GsonBuilder gsonBuilder = new GsonBuilder();

            JsonObject jsonObject = gsonBuilder.create().fromJson(message.getData().toString(), JsonElement.class).getAsJsonObject();

            if(jsonObject.has("id_helpdesk")) {
                Intent myIntent = new Intent(INTENT);
                myIntent.putExtra("id_helpdesk", jsonObject.get("id_helpdesk").getAsLong());
                myIntent.putExtra("id_event", jsonObject.get("id_event").getAsInt());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(myIntent);
            }
        }
    }


    private void handleNewOrder(RemoteMessage message) {
        if (message.getData().size() > 0) {
            Debug.d(TAG, "Message data payload: " + message.getData());

            GsonBuilder gsonBuilder = new GsonBuilder();

            JsonObject jsonObject = gsonBuilder.create().fromJson(message.getData().toString(), JsonElement.class).getAsJsonObject();

            if(jsonObject.has("id_order")) {
                // cancellation is true only when the key exists and parses to exactly 1. For
                // example, cancellation=0 or a missing key gives false and the new-order title,
                // while cancellation=1 gives the cancel_1 title. The same boolean goes into the
                // broadcast so listeners need not reparse it.
                boolean cancellation = jsonObject.has("cancellation") && jsonObject.get("cancellation").getAsInt() == 1;

                // The notification is posted before the broadcast is built. If reading id_event
                // below throws, the user still sees the notification but no broadcast goes out.
                displayOrderNotification(cancellation);

                Intent myIntent = new Intent(INTENT);
                myIntent.putExtra("id_event", jsonObject.get("id_event").getAsInt());
                myIntent.putExtra("id_order", jsonObject.get("id_order").getAsLong());
                myIntent.putExtra("cancellation", cancellation);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(myIntent);
            }
        }
    }

    /**
     * On Android 8.0 and later the channel is created before building, because a notification
     * needs an existing channel to appear. Tapping opens BookingActivity with CLEAR_TOP, so an
     * existing instance in the task is brought forward and the activities above it are removed.
     */
    protected void displayBookingNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id is INTENT, shared with displayOrderNotification.
            // createNotificationChannel on an existing id only updates its name and description,
            // so the channel's visible name becomes whichever title was used last.
            NotificationChannel notificationChannel = new NotificationChannel(INTENT, getResources().getString(R.string.new_booking), NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(getResources().getString(R.string.stock_minimum_alert_min_detail));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Intent notificationIntent = new Intent(this, BookingActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is required for PendingIntents when targeting Android 12 and later.
        // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code 4
        // instead of creating a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_BOOKING_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, INTENT);
        builder.setContentTitle(getString(R.string.new_booking));
        builder.setContentText(getString(R.string.stock_minimum_alert_min_detail));

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.mipmap.ic_launcher_new_order);
        // The builder's sound only applies below Android 8.0. From then on the channel's sound is
        // used, and the channel here sets none, so the default stays.
        builder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.new_order));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ORDER_ID, builder.build());
        }
    }

    /**
     * Built the same way as displayBookingNotification. The title, and on 8.0 and later the
     * channel name, switch to cancel_1 when cancellation is true; tapping opens OrdersActivity
     * under request code 5.
     */
    protected void displayOrderNotification(boolean cancellation) {
        String notificationTitle = getResources().getString(R.string.new_order);
        if (cancellation) {
            notificationTitle = getResources().getString(R.string.cancel_1);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(INTENT, notificationTitle, NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription(getResources().getString(R.string.stock_minimum_alert_min_detail));
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        Intent notificationIntent = new Intent(this, OrdersActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ORDER_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, INTENT);
        builder.setContentTitle(notificationTitle);
        builder.setContentText(getString(R.string.stock_minimum_alert_min_detail));

        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setSmallIcon(R.mipmap.ic_launcher_new_order);
        builder.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.new_order));
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ORDER_ID, builder.build());
        }
    }

    /**
     * Static so any activity can clear the notification. It removes whatever is shown under id 5,
     * which includes a booking notification, and any exception is swallowed.
     */
    public static void cancelOrderNotification(Activity context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ORDER_ID);
            }
        } catch (Exception e) { }
    }
}
