/*
 * Logs an operator in, either with a code typed on the on-screen numeric keyboard or with a badge
 * whose scanner sends keystrokes. A typed code goes through tValidate, which resolves the user
 * with UserLog.logIn. Scanned characters collect in the ScannerManager sequence until a tab or
 * enter key calls validateLog, which looks the user up by reference. Both paths end in validate,
 * which checks the optional permission, dismisses, writes tracing entries and hands the user to
 * the subclass through onValid.
 */
package com.evvador.dialogs;

import android.app.Activity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.datas.logs.UserLog;
import com.evvador.manager.ScannerManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.evvador.utility.NumericKeyboardView;
import com.nf_525.tracing.CustomEvents;
import com.nf_525.tracing.NF525_Events;
import com.nf_525.tracing.TracingDatabaseManager;

import java.util.HashMap;

/**
 * Used to identify the operator
 */

public abstract class LogDialog extends MyDialog{

    public static final String TAG = "LogDialog";

    public static final int MAX_LENGTH = 4;

    private final Activity context;
    private final NumericKeyboardView myKeyboardView;
    /**
     * The value -99 means no permission check. A positive value requires user.hasPermission. Any
     * other value of zero or below rejects every user in validate.
     */
    private final int permission;
    /**
     * Starts false and is turned on by three taps on the image. It is then passed to UserLog.logIn
     * for typed codes.
     */
    private boolean superAdminMode;
    /**
     * Counts down from 3 with each tap on the image. Only the tap that reaches exactly 0 enables
     * the mode, so further taps go negative and do not repeat the toast.
     */
    private int superAdminTouch;
    private final ScannerManager scanner;

    public LogDialog(Activity context, String text, boolean isNotFirst) {
        // -99 is the sentinel that skips the permission check in validate.
        this(context, text, -99, isNotFirst);
    }

    public LogDialog(Activity context, String text, int permission, boolean isNotFirst) {
        // The negative button reads "back" only when a positive permission is required, and "quit"
        // otherwise.
        super(
                context, View.inflate(context, R.layout.dialog_log, null),
                R.string.valid, permission > 0 ? R.string.back : R.string.quit, R.string.valid, Gravity.CENTER
        );

        this.context = context;
        this.permission = permission;
        superAdminMode = false;
        superAdminTouch = 3;
        scanner = new ScannerManager();

        TextView subTitle = getView().findViewById(R.id.textView2);
        TextView title = getView().findViewById(R.id.textView);
        ImageView imageView = getView().findViewById(R.id.imageView);
        title.setText(text);

        myKeyboardView = getView().findViewById(R.id.myKeyboardView);
        myKeyboardView.setmPasswordField();
        // Submits automatically once the typed code reaches four characters, so the valid button
        // is not needed for a full code.
        myKeyboardView.setListener(() -> {
            if(myKeyboardView.getInputText().length() >= 4)
                tValidate();
        });

        imageView.setOnClickListener(view1 -> {
            superAdminTouch--;
            if(superAdminTouch == 0) {
                superAdminMode = true;
                Toast.makeText(context.getApplicationContext(), "SUPER_ADMIN", Toast.LENGTH_SHORT).show();
            }
        });

        if(isNotFirst) {
            setNegativeVisibility(View.VISIBLE);
            setNegativeListener(v -> onCancel());
        } else
            setNegativeVisibility(View.GONE);

        setPositiveListener(v -> tValidate());

        // Asks for a badge only when at least one user has a reference that a scan could match.
        // Otherwise the default login prompt is shown.
        if(!MyApplication.getInstance().getDatabase().logHelper.hasUserWithReference()) {
            subTitle.setText(R.string.log_default);
        } else {
            subTitle.setText(R.string.scan_your_badge);
        }

        setWrapContent();
    }

