package com.evvador.activities;

import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evvador.asynctask.BroadcastBarCodeReaderMPOP;
import com.evvador.broadcasts.MessagingBroadcastReceiver;
import com.evvador.datas.NoteTicket;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.manager.OrientationManager;
import com.evvador.manager.ResponsiveMenuManager;
import com.evvador.manager.ScannerManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.presentations.SplashPresentationManager;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.branono.devicerecognizer.POSDevices;
import com.paxmodule.IScannerHwTester;

public abstract class MyAppCompatActivity extends AppCompatActivity {

    protected static String TAG = "MyAppCompatActivity";
    private ProgressDialog progressDialog;

    protected SplashPresentationManager splashPresentationManager;

    protected Activity myContext;

    public NoteTicket ticketToEdit = null;

    public NoteTicket getTicket() {
        return ticketToEdit;
    }

    public ProgressDialog getProgressDialog() {
        if(progressDialog == null) {
            progressDialog = new ProgressDialog(this, null);
        }

        return progressDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myContext = this;

        Debug.d(TAG, "onCreate() is called");
        progressDialog = new ProgressDialog(this, null);

        // Empêche la mise en veille de l'écran
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set orientation
        setOrientation();

        //////////////////// Ajout connection au SDK Star  si boitier est MPOP ///////////////////////////////////
        if (MyApplication.getInstance().getStarManager() != null) {
            receiverMpopSignal = new BroadcastBarCodeReaderMPOP(this);
        }
        //////////////////// Fin ajout connection au SDK Star  si boitier est MPOP //
        // Ajout du broadcast pour écoute des commandes MultiPos
        mMessageNewOrderReceiver = new MessagingBroadcastReceiver(this);

    }
    public ResponsiveMenuManager createResponsiveOptionsMenu(Menu menu, int menuLayoutId) {
        ResponsiveMenuManager menuManager = new ResponsiveMenuManager(this);
        menuManager.inflate(menuLayoutId, menu);
        return menuManager;
    }

