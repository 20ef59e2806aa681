package com.evvador.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.dialogs.AlertView;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.fragments.RegisterFragment;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.MyHttpConnectionError;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Sign-in screen, with the registration form (RegisterFragment) behind a button. A login or a
 * registration accepted by the back office saves the login and the account it returns, then goes
 * back through the launcher, which synchronizes and opens the home screen.
 */
public class LoginActivity extends AppCompatActivity {

    public static final String TAG = "LoginActivity";

    /** Key of the result code in a back-office reply: above 0 when the request was accepted. */
    public static final String CODE = "code";

    private static final String REGISTER_FRAGMENT_TAG = "RegisterFragment";
    // The table AccountHelper keeps the account in.
    private static final String ACCOUNT_TABLE = "ACCOUNT";

    private View loginForm;
    private EditText mEmailView;
    private EditText mPasswordView;
    private ProgressDialog progressDialog;

    /**
     * True when a login is saved and its account is stored in the login's database.
     */
    public static boolean isLogged(Context context) {
        String login = LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.LOGIN, "");
        if (login == null || login.isEmpty())
            return false;
        _MainDatabaseHelper database = MyApplication.getInstance().getDatabase();
        return database.accountHelper != null && database.accountHelper.getGson().has("object");
    }

    /**
     * Removes the stored account and the saved login. The back-office logout is made before, by
     * HomeProcedure.
     */
    public static boolean logout(Context context) {
        String login = LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.LOGIN, "");
        if (login != null && !login.isEmpty()) {
            try {
                MyApplication.getInstance().getDatabase().myDataBase.delete(ACCOUNT_TABLE, null, null);
            } catch (Exception e) {
                Debug.e(TAG, "logout: " + e.getMessage());
                return false;
            }
        }
        LocalPreferenceManager.getInstance(context).putString(LocalPreferenceConstant.LOGIN, "");
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginForm = findViewById(R.id.login_form);
        mEmailView = findViewById(R.id.login_email);
        mPasswordView = findViewById(R.id.login_password);

        findViewById(R.id.login_button).setOnClickListener(v -> attemptLogin());
        mPasswordView.setOnKeyListener((view, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                attemptLogin();
                return true;
            }
            return false;
        });
        findViewById(R.id.login_register_button).setOnClickListener(v -> showRegister());

        // The login form is hidden while the registration form is on the back stack.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateLoginFormVisibility);
        updateLoginFormVisibility();
    }

    private void updateLoginFormVisibility() {
        boolean registering = getSupportFragmentManager().findFragmentByTag(REGISTER_FRAGMENT_TAG) != null;
        loginForm.setVisibility(registering ? View.GONE : View.VISIBLE);
    }

    private void showRegister() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.login_register_container, new RegisterFragment(), REGISTER_FRAGMENT_TAG)
                .addToBackStack(REGISTER_FRAGMENT_TAG)
                .commit();
    }

    private void attemptLogin() {
        mEmailView.setError(null);
        mPasswordView.setError(null);

        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();

        View focusView = null;
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
        } else if (!email.contains("@")) {
            mEmailView.setError(getString(R.string.invalid_email));
            focusView = mEmailView;
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }

        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("mail", email);
            params.put("password", password);
            params.put("sn", Tools.getSerialNumber());
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        request(email, "/login", params, R.string.login_in_progress);
    }

    /**
     * Called by RegisterFragment once its fields are checked; the two passwords are compared here.
     */
    public void doRegister(String email, String pwd, String pwdRepeat, String countryCode, String resellerCode) {
        if (!pwd.equals(pwdRepeat)) {
            AlertView.showError(R.string.login_error_passwords_differ, this);
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("mail", email);
            params.put("password", pwd);
            params.put("country_code", countryCode);
            params.put("resaler_code", resellerCode);
            params.put("sn", Tools.getSerialNumber());
        } catch (JSONException e) {
            Debug.e(TAG, "JSONException " + e.getMessage());
        }
        request(email, "/register", params, R.string.login_register_in_progress);
    }

    /**
     * Posts to the back office for the given login. A reply with a positive code holds the account,
     * which is stored as it is.
     */
    private void request(String login, String path, JSONObject params, int progressText) {
        progressDialog = new ProgressDialog(this, getString(progressText));
        progressDialog.show();

        Observable.Companion.fromCallable(
                () -> new MyHttpConnection(this).apiFulleAppsNOSECURE(login, "POST", path, params),
                result -> {
                    dismissProgress();
                    if (result == null) {
                        AlertView.showError(R.string.login_error_connection, this);
                    } else if (result.optInt(CODE) > 0) {
                        onLogged(login, result);
                    } else {
                        AlertView.showError(MyHttpConnectionError.getErrorAPI(this, result.optString("message")), this);
                    }
                    return Unit.INSTANCE;
                },
                throwable -> {
                    Debug.e(TAG, "Throwable " + throwable.getMessage());
                    dismissProgress();
                    AlertView.showError(R.string.login_error_connection, this);
                    return Unit.INSTANCE;
                });
    }

    private void onLogged(String login, JSONObject account) {
        LocalPreferenceManager.getInstance(this).putString(LocalPreferenceConstant.LOGIN, login);

        // The database is named after the login: one left open by another account is swapped.
        _MainDatabaseHelper database = _MainDatabaseHelper.getInstance(this);
        if (database.myDataBase != null && !("DATABASE_V1_" + login).equals(_MainDatabaseHelper.DB_PATH_NAME)) {
            database.close();
            database.initDatabase(this, login);
        }
        try {
            MyApplication.getInstance().getDatabase().accountHelper.insert(account);
        } catch (Exception e) {
            // An account that cannot be read is not kept.
            Debug.e(TAG, "account: " + e.getMessage());
            logout(this);
            AlertView.showError(R.string.login_error_account, this);
            return;
        }

        // The launcher synchronizes the account and opens the home screen.
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }
}
