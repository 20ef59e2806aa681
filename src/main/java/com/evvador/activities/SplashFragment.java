/*
 * Shows the splash screen, asks for any missing storage or Bluetooth permissions, then either runs
 * a full synchronization or waits three seconds before opening HomeActivity. Two main-looper
 * handlers carry the flow. handler receives the synchronization's messages; once that path
 * finishes (for most message codes only after an InitOrderablesTask succeeds), it forwards the
 * shared msg (what = 0) to splashHandler. splashHandler's callback then starts HomeActivity and
 * finishes the host activity. initialize() creates splashHandler and sets SYNC_TIME_OUT before the
 * synchronization starts, so both are in place when its messages arrive. A tip image is requested
 * through Observable.fromCallable and shown once its URL loads.
 */
package com.evvador.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.evvador.R;
import com.evvador.asynctask.CopyDatabaseTask;
import com.evvador.asynctask.InitOrderablesTask;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.database._MainDatabaseHelper;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.AlertView;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.manager.DisplayScreenManager;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public class SplashFragment extends Fragment {

    public static final String TAG = "SplashFragment";

    private Activity context;
    /**
     * Receives synchronization messages through MyHandlerCallback. It is created only on a fresh
     * start (savedInstanceState null) and is passed to Synchronization.synchronizeAll.
     */
    public Handler handler;

    private ImageView imageviewTips;

    /**
     * Created in initialize(). Its only message is msg (what = 0), which leaves the splash screen
     * for HomeActivity.
     */
    private Handler splashHandler;

    /**
     * A single Message with what = 0, reused by every path that leaves the splash, whether it is
     * sent after 3000 ms or with no delay.
     */
    private Message msg;
    /**
     * Set in initialize() when Tools.diffLastSync returns 7 or more. While it is true, sync
     * messages other than 11 and 2 end in a time-out alert instead of opening HomeActivity.
     */
    private boolean SYNC_TIME_OUT = false;

    private String applicationVersionText;
    private TextView applicationVersion;

    private TextView accountMail;

    private Thread syncThread;
    private ImageView imageview;
    private TextView lastTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields (handlers, msg, flags) across configuration changes
        // while the view is rebuilt. That is why onCreateView skips setup when a saved state is
        // present.
        setRetainInstance(true);
    }

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Debug.d(TAG, "onCreateView is called / savedInstanceState " + (savedInstanceState != null));
        View v = inflater.inflate(R.layout.fragment_splash, container, false);
        context = getActivity();

        lastTextView = v.findViewById(R.id.lastSynchronization);
        accountMail = v.findViewById(R.id.accountMail);
        imageview = v.findViewById(R.id.imageview);
        imageviewTips = v.findViewById(R.id.imageviewTips);

        // Any exception from the merchant account lookup hides the mail line instead of breaking
        // view creation.
        try {
            accountMail.setVisibility(View.VISIBLE);
            accountMail.setText(MerchantAccount.Companion.getInstance().getMail());
        } catch (Exception exception) {
            accountMail.setVisibility(View.GONE);
        }

        // Setup runs only on a fresh start. After a rotation only the saved version text is
        // restored.
        if (savedInstanceState == null) {
            handler = new Handler(Looper.getMainLooper(), new MyHandlerCallback());
            this.msg = new Message();
            this.msg.what = 0;

            // Long press copies the database
            if (imageview != null)
                imageview.setOnLongClickListener(view -> {
                    Debug.d(TAG, "onLongClick() is called");
                    // Copies the database at _MainDatabaseHelper.DB_PATH under the name
                    // DATABASE_V1 with the SQLite MIME type. Returning false leaves the long click
                    // unconsumed.
                    CopyDatabaseTask copyDatabaseTask = new CopyDatabaseTask(getContext(),
                            null,
                            _MainDatabaseHelper.DB_PATH,
                            "DATABASE_V1",
                            "application/vnd.sqlite3",
                            true);
                    copyDatabaseTask.execute();
                    return false;
                });

            try {
                // If the package lookup fails, applicationVersionText stays null and the version
                // TextView below shows nothing.
                applicationVersionText = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Debug.e(TAG, "NameNotFoundException");
            }

            // Storage read is requested only below Android 13 (TIRAMISU). Both Bluetooth runtime
            // permissions are requested only from Android 12 (S) onward.
            ArrayList<String> permissions = new ArrayList<>();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Debug.d(TAG, "permissions add READ_EXTERNAL_STORAGE");
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    Debug.d(TAG, "permissions add BLUETOOTH_CONNECT");
                    permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    Debug.d(TAG, "permissions add BLUETOOTH_SCAN");
                    permissions.add(Manifest.permission.BLUETOOTH_SCAN);
                }
            }

            // initialize() is called here only when nothing is missing. When a request is made,
            // 666 is the request code the activity's permission result callback receives.
            if (!permissions.isEmpty()) {
                ActivityCompat.requestPermissions(context, Tools.getStringArray(permissions), 666);
            } else {
                initialize();
            }
        }
        else {
            // is called when device is flipped
            applicationVersionText = savedInstanceState.getString("applicationVersion");
        }

        applicationVersion = v.findViewById(R.id.applicationVersion);
        applicationVersion.setText(applicationVersionText);

        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        Debug.d(TAG, "onSaveInstanceState is called");
        bundle.putString("applicationVersion", applicationVersionText);
        super.onSaveInstanceState(bundle);
    }

    protected void initialize() {

        // Created before synchronizeAll starts further down, because MyHandlerCallback forwards to
        // this handler.
        this.splashHandler = new Handler(Looper.getMainLooper(), new IncomingHandlerCallback());

        // Example: a diffLastSync result of 8 sets the time-out flag; 6 leaves it false.
        if (Tools.diffLastSync(context) >= 7) {
            this.SYNC_TIME_OUT = true;
        }

        if (imageviewTips != null) {
            // getTipRequest may return null. result.toString() then throws inside the try, so the
            // tip image is never made visible and only an error is logged.
            Observable.Companion.fromCallable(this::getTipRequest, result -> {
                try {
                    Debug.d(TAG, "result = " + result.toString());
                    Glide.with(context)
                            .load(result.getString("url"))
                            .into(imageviewTips);
                    imageviewTips.setVisibility(View.VISIBLE);
                } catch (Exception exception) {
                    Debug.e(TAG, "Exception = " + exception.getMessage());
                }
                return null;
            }, throwable -> {
                Debug.e(TAG, "Throwable " + throwable.getMessage());
                return null;
            });
        }

        // A logged-in user goes through the full synchronization, which reports to handler.
        // Otherwise HomeActivity opens after a fixed 3000 ms delay.
        if (LoginActivity.isLogged(context)) {
            // Load databases
            MyApplication.getInstance().getDatabase();
            MyApplication.getInstance().getTracing();

            DisplayScreenManager.init(context);
            syncThread = Synchronization.synchronizeAll(context, handler);
        } else {
            splashHandler.sendMessageDelayed(msg, 3000);
        }
    }

    /**
     * Builds the tip URL from the reseller ID, the activity ID and the lowercased country code,
     * and returns the server's JSON reply. It returns null when the activity ID is 0 or less, or
     * when any step throws. Example: reseller 12, activity 3 and country FR give
     * ?id_resaler=12&id_activity=3&lang=fr.
     */
    private JSONObject getTipRequest() {
        String countryCode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = getResources().getConfiguration().getLocales().get(0).getCountry();
            Debug.d(TAG, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.N");
        } else {
            //noinspection deprecation
            countryCode = getResources().getConfiguration().locale.getCountry();
            Debug.d(TAG, "Build.VERSION.SDK_INT < Build.VERSION_CODES.N");
        }

        // A locale with no country part falls back to fr.
        if (countryCode.isEmpty()) {
            countryCode = "fr";
        }
        MyHttpConnection myHttpConnection = new MyHttpConnection(context);
        final ContentValues cv = new ContentValues();
        Debug.d(TAG, countryCode);

        try {
            int id_activity = MerchantAccount.Companion.getInstance().getIdActivity();
            long id_resaler = MerchantAccount.Companion.getInstance().getResaler().getId();
            if (id_activity > 0) {
                return myHttpConnection.launchURLRequest("http://pos-vendor.example/imgs/tips_pictures/?id_resaler=" + id_resaler + "&id_activity=" + id_activity + "&lang=" + countryCode.toLowerCase(), cv);
            }
        } catch (Exception exception) {
            Debug.e(TAG, "Exception = " + exception.getMessage());
        }

        return null;
    }

    /* incomingHandler */
    private class IncomingHandlerCallback implements Handler.Callback {
        public IncomingHandlerCallback() {
            super();
        }

        @Override
        public boolean handleMessage(Message msg) {
            // Only code 0 leaves the splash; every other code is consumed and ignored.
            if (msg.what == 0) {
                Intent intent = new Intent(context, HomeActivity.class);
                context.startActivity(intent);
                context.finish();
            }
            return true;
        }

    }

    /**
     * Interprets synchronization messages. Code 11 puts a string resource ID, carried in obj as an
     * Integer, into the status text. Code 2 skips the orderables step. Any other code runs
     * InitOrderablesTask before moving on.
     */
    private class MyHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 11) {
                Debug.d(TAG, "SHOW_MESSAGE");
                lastTextView.setText((int) msg.obj);
            } else if (SYNC_TIME_OUT && msg.what != 2) {
                AlertView.showAlert(null,
                        getString(R.string.error_time_out_synchronize),
                        context, () -> {
                            context.finish();
                            return null;
                        });
            } else {
                lastTextView.setText(R.string.is_handling);

                if (msg.what != 2) {
                    // onSuccess forwards the shared msg to splashHandler with no delay; this is
                    // the only way out of this branch.
                    new InitOrderablesTask(context, false) {


                        @Override
                        public void onSuccess() {
                            splashHandler.sendMessageDelayed(SplashFragment.this.msg, 0);
                        }
                    };
                } else {
                    splashHandler.sendMessageDelayed(SplashFragment.this.msg, 0);
                }
            }
            return true;
        }


    }
}