    /**
     * Définit l'orientation de l'application selon la résolution de l'écran (720p).
     */
    public void setOrientation() {

        Debug.d(TAG, "setOrientation() is called");

        if(OrientationManager.isLandscape720p(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


    }

    @Nullable private Handler autoLogoutHandler;
    @Nullable private Runnable autoLogoutRunnable;
    public void cancelAutoLogOutHandler() {
        Debug.d(TAG, "cancelAutoLogOutHandler() is called");
        if(autoLogoutHandler != null && autoLogoutRunnable != null) {
            Debug.d(TAG, "autoLogoutHandler != null && autoLogoutRunnable != null");
            autoLogoutHandler.removeCallbacks(autoLogoutRunnable);
            autoLogoutHandler = null;
            autoLogoutRunnable = null;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        cancelAutoLogOutHandler();

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onStart() {

        super.onStart();

        Debug.d(TAG, "onStart() is called");

        // Handler for automatic disconnect (logout)
        try {
            // Elle doit impérativement implémentée AutomaticLogOutInterface
            AutomaticLogOutInterface parentActivity = (AutomaticLogOutInterface) this;

            if(MyApplication.getInstance().getUserLogManager().getLoggedOperator() != null) {
                int timeForAutomaticLogOut = Integer.parseInt(LocalPreferenceManager.getInstance(this)
                        .getString(LocalPreferenceConstant.AUTOMATIC_LOGOUT, "0"));
                if (timeForAutomaticLogOut > 0) {
                    // Create handler
                    autoLogoutHandler = new Handler(Looper.getMainLooper());

                    // Create Runnable for this handler
                    autoLogoutRunnable = () -> parentActivity._logIn();

                    // Post it with delay (seconds to ms)
                    autoLogoutHandler.postDelayed(autoLogoutRunnable, timeForAutomaticLogOut * 1000);
                }
            }

        } catch (ClassCastException e) {
            Debug.e(TAG, "ClassCastException " + e.getMessage());
        }

        if(MyApplication.getInstance().isCoinAcceptorActivated(this)) {
            MyApplication.getInstance().setInitHandlerCoinAcceptor(this);
        }
        scanner = new ScannerManager();
    }

    @Override
    public void onStop() {
        super.onStop();

        if(splashPresentationManager != null)
            splashPresentationManager.updatePresentation(false);

    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            if(!(this instanceof HomeActivity)
            && !(this instanceof DragActivity)
            && !(this instanceof TakeNoteActivity)
            && !(this instanceof TakeOrderActivity)
            && !(this instanceof MovementActivity)
            && !(this instanceof TakeOrderPaymentActivity)
            && !(this instanceof AdvancePaymentActivity)
            && !(this instanceof GiftCheckCashActivity)){
                if (splashPresentationManager == null)
                    splashPresentationManager = new SplashPresentationManager(this);
                splashPresentationManager.updatePresentation(true);
            } else {
                Debug.d(TAG, "instanceof");
            }



        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        // enregistre le broadcast des nouvelles commandes MultiPos
        try {
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(mMessageNewOrderReceiver,
                            new IntentFilter("New_Order_Intent"));
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        //////////////////////////////////// Ajout écoute lecture QRcode sur MPOP ///////////////////////////////////
        try {
            if(receiverMpopSignal != null) {
                ContextCompat.registerReceiver(this, receiverMpopSignal, new IntentFilter("com.service.BarCodeReaderMPOP"), ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        //////////////////////////////////// Fin Ajout écoute lecture QRcode sur MPOP ///////////////////////////////////
    }



    @Override
    public void onPause() {

        // Unregister receivers
        Debug.d(TAG, "onPause() is called");

        // Stop Handler
        cancelAutoLogOutHandler();

        // désenregistre le broadcast des nouvelles commandes MultiPos
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageNewOrderReceiver);
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        //////////////////////////////////// Ajout écoute lecture QRcode sur MPOP ///////////////////////////////////
        try {
            if(receiverMpopSignal != null) {
                unregisterReceiver(receiverMpopSignal);
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }
        //////////////////////////////////// Fin Ajout écoute lecture QRcode sur MPOP ///////////////////////////////////

        // Super on pause
        super.onPause();
    }

    private ScannerManager scanner;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Debug.d(TAG, "onKeyDown / keyCode = " + keyCode);


        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            return super.onKeyDown(keyCode, event);

        } else if ((keyCode == KeyEvent.KEYCODE_MENU)) {

            return super.onKeyDown(keyCode, event);
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            Debug.d(TAG, "dispatchKeyEvent / KeyEvent = KEYCODE_ENTER");
            dispatchBarCode();
            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_TAB) {
            Debug.d(TAG, "dispatchKeyEvent / KeyEvent = KEYCODE_TAB");
            dispatchBarCode();
            return false;
        }
        return super.dispatchKeyEvent(event);
    }

    private void dispatchBarCode() {
        String sequence = scanner.getSequence().toString();
        scanner.reset();

        // On appelle la méthode _handleBarCode du BarcodeHandlerInterface.
        // Peut déclencher ClassCastException, donc on capture...
        try {
            if(!sequence.isEmpty())
                ((BarcodeHandlerInterface) this)._handleBarCode(sequence);
        } catch (ClassCastException e) {
            Debug.e(TAG, "ClassCastException " + e.getMessage());
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        Debug.d(TAG, "onKeyUp / keyCode = " + keyCode);

        if (keyCode == 138 && POSDevices.INSTANCE.isPaxA920Pro()) {
            try {
                // Check to avoid casting into a random class
                ((BarcodeHandlerInterface) myContext).toString();
                IScannerHwTester scanner = new IScannerHwTester(this) {
                    @Override
                    public void onRead(String data) {
                        Debug.d(MyAppCompatActivity.TAG, "onRead = " + data);

                        MyAppCompatActivity.this.runOnUiThread(() -> {
                            // On appelle la méthode _handleBarCode du BarcodeHandlerInterface.
                            // Peut déclencher ClassCastException, donc on capture...
                            if(!data.isEmpty()) {
                                try {
                                    ((BarcodeHandlerInterface) MyAppCompatActivity.this.myContext)._handleBarCode(data);
                                } catch (ClassCastException e) {
                                    Debug.e(MyAppCompatActivity.TAG, "ClassCastException " + e.getMessage());
                                }
                            }
                        });
                    }
                };
                scanner.start();
            } catch (ClassCastException e) {
                Debug.e(TAG, "ClassCastException " + e.getMessage());
            }
        }

        try {
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {

                return super.onKeyUp(keyCode, event);

            } else if ((keyCode == KeyEvent.KEYCODE_MENU)) {

                return super.onKeyUp(keyCode, event);
            } else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP){

                try {
                    ((VolumeHandlerInterface) this)._handleVolume(keyCode);
                } catch (ClassCastException e) {
                    Debug.e(TAG, "ClassCastException " + e.getMessage());
                }
            } else {
                // Accumule les caractères de la douchette jusqu'à TAB/ENTER
                if(keyCode == ScannerManager.H_TAB || keyCode == ScannerManager.ENTER) {

                    dispatchBarCode();
                } else if(event.getUnicodeChar() != '\u0000') {
                    char character = (char) event.getUnicodeChar();
                    Debug.d(TAG, "append : " + character);
                    scanner.getSequence().append(character);
                }
            }

        } catch (Exception e) {
            Debug.e(TAG, "Exception : " + e.getMessage());
        }

        return true;
    }

    ///////////////////////// MPOP EVENT /////////////////////////
    private MessagingBroadcastReceiver mMessageNewOrderReceiver = null;
    private BroadcastBarCodeReaderMPOP receiverMpopSignal = null;

    public void sendBarCodeDataMPOP(String value) {
        // On appelle la méthode _handleBarCode du BarcodeHandlerInterface.
        // Peut déclencher ClassCastException, donc on capture...
        Debug.e(TAG, "sendBarCodeDataMPOP");

        try {
            if(!value.isEmpty())
                ((BarcodeHandlerInterface) myContext)._handleBarCode(value);
        } catch (ClassCastException e) {
            Debug.e(TAG, "ClassCastException " + e.getMessage());
        }
    }
}
