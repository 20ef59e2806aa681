/*
 * Decides whether card reading is possible and manages NFC foreground dispatch for one activity.
 * isNFCAvailable and isCashlessNFCAvailable are static checks. WriteNFCModeOn registers an in-app
 * receiver built around an NfcFragment and routes tag discoveries to it as broadcasts, and
 * WriteNFCModeOff undoes both, so the two calls pair on the same instance. execute is the entry
 * point that shows NfcDialog.
 */
package com.evvador.tools.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evvador.activities.BarcodeHandlerInterface;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.evvador.utility.Debug;
import com.branono.devicerecognizer.POSDevices;

public class NfcManager {
    private static final String TAG = "NfcManager";

    private final Activity activity;
    /**
     * Set by WriteNFCModeOn and cleared by WriteNFCModeOff; it is the one receiver this instance
     * can unregister.
     */
    private NfcBroadcastReceiver broadcastReceiver;

    public NfcManager(Activity activity) throws ClassCastException {
        if (!(activity instanceof BarcodeHandlerInterface)
                || !(activity instanceof MyAppCompatActivity)) {
            throw new ClassCastException();
        }
        this.activity = activity;
    }

    /**
     * True only when the merchant account has the cashless option and isNFCAvailable also returns
     * true.
     */
    public static boolean isCashlessNFCAvailable(Context context) {
        Debug.d(TAG, "isCashlessNFCAvailable() is called");

        if(MerchantAccount.Companion.getInstance().hasCashlessOption()) {
            return isNFCAvailable(context);
        } else {
            return false;
        }
    }

    public static boolean isNFCAvailable(Context context) {
        Debug.d(TAG, "isNFCAvailable() is called");


        // Checks run in order. A configured PayBridge IP means reading goes over the network, so
        // the result is true without touching NFC hardware. A Sunmi T2 is always false, and other
        // devices consult the adapter.
        if(!LocalPreferenceManager.getInstance(context).getString(LocalPreferenceConstant.PROTOCOL_PAYBRIDGE_IP_ADDRESS, "").isEmpty()) {
            return true;
        } else {
            if(POSDevices.INSTANCE.isSunmiT2()) {
                return false;
            } else {

                try {
                    android.nfc.NfcManager manager = (android.nfc.NfcManager) context.getSystemService(Context.NFC_SERVICE);
                    NfcAdapter adapter = manager.getDefaultAdapter();

                    // PAX A920, PAX A50 and Solralio T650P count as available even when Android
                    // reports no NFC adapter. An exception, such as a missing NFC service, gives
                    // false.
                    return adapter != null || POSDevices.INSTANCE.isPaxA920() || POSDevices.INSTANCE.isPaxA50() || POSDevices.INSTANCE.isSolralioT650P();
                } catch (Exception e) {
                    Debug.e(TAG, "Exception " + e.getMessage());
                }
            }
        }

        return false;
    }

    /**
     * The receiver is registered before the adapter is checked, so it stays registered even when
     * false is returned. enableForegroundDispatch only works while the activity is in the
     * foreground.
     */
    public boolean WriteNFCModeOn(NfcFragment fragment) {
        Debug.d(TAG, "WriteNFCModeOn() is called");

        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

            broadcastReceiver = new NfcBroadcastReceiver(fragment);
            ContextCompat.registerReceiver(activity, broadcastReceiver, new IntentFilter("com.evvador.tools.nfc"), ContextCompat.RECEIVER_NOT_EXPORTED);

            if (adapter != null && adapter.isEnabled()) {
                Intent intent = new Intent("com.evvador.tools.nfc");
                // Setting the package makes the intent explicit. Android 14 and later require that
                // for a mutable PendingIntent, and it keeps the broadcast inside this app.
                intent.setPackage(activity.getPackageName());
                PendingIntent pending;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // FLAG_MUTABLE lets the system add the tag extras when it fires the broadcast,
                    // and Android 12 and later require an explicit mutability flag. Request code 0
                    // means repeated calls reuse one PendingIntent.
                    pending = PendingIntent.getBroadcast(activity, 0, intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE );

                } else {
                    pending = PendingIntent.getBroadcast(activity, 0, intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),  0);
                }

                // Null filters and tech lists send every discovered tag to the pending broadcast
                // while this activity is in the foreground.
                adapter.enableForegroundDispatch(activity, pending, null, null);

                Debug.d(TAG, "return true");

                return true;
            }
        } catch (Exception e) {
            Debug.e(TAG, "Exception " + e.getMessage());
        }

        Debug.d(TAG, "return false");

        return false;
    }

    public void WriteNFCModeOff() {
        try {
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

            if (adapter != null) {
                adapter.disableForegroundDispatch(activity);
            }

            // If WriteNFCModeOn never ran, or this method runs twice, unregisterReceiver throws
            // and the exception is only logged.
            activity.unregisterReceiver(broadcastReceiver);

            // erase from memory
            broadcastReceiver = null;
        } catch (Exception e) {
            Debug.e(TAG, e.getMessage());
        }
    }

    /**
     * A host that is not both BarcodeHandlerInterface and MyAppCompatActivity makes the
     * constructor throw. The exception is only printed, no dialog appears, and the callback is
     * never called.
     */
    public static void execute(AppCompatActivity activity, NfcCallback callback) {
        try {
            new NfcDialog(activity, callback).show(activity.getSupportFragmentManager(), "NFC_DIALOG");
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
}
