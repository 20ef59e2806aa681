/*
 * Boots the app under Robolectric with native graphics against a BackOfficeStandIn server, then
 * steps through the activities the app starts, as the system would. follow launches each started
 * intent until no new one starts for 10 s, an optional sign-in is followed the same way, and show
 * dumps the last screen and any dialog. current holds the last activity that got past onCreate,
 * and the login step and show both read it.
 */
package com.evvador;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvador.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import backoffice.BackOfficeStandIn;

/**
 * Starts the app as Android does, from the manifest's Application and launcher activity, against the
 * back-office stand-in on this machine, and writes what the screen shows: target/screen.png and
 * target/screen.txt. Run it with the README's start command; -Dlogin=mail -Dpassword=... signs in
 * with an account of the stand-in's seed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartApp {

    /**
     * Set only by launch, and only for activities that did not finish in onCreate.
     */
    private Activity current;

    @Test
    public void start() throws Exception {
        BackOfficeStandIn backOffice = new BackOfficeStandIn(0, new File(BackOfficeStandIn.DEFAULT_SEED)).start();
        // Published as a system property before any activity is launched; the finally block stops
        // the server however the run ends.
        System.setProperty("evvador.api.url", backOffice.getBaseUrl());
        try {
            // the user grants what the splash screen asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
            launch(SplashActivity.class, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class));
            follow();
            String login = System.getProperty("login");
            // Without -Dlogin the run shows the screen the app reached on its own. With it, the
            // fields are filled on current, which must then be the login screen, and the click is
            // followed like the start.
            if (login != null && !login.isEmpty()) {
                ((EditText) current.findViewById(R.id.login_email)).setText(login);
                ((EditText) current.findViewById(R.id.login_password)).setText(System.getProperty("password", ""));
                current.findViewById(R.id.login_button).performClick();
                follow();
            }
            show();
        } finally {
            backOffice.stop();
        }
    }

    /** Runs the main looper and follows each activity started, until none starts for 10 s. */
    private void follow() throws InterruptedException {
        // The 10 s window restarts after each launched activity, so a chain of activities keeps
        // the loop going. Each pass runs 500 ms of main-looper time and sleeps 100 ms of real
        // time.
        long quiet = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < quiet) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent with no component is passed over; an unknown class name ends the run with
            // IllegalStateException.
            if (next != null && next.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    launch(type, next);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                quiet = System.currentTimeMillis() + 10_000;
            }
            Thread.sleep(100);
        }
    }

    /** Android's lifecycle: an activity that finishes in onCreate is neither started nor resumed. */
    private void launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // An activity that finishes in onCreate is neither shown nor kept as current; any intent
        // it started is picked up by follow.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            current = controller.get();
        }
    }

    private void show() throws Exception {
        View screen = current.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder("Screen: " + current.getClass().getSimpleName() + "\n");
        collect(screen, texts);
        if (dialog != null && dialog.isShowing()) {
            texts.append("Dialog:\n");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        // A screen not yet laid out has a width or height of 0, which createBitmap rejects, hence
        // the minimum of 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // The dialog's window is drawn centred over the screen.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Both files go to target under the working directory; the folder must already exist,
        // because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/screen.txt", "UTF-8")) {
            out.print(texts);
        }
        System.out.print(texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // Only visible views count, so a hidden group hides its whole subtree. A TextView gives
        // its text, or its hint in brackets when the text is empty, and groups are walked
        // depth-first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.append(text).append('\n');
            else if (hint != null && hint.length() > 0) texts.append('[').append(hint).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