    /**
     * Back and menu keep their normal handling. Every other key press is consumed so scanner
     * keystrokes trigger no default action; their characters are collected in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Debug.d(TAG, "onKeyDown / keyCode = " + keyCode);
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter and tab are intercepted before super.dispatchKeyEvent, so they validate the
        // scanned sequence and never reach onKeyDown or onKeyUp by that route.
        if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
            Debug.d(TAG, "dispatchKeyEvent / KeyEvent = KEYCODE_ENTER");
            validateLog();
            return false;
        } else if(event.getKeyCode() == KeyEvent.KEYCODE_TAB){
            Debug.d(TAG, "dispatchKeyEvent / KeyEvent = KEYCODE_TAB");
            validateLog();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The sequence is reset before the lookup, so the next scan starts empty even when the lookup
     * throws. A ClassCastException is logged and dropped, leaving the dialog open.
     */
    private void validateLog() {
        String log = scanner.getSequence().toString();

        scanner.reset();
        try {
            Debug.d(TAG, "validateLog =" + log);
            UserLog user = MyApplication.getInstance().getDatabase().logHelper.getByReference(log);
            validate(user);
        } catch (ClassCastException e) {
            Debug.e(TAG, "ClassCastException " + e.getMessage());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            Debug.d(TAG, "keyCode = " + keyCode);
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return super.onKeyUp(keyCode, event);
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                return super.onKeyUp(keyCode, event);
            } else if (keyCode == ScannerManager.H_TAB || keyCode == ScannerManager.ENTER) {
                validateLog();
            } else {
                // Keys without a printable character, such as modifiers, report 0 and are not
                // appended.
                if (event.getUnicodeChar() != 0) {
                    char character = (char) event.getUnicodeChar();
                    scanner.getSequence().append(character);
                }
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception : " + e.getMessage());
        }
        // Every key except back and menu is reported as handled, including after an exception.
        return true;
    }

    private void validate(UserLog user) {

        // Rejects a missing user, and also rejects a user who fails a requested permission. For
        // example, permission -99 accepts any found user, permission 5 needs hasPermission(5), and
        // permission 0 rejects all. On rejection the typed code is cleared, an error is shown, and
        // the dialog stays open.
        if(user == null || (permission != -99 && (permission <= 0  ||!user.hasPermission(permission)))) {
            myKeyboardView.setInputText("");
            myKeyboardView.setErrorText(context.getString(R.string.incorrect_password));
            return;
        }

        // The dialog closes before tracing and before onValid, so onValid runs with the dialog
        // already dismissed.
        dismiss();

        Toast.makeText(context.getApplicationContext(), String.format(context.getString(R.string.logged), user.getFullName()), Toast.LENGTH_SHORT).show();

        // ADD LOG LOGIN
        {
            // The login event records the full name as data_1 and the user id as data_2,
            // serialized as one JSON line.
            HashMap<String, String> values = new HashMap<>();
            values.put("data_1", user.getFullName());
            values.put("data_2", String.valueOf(user.getId()));

            // ADD TRACING
            MyApplication.getInstance().getTracing().addCustomOperation(
                    context,
                    CustomEvents.LOGIN_OPERATOR,
                    TracingDatabaseManager.getJsonLine(context, CustomEvents.LOGIN_OPERATOR, values).toString()
            );
        }

        // The super admin is matched by id. That login adds a second, NF525 audit-maintenance
        // entry with no values.
        if(user.getId() == UserLog.SUPER_ADMIN_OBJECT.getId()) {
            // ADD TRACING
            MyApplication.getInstance().getTracing().addNF525Operation(
                    context,
                    NF525_Events.AUDIT_MAINTENANCE,
                    TracingDatabaseManager.getJsonLine(
                            context,
                            NF525_Events.AUDIT_MAINTENANCE,
                            new HashMap<String, String>()
                    ).toString()
            );
        }

        onValid(user);
    }

    /**
     * Null or empty input returns silently, without an error message.
     */
    private void tValidate() {
        if(myKeyboardView.getInputText() == null)
            return;

        if(myKeyboardView.getInputText().isEmpty())
            return;

        validate(UserLog.logIn(context, myKeyboardView.getInputText(), superAdminMode));
    }

    /**
     * Only wired to the negative button when isNotFirst is true; otherwise that button is hidden.
     */
    public abstract void onCancel();

    public abstract void onValid(UserLog user);
}
