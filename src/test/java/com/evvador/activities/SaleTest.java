package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evvador.R;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.GetTicketsFilter;
import com.evvador.datas.NoteTicket;
import com.evvador.datas.Service;
import com.evvador.datas.payment.MovementConstant;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.manager.ServiceManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import backoffice.BackOfficeStandIn;

/**
 * The sale screens (issue 11) on a till synchronized with the back-office stand-in (its catalogue
 * and its operator Alex, code 1234): the home screen's operator login, the service, the note,
 * its cash payment and the ticket. The stand-in grants no licence and activates no device, so the
 * test stores the subscription the home screen needs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SaleTest {

    private static final String LOGIN = "demo@standin.example";

    private BackOfficeStandIn backOffice;
    private MyApplication app;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each test has a new application: the database singleton of the previous one goes.
        Field database = _MainDatabaseHelper.class.getDeclaredField("mInstance");
        database.setAccessible(true);
        database.set(null, null);
        backOffice = new BackOfficeStandIn(0, new File(BackOfficeStandIn.DEFAULT_SEED)).start();
        System.setProperty("evvador.api.url", backOffice.getBaseUrl());
        app = MyApplication.getInstance();

        // Signed in as LoginActivity does, then synchronized as the launcher does.
        JSONObject reply = new MyHttpConnection(app).apiFulleAppsNOSECURE(LOGIN, "POST", "/login",
                new JSONObject().put("mail", LOGIN).put("password", "demo1234").put("sn", Tools.getSerialNumber()));
        LocalPreferenceManager.getInstance(app).putString(LocalPreferenceConstant.LOGIN, LOGIN);
        app.getDatabase().accountHelper.insert(reply);
        AtomicInteger result = new AtomicInteger();
        Synchronization.synchronizeAll(Robolectric.buildActivity(Activity.class).setup().get(),
                new Handler(Looper.getMainLooper(), message -> {
                    if (message.what != 11)
                        result.set(message.what);
                    return true;
                }));
        Till.waitFor(() -> result.get() != 0);
        assertEquals("synchronized", 2, result.get());

        // The subscription and the activated device the home screen asks for, stored by the test.
        JSONObject account = new JSONObject(app.getDatabase().accountHelper.getGson().toString());
        account.getJSONObject("object").put("activate", 2).put("expiration", "")
                .put("licence", new JSONObject().put("name", "Premium").put("level", "premium"));
        app.getDatabase().accountHelper.insert(account);
        Synchronization.setAssociedPointOfSale(app, app.getDatabase().pointOfSaleHelper.get().put("activated", 1));
        Till.enable("enable_payment_" + MovementConstant.CASH);
    }

    @After
    public void tearDown() {
        // Android destroys the screens left, which frees the note they held open on this till.
        for (ActivityController<? extends Activity> screen : screens)
            screen.pause().stop().destroy();
        app.executeSynchronizerService(false);
        backOffice.stop();
    }

    @Test
    public void aNoteOfTwoProductsWithACommentIsPaidInCashAndClosedIntoATicket() throws Exception {
        HomeActivity home = open(HomeActivity.class, new Intent(app, HomeActivity.class));
        typeCode(ShadowDialog.getLatestDialog(), "1234");

        // the service
        home.findViewById(R.id.button_action_service).performClick();
        Till.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.idle();
        assertTrue("a service is open", ServiceManager.getInstance().hasServiceOpened());

        // the note: an espresso, a croissant with a comment
        Till.tap(home.getWindow().getDecorView(), "Eat in");
        TakeNoteActivity note = next(TakeNoteActivity.class);
        Till.waitFor(() -> shows(note.findViewById(R.id.recyclerViewProducts), "Espresso"));
        Till.tap(note.findViewById(R.id.recyclerViewProducts), "Espresso");
        Till.tap(note.getWindow().getDecorView(), "Food");
        Till.waitFor(() -> shows(note.findViewById(R.id.recyclerViewProducts), "Croissant"));
        Till.tap(note.findViewById(R.id.recyclerViewProducts), "Croissant");
        Till.tap(note.findViewById(R.id.recyclerViewDetails), "Croissant");
        Till.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), note.getString(R.string.screens_comment));
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.editText1)).setText("warmed up");
        prompt.findViewById(R.id.positive).performClick();
        Till.idle();

        // paid in cash
        note.findViewById(R.id.buttonCash).performClick();
        Till.idle();
        MovementActivity payment = next(MovementActivity.class);
        Till.waitFor(() -> shows(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash)));
        Till.tap(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash));
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.idle();
        payment.findViewById(R.id.buttonValid).performClick();
        Till.waitFor(payment::isFinishing);

        List<NoteTicket> tickets = app.getDatabase().noteHelper.getAll(new GetTicketsFilter(null, null, 0, null, 0, true, 0, 0, 0, null, null, 0));
        assertEquals(1, tickets.size());
        NoteTicket ticket = tickets.get(0);
        assertEquals(2, ticket.getDetails().size());
        assertEquals("Espresso", ticket.getDetails().get(0).getOrderable().getName());
        assertEquals("warmed up", ticket.getDetails().get(1).getComment());
        assertEquals(2.7f, ticket.getTotalTTC(), 0.001f);
        assertEquals(1, ticket.getPayments().size());
        assertEquals(MovementConstant.CASH, ticket.getPayments().get(0).getPaymentMean().getId());
        assertEquals(2.7f, ticket.getPayments().get(0).getSum(), 0.001f);
        assertEquals("Alex Manager", ticket.getNLog());

        // the closed ticket goes to the back office
        Till.waitFor(() -> {
            synchronized (backOffice.getStore()) {
                return backOffice.getStore().all("tickets").size() == 1;
            }
        });
        synchronized (backOffice.getStore()) {
            List<Map<String, Object>> stored = backOffice.getStore().all("tickets");
            assertEquals(1, stored.size());
        }
    }

    @Test
    public void aWrongOperatorCodeIsRefused() throws Exception {
        open(HomeActivity.class, new Intent(app, HomeActivity.class));
        Dialog login = ShadowDialog.getLatestDialog();

        typeCode(login, "9999");
        assertTrue(login.isShowing());
        assertTrue(Till.texts(login).contains(app.getString(R.string.incorrect_password)));
        assertNull(app.getUserLogManager().getLoggedOperator());

        typeCode(login, "1234");
        assertEquals("Alex Manager", app.getUserLogManager().getLoggedOperator().getFullName());
    }

    @Test
    public void aNoteIsNotPaidWithoutAnOpenService() throws Exception {
        TakeNoteActivity note = noteOfAnEspresso();

        note.findViewById(R.id.buttonCash).performClick();
        Till.idle();

        assertTrue(Till.texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.screens_error_open_service)));
        assertNull("no payment screen", shadowOf(app).getNextStartedActivity());
        assertEquals(NoteTicket.ONGOING, note.getTicket().getLevel());
    }

    @Test
    public void aPaymentShortOfTheTotalLeavesTheNoteToPay() throws Exception {
        app.getDatabase().serviceHelper.insert(new Service(-99, 1, Tools.today(), Tools.now(), "", true, false, 0));
        TakeNoteActivity note = noteOfAnEspresso();
        note.findViewById(R.id.buttonCash).performClick();
        Till.idle();
        MovementActivity payment = next(MovementActivity.class);
        Till.waitFor(() -> shows(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash)));

        Till.tap(payment.getWindow().getDecorView(), payment.getString(R.string.models_pm_cash));
        Dialog amount = ShadowDialog.getLatestDialog();
        ((EditText) amount.findViewById(R.id.editText1)).setText("1");
        amount.findViewById(R.id.positive).performClick();
        Till.idle();
        payment.findViewById(R.id.buttonValid).performClick();
        Till.idle();

        assertTrue(Till.texts(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.screens_rest_to_pay)));
        assertFalse(payment.isFinishing());
        assertEquals(NoteTicket.PAYABLE, payment.getTicket().getLevel());
        assertTrue("no ticket", app.getDatabase().noteHelper.getAll(new GetTicketsFilter(null, null, 0, null, 0, false, 0, 0, 0, null, null, 0)).isEmpty());
    }

    /** The note screen, opened for "Eat in" by the operator Alex, with an espresso taken. */
    private TakeNoteActivity noteOfAnEspresso() throws Exception {
        app.getUserLogManager().setLoggedOperator(app, app.getDatabase().logHelper.get(1));
        TakeNoteActivity note = open(TakeNoteActivity.class, new Intent(app, TakeNoteActivity.class).putExtra("SALE_METHOD", 1L));
        Till.waitFor(() -> shows(note.findViewById(R.id.recyclerViewProducts), "Espresso"));
        Till.tap(note.findViewById(R.id.recyclerViewProducts), "Espresso");
        return note;
    }

    /** Types the code on the keypad of the operator login. */
    private static void typeCode(Dialog dialog, String code) {
        View keyboard = dialog.findViewById(R.id.myKeyboardView);
        for (char digit : code.toCharArray())
            key(keyboard, String.valueOf(digit)).performClick();
        Till.idle();
    }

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

    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }

    /** The activity the app started last, created as Android does. */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }
}
