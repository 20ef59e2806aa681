/*
 * Runs till screens under Robolectric in a landscape tablet configuration, with the app and the
 * back office inherited from BackOfficeTill; the tests edit the back office's store directly while
 * holding its lock. Each test drives one input path end to end: a Firebase message handled by
 * MyFirebaseService, key events sent to HomeActivity, an NFC broadcast reaching ClientActivity,
 * and menu taps in DragActivity. Each then checks the resulting screen, notification, started
 * activity or stored record.
 */
package com.evvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvador.activities.DragActivity;
import com.evvador.activities.HomeActivity;
import com.evvador.activities.TakeNoteActivity;
import com.evvador.activities.datas.ClientActivity;
import com.evvador.activities.datas.EditClientActivity;
import com.evvador.datas.Service;
import com.evvador.service.MyFirebaseService;
import com.evvador.testing.BackOfficeTill;
import com.evvador.testing.Till;
import com.evvador.tools.Tools;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import room.components.FormView;

/**
 * The till's peripherals and pushes on a till synchronized with the back-office
 * stand-in, whose client Jane Doe (id 1) carries the reference CLI-0001: a pushed new order, a
 * scanned client code, an NFC card; and the room plan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PartsTest extends BackOfficeTill {

    /**
     * Reference that card() writes on client 1 and that the blocked-card test scans.
     */
    private static final String CARD = "04A1B2C3D4E5F6";

    @Test
    public void aPushedNewOrderReachesTheOpenScreenWithItsIdAndIsNotified() throws Exception {
        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        // Registered after the screen opens, so it records only the broadcast this message causes.
        // Delivery goes through the main looper, which is why Till.idle runs before the count is
        // checked.
        List<Intent> events = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter(MyFirebaseService.INTENT));

        // as Firebase hands a message of this device's topic "1" to the service
        MyFirebaseService service = Robolectric.setupService(MyFirebaseService.class);
        service.onMessageReceived(new RemoteMessage.Builder("till@fcm.googleapis.com")
                .addData("from", "/topics/1").addData("id_event", "1").addData("id_order", "42").build());
        Till.idle();

        // Exactly one broadcast, whose order id arrives as a long: 42 from the string "42". The
        // default of 0 makes a missing extra fail.
        assertEquals(1, events.size());
        assertEquals(42L, events.get(0).getLongExtra("id_order", 0));
        assertTrue("the home screen tells of it", Till.shows(home.getWindow().getDecorView(), app.getString(R.string.new_order)));
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(MyFirebaseService.NOTIFICATION_ORDER_ID);
        assertEquals(app.getString(R.string.new_order), posted.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aScannedClientCodeOpensANoteForThatClient() throws Exception {
        // An open service and a logged operator are set up before the screen opens, and the scan
        // is sent only once saleMethodsList has filled.
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        app.getUserLogManager().setLoggedOperator(app, app.getDatabase().logHelper.get(1));
        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));
        Till.waitFor(() -> !home.saleMethodsList.isEmpty());

        scan(home, "CLI-0001");
        // The scan opens a dialog; tapping its search-client entry starts TakeNoteActivity, which
        // the wait polls for before Till.next takes it.
        Till.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.search_client));
        Till.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        TakeNoteActivity note = Till.next(TakeNoteActivity.class);
        assertEquals(1L, note.getTicket().getClient().getId());
    }

    @Test
    public void anNfcCardReadOpensItsClient() throws Exception {
        // The card is left unblocked (archive 0), and NFC is reported present and enabled before
        // ClientActivity opens.
        card(0);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        ClientActivity clients = Till.open(ClientActivity.class, new Intent(app, ClientActivity.class));

        shadowOf(clients).clickMenuItem(R.id.menu_nfc);
        Till.idle();
        // the tag as the foreground dispatch broadcasts it
        app.sendBroadcast(new Intent("com.evvador.tools.nfc").setPackage(app.getPackageName())
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6}));
        // The read must start EditClientActivity for client 1, passed as the long extra CLIENT.
        Till.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals(EditClientActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1L, editor.getLongExtra("CLIENT", 0));
    }

    @Test
    public void aBlockedCardIsOfferedNothingButItsUnblocking() throws Exception {
        // Archive 1 marks the card blocked. The dialog is awaited until its unblock entry shows,
        // and it must then offer no new note.
        card(1);
        app.getUserLogManager().setLoggedOperator(app, app.getDatabase().logHelper.get(1));
        HomeActivity home = Till.open(HomeActivity.class, new Intent(app, HomeActivity.class));

        scan(home, CARD);
        Till.waitFor(() -> Till.texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.deblock_card)));

        String menu = Till.texts(ShadowDialog.getLatestDialog());
        assertTrue(menu, menu.contains(app.getString(R.string.deblock_card)));
        assertFalse(menu, menu.contains(app.getString(R.string.new_note)));
    }

    @Test
    public void aTablePlacedOnANewRoomIsSavedAndShowsOnThePlan() throws Exception {
        // EDIT_MODE 1 opens the plan editor. The first wait sees the new room in the store, and
        // the second waits for the success toast.
        DragActivity edit = Till.open(DragActivity.class, new Intent(app, DragActivity.class).putExtra("EDIT_MODE", 1));
        shadowOf(edit).clickMenuItem(R.id.menu_new_room);
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editText1)).setText("Terrace");
        prompt.findViewById(R.id.positive).performClick();
        Till.waitFor(() -> rooms().size() == 1);
        // the room keeps the id the back office gave it once its reply is read
        Till.waitFor(() -> app.getString(R.string.screens_operation_success).equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(edit).clickMenuItem(R.id.menu_new_placement);
        Till.idle();
        // The placement is picked in the dialog by its label and saved with menu_save; the store
        // then holds one form in the room's forms list.
        Till.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.screens_room_rect2_table));
        shadowOf(edit).clickMenuItem(R.id.menu_save);
        Till.waitFor(() -> ((List<?>) rooms().get(0).get("forms")).size() == 1);

        // A second DragActivity without EDIT_MODE reads the plan back; its one child must be a
        // FormView numbered 1.
        DragActivity plan = Till.open(DragActivity.class, new Intent(app, DragActivity.class));
        ViewGroup tables = plan.findViewById(R.id.dragView);
        assertEquals(1, tables.getChildCount());
        assertEquals(1, ((FormView) tables.getChildAt(0)).getnTable());
    }

    private List<Map<String, Object>> rooms() {
        // The store is read while holding its monitor, the same lock card() takes for its writes.
        synchronized (backOffice.getStore()) {
            return backOffice.getStore().all("rooms");
        }
    }

    /** The merchant's cashless option, and the NFC card CARD given to Jane Doe, blocked (archive 1) or not. */
    private void card(long archive) throws Exception {
        // The options array is replaced by one holding only CASHLESS_GESTION before the account is
        // inserted again.
        JSONObject account = new JSONObject(app.getDatabase().accountHelper.getGson().toString());
        account.getJSONObject("object").put("options", new JSONArray().put("CASHLESS_GESTION"));
        app.getDatabase().accountHelper.insert(account);
        synchronized (backOffice.getStore()) {
            // Client 1 is edited in place in the store, taking CARD as its reference and the given
            // archive.
            Map<String, Object> jane = backOffice.getStore().get("clients", 1);
            jane.put("reference", CARD);
            jane.put("archive", archive);
        }
    }

    /** Types the code as a key-wedge scanner does, ended by ENTER. */
    private static void scan(HomeActivity screen, String code) {
        // Each character becomes the key events of the virtual keyboard map, sent straight to the
        // activity. An ENTER key-down then ends the code, and idle lets the screen handle it.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray()))
            screen.dispatchKeyEvent(key);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Till.idle();
    }
}
