/*
 * Launches the app from its splash activity under Robolectric against a back office server started
 * for each test, and follows it through registration, sign-in, failed sign-in and logout.
 * Robolectric does not start the activities an app requests, so follow runs the main looper and
 * hands each requested activity to launch, which applies the lifecycle. current holds the last
 * activity that got past onCreate. setUp leaves every test on the login screen; some tests stop
 * the server to check how the screens react when it does not answer.
 */
package com.evvador.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.evvador.R;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.testing.Till;
import com.evvador.utility.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backoffice.BackOfficeStandIn;

/**
 * The start of the app, driven from its launcher as Android runs it, against the
 * back-office stand-in: registration, sign-in and logout. The stand-in activates no device and
 * grants no licence, so the home screen ends with its own refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * An account from the server's seed data, used by the sign-in and logout tests.
     */
    private static final String DEMO = "demo@standin.example";

    private BackOfficeStandIn backOffice;
    private MyApplication app;
    /**
     * The last launched activity that did not finish in onCreate; type, logIn and the assertions
     * read their views from it.
     */
    private Activity current;

    @Before
    public void setUp() throws Exception {
        // Each test has a new application: the database singleton of the previous one goes.
        Field database = _MainDatabaseHelper.class.getDeclaredField("mInstance");
        // Clearing the static mInstance makes the next application build a new database helper
        // instead of reusing the previous test's.
        database.setAccessible(true);
        database.set(null, null);
        // Port 0 lets the server pick a free port, and its base URL is published as a system
        // property before the application is obtained.
        backOffice = new BackOfficeStandIn(0, new File(BackOfficeStandIn.DEFAULT_SEED)).start();
        System.setProperty("evvador.api.url", backOffice.getBaseUrl());
        app = MyApplication.getInstance();
        // The launcher asks the vendor's web site for a tip picture (SplashFragment.getTipRequest):
        // a dead local proxy keeps that request on this machine; 127.0.0.1 bypasses it
        // (http.nonProxyHosts).
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(Till.freePort()));
        // Granted up front so the flow does not stop on permission requests.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        // A new install: the launcher leads to the login screen.
        launch(new Intent(app, SplashActivity.class));
        follow(() -> current instanceof LoginActivity);
    }

    @After
    public void tearDown() {
        // The synchronizer is called with false and the server is stopped; the proxy properties
        // are cleared so they do not leak into later tests.
        app.executeSynchronizerService(false);
        backOffice.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void aNewAccountRegisteredReachesTheHomeScreenWhichRefusesTheDevice() throws Exception {
        // The register button leads to the registration form, whose fields are filled on the new
        // current activity.
        current.findViewById(R.id.login_register_button).performClick();
        Till.idle();
        type(R.id.register_email, "new@shop.example");
        type(R.id.register_password, "secret12");
        type(R.id.register_repeat_password, "secret12");
        current.findViewById(R.id.register_button).performClick();

        // Registration ends on home with the device-blocked dialog; the server then holds the
        // account, the app keeps the login, and the point of sale name comes from the sync.
        follow(() -> current instanceof HomeActivity && dialog().contains(app.getString(R.string.http_device_blocked_title)));
        assertNotNull("the back office holds the account", backOffice.getStore().account("new@shop.example"));
        assertEquals("new@shop.example", app.getLogin());
        assertEquals("synchronized", "Demo Cafe", MyApplication.getPointOfSaleInfos().getName());

        // Confirming the refusal finishes the home screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        Till.idle();
        assertTrue("the refusal closes the home screen", current.isFinishing());
    }

    @Test
    public void aWrongPasswordIsRefusedOnTheLoginScreen() throws Exception {
        logIn(DEMO, "not-the-password");

        follow(() -> dialog().contains(app.getString(R.string.http_msg_wrong_password)));
        assertTrue(current instanceof LoginActivity);
        assertFalse(current.isFinishing());
        assertFalse(LoginActivity.isLogged(app));
    }

    @Test
    public void aLoginTheBackOfficeDoesNotAnswerStaysOnTheLoginScreen() throws Exception {
        // With the server stopped, the login ends with the connection error and the app stays
        // logged out on the login screen.
        backOffice.stop();
        logIn(DEMO, "demo1234");

        follow(() -> dialog().contains(app.getString(R.string.login_error_connection)));
        assertTrue(current instanceof LoginActivity);
        assertFalse(current.isFinishing());
        assertFalse(LoginActivity.isLogged(app));
    }

    @Test
    public void logOutFromTheHomeScreenReturnsToTheLoginScreen() throws Exception {
        logIn(DEMO, "demo1234");
        follow(() -> current instanceof HomeActivity && dialog().contains(app.getString(R.string.http_device_blocked_title)));

        // Logging out through the menu and confirming leads back to the login screen and clears
        // the stored login to an empty string.
        shadowOf(current).clickMenuItem(R.id.menu_log_out);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();

        follow(() -> current instanceof LoginActivity);
        assertFalse(LoginActivity.isLogged(app));
        assertEquals("", app.getLogin());
    }

    @Test
    public void aLogOutTheBackOfficeDoesNotAnswerKeepsTheSession() throws Exception {
        logIn(DEMO, "demo1234");
        follow(() -> current instanceof HomeActivity && dialog().contains(app.getString(R.string.http_device_blocked_title)));
        Activity home = current;
        // The server is stopped after home is reached, so only the logout request goes unanswered.
        backOffice.stop();

        shadowOf(home).clickMenuItem(R.id.menu_log_out);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();

        // The failed logout shows the sync error and keeps the same home activity and session.
        follow(() -> dialog().contains(app.getString(R.string.error_synchronize)));
        assertEquals(home, current);
        assertFalse(home.isFinishing());
        assertTrue(LoginActivity.isLogged(app));
    }

    private void logIn(String mail, String password) {
        type(R.id.login_email, mail);
        type(R.id.login_password, password);
        current.findViewById(R.id.login_button).performClick();
    }

    private void type(int field, String text) {
        ((EditText) current.findViewById(field)).setText(text);
    }

    /** The texts of the dialog on screen, or "". */
    private static String dialog() {
        // Returns "" when no dialog is showing, so callers' contains checks stay false instead of
        // failing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Till.texts(dialog) : "";
    }

    /** Android's lifecycle: an activity that finishes in onCreate is neither started nor resumed. */
    private void launch(Intent intent) throws Exception {
        // Resolves the activity class from the intent's component name and creates it.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finished in onCreate goes no further and leaves current unchanged.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            current = controller.get();
        }
    }

    /** Runs the main looper and starts each activity the app starts, until the condition holds (20 s at most). */
    private void follow(BooleanSupplier until) throws Exception {
        // Deadline of 20 000 ms of wall time; the error names the current activity and any dialog
        // text to show where the flow stopped.
        long end = System.currentTimeMillis() + 20_000;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("still on " + current.getClass().getSimpleName() + " showing: " + dialog());
            // idleFor advances the looper clock by 500 ms, running tasks posted with delays up to
            // then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // Each started activity is taken from the application shadow and launched by hand;
            // intents without a component are skipped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
                launch(next);
            // Sleeping 50 ms of real time lets background threads such as network calls progress
            // between looper runs.
            Thread.sleep(50);
        }
    }
}
