/*
 * Drives an Ingenico payment terminal through the PCL library: pairing through PclUtilities,
 * starting and binding PclService, running card transactions and printing bitmaps on the
 * terminal's printer. setDevice runs the whole lifecycle in order (activate companion, unbind,
 * stop, start, rebind), and the flags mServiceStarted and mBound make each step skip when it is
 * already in the wanted state. The service reference arrives asynchronously through
 * PclServiceConnection, so until the connection is made, transaction returns null and printing
 * reports failure. Bitmap printing runs through Observable and reports back through success and
 * error runnables.
 */
package com.evvador.ingenico;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.widget.Toast;

import com.evvador.R;
import com.evvador.asynctask.coroutines.Observable;
import com.evvador.datas.MyPrinter;
import com.evvador.printing.DevicePrinter;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.branono.devicerecognizer.POSDevices;
import com.ingenico.pclservice.IPclService;
import com.ingenico.pclservice.PclService;
import com.ingenico.pclservice.TransactionIn;
import com.ingenico.pclservice.TransactionOut;
import com.ingenico.pclutilities.PclUtilities;

import java.util.HashSet;
import java.util.Set;

import kotlin.Unit;

public class IngenicoManager {
    /**
     * Debug
     */
    public static final String TAG = "IngenicoManager";
    public static final String COMMENT = "INGENICO_TRANSACTION";
    /**
     * Number of dash characters horizontalLine produces, so the result is always 24 characters
     * long.
     */
    public static final int STANDARD_WIDTH = 24;
    /**
     * ISO 4217 numeric currency code for the euro, sent with every transaction.
     */
    public static final String EURO = "978";

    /**
     * Passed to PclService as the FILE_NAME extra. The constructor passes the same literal to
     * PclUtilities.
     */
    public static final String fileName = "pairing_addr.txt";

    /**
     * Static, so every new instance overwrites it with its own application's package name.
     */
    public static String packageName;
    protected Context ctx;
    /**
     * Assigned and cleared only by PclServiceConnection callbacks. It is null until the binding
     * completes.
     */
    public IPclService mPclService = null;
    /**
     * First taken from bindService's return value, then set again when the connection arrives or
     * drops.
     */
    protected boolean mBound = false;
    private boolean mServiceStarted = false;
    /**
     * True only while doTransaction is running, and reset even when that call throws.
     */
    public boolean isHandlingTransaction = false;
    public PclUtilities mPclUtil;   // Handles Bluetooth pairing stuff
    private MyPrinter device;
    private PclServiceConnection mServiceConnection;

    public IngenicoManager(Context ctx) {
        Debug.d(TAG, "IngenicoManager is called");
        this.ctx = ctx;
        // The package name and the pairing file name go to both PclUtilities and the service
        // Intents.
        packageName = ctx.getApplicationContext().getPackageName();

        // On PAX E or Solralio devices mPclUtil stays null, so activePcl() does nothing and
        // getDevices() returns an empty set.
        if(!(POSDevices.INSTANCE.isPaxE() || POSDevices.INSTANCE.isSolralio())){

            Debug.d(TAG, "PclUtilities is called");

            mPclUtil = new PclUtilities(ctx, packageName, "pairing_addr.txt");
        }
    }

    /**
     * Unbinding before stopping matters: Android does not destroy a started service while a client
     * is still bound with BIND_AUTO_CREATE. Without it, stop and start would keep the old service
     * instead of restarting it for the new device.
     */
    public void setDevice(MyPrinter device) {
        Debug.d(TAG, "setDevice() is called");
        this.device = device;

        activePcl();

        releaseService();

        stopPclService();

        startPclService();

        initService();
    }

    private void startPclService() {
        // The flag is set only when startService returns a component name, so a failed start is
        // tried again on the next call.
        if(!mServiceStarted) {
            Debug.d(TAG, "startPclService() is called");
            Intent i = new Intent(ctx, PclService.class);
            i.putExtra("PACKAGE_NAME", packageName);
            i.putExtra("FILE_NAME", fileName);
            // Get a handle on the service and stash it for later use
            if(ctx.getApplicationContext().startService(i) != null)
                mServiceStarted = true;
        }
    }

    private void initService() {
        if(!mBound) {
            Debug.d(TAG, "initService() is called");
            mServiceConnection = new PclServiceConnection();
            Intent i = new Intent(ctx, PclService.class);
            i.putExtra("PACKAGE_NAME", packageName);
            i.putExtra("FILE_NAME", fileName);
            // True here only means the bind was accepted; mPclService stays null until
            // onServiceConnected runs.
            mBound = ctx.getApplicationContext().bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void activePcl() {
        // Does nothing without a device or on PAX E and Solralio devices, where mPclUtil is never
        // created.
        if(device != null && mPclUtil != null) {
            try {
                Debug.d(TAG, "activePcl() is called");
                Debug.d(TAG, device.address);
                // Only Bluetooth-connected devices are activated; other connection modes skip
                // straight to the service restart.
                if(device.connection.equals(DevicePrinter.ConnectionMode.Bluetooth.toString())) {
                    Debug.d(TAG, "ActivateCompanion() is called");
                    int ret = mPclUtil.ActivateCompanion(device.address);
                    Debug.d(TAG, "ActivateCompanion() = " + ret);
                    // A return value of 0 from ActivateCompanion is treated as failure and shown
                    // to the user as a toast.
                    if (ret == 0) {
                        Debug.d(TAG, "ActivateCompanion failure");
                        Toast.makeText(ctx.getApplicationContext(), R.string.error_connecting_to_terminal_ingenico_tpe, Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                Toast.makeText(ctx.getApplicationContext(), R.string.error_connecting_to_terminal_ingenico_tpe, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public MyPrinter getDevice() {
        if(device == null)
            Debug.d(TAG, "getDevice == null");
        return device;
    }

    public void releaseService() {
        // The stored connection object is needed, because unbindService must receive the same
        // instance that was bound.
        if(mBound) {
            Debug.d(TAG, "releaseService() is called");
            ctx.getApplicationContext().unbindService(mServiceConnection);
            mBound = false;
        }
    }

    public TransactionOut transaction(float amount) {

        TransactionIn transactionIn = new TransactionIn();
        TransactionOut transactionOut = new TransactionOut();

        // The sign is dropped here and carried by the operation code instead. For example, a
        // refund of -5 sends the same amount string as a sale of 5, but with operation "D".
        String amountStr = String.valueOf(Math.abs(Tools.getAmountInt(amount)));

		transactionIn.setAmount(amountStr);
        transactionIn.setCurrencyCode(IngenicoManager.EURO);

        // Only strictly positive amounts become "C", so zero is sent as "D".
        transactionIn.setOperation(amount > 0 ? "C" : "D");
        transactionIn.setTermNum("58");

        /* AUTHORIZATION */
        transactionIn.setAuthorizationType("2");

        /* 0- Pas de contrôle de chèque / 1- Contrôle de chèque avec Scoring / 2- Contrôle de chèque simple*/
        transactionIn.setCtrlCheque("2");
        transactionIn.setUserData1("");

        Debug.d(TAG, "Amount:"+ transactionIn.getAmount());
        Debug.d(TAG, "Currency:"+ transactionIn.getCurrencyCode());
        Debug.d(TAG, "Operation:"+ transactionIn.getOperation());
        Debug.d(TAG, "TermNum:"+ transactionIn.getTermNum());
        Debug.d(TAG, "AuthoType:"+ transactionIn.getAuthorizationType());
        Debug.d(TAG, "CtrlCheque:"+ transactionIn.getCtrlCheque());
        Debug.d(TAG, "UserData:"+ transactionIn.getUserData1());

        // Stays false when the service is not bound, which makes the method return null without
        // contacting the terminal.
        boolean ret = false;
        try {
            if(mPclService != null) {
                isHandlingTransaction = true;
                Debug.d(TAG, "doTransaction is called");
                ret = mPclService.doTransaction(transactionIn, transactionOut);
                isHandlingTransaction = false;
            }

            Debug.d(TAG, "doInBackground is called / ret = " + ret);
        } catch (Exception e) {
            // Needed because the reset at the end of the try is skipped when doTransaction throws.
            isHandlingTransaction = false;
            Debug.e(TAG, "Exception = " + e.getMessage());
        }

        if(ret) {

            Debug.d(TAG, "getC3Error = " + transactionOut.getC3Error());

            // The output is returned only when the service call succeeded and the C3 error code is
            // exactly "0000"; any other code gives null.
            if(transactionOut.getC3Error().equals("0000")){
                Debug.d(TAG, "transOut.getAmount:" + transactionOut.getAmount());
                Debug.d(TAG, "transOut.getCurrencyCode:" + transactionOut.getCurrencyCode());
                Debug.d(TAG, "transOut.getUserData:" + transactionOut.getUserData());
                Debug.d(TAG, "transOut.getFFU:" + transactionOut.getFFU());
                Debug.d(TAG, "transOut.getTerminalNumber:" + transactionOut.getTerminalNumber());
                Debug.d(TAG, "transOut.getLength:" + transactionOut.getLength());

                return transactionOut;
            }
        }

        return null;

    }

    /**
     * Retourne la liste des périphriques bluetooth appairés.
     *
     * @return Set<BluetoothDevice> - La liste des périphriques bluetooth appairés
     */
    public Set<BluetoothDevice> getDevices() {
        // Never returns null: the set is empty when mPclUtil was not created or when no companions
        // are paired.
        Set<BluetoothDevice> btDevices = new HashSet<>();
        Set<PclUtilities.BluetoothCompanion> btComps = null;
        if(mPclUtil != null) {
            btComps = mPclUtil.GetPairedCompanions();
            if(btComps != null) {
                Debug.d(TAG, "getDevices btComps size = " + btComps.size());
                if(btComps.size() > 0) {
                    for (PclUtilities.BluetoothCompanion btComp : btComps) {
                        btDevices.add(btComp.getBluetoothDevice());
                    }
                }
            }
        }

        return btDevices;
    }

    /**
     * Stops the PclService
     */
    public void stopPclService() {
        if(mServiceStarted) {
            Intent i = new Intent(ctx, PclService.class);
            // The flag is cleared only when stopService reports that a running service was
            // stopped.
            if(ctx.stopService(i))
                mServiceStarted = false;
        }
    }

    /**
     * Prints an object represented by an Bitmap.
     *
     * @param objectToBePrinted The Bitmap object to be printed.
     * @param result Result buffer passed to the service.
     * @return true if the service printed the bitmap, false otherwise.
     */
    private boolean printBitmapObject(Bitmap objectToBePrinted, byte[] result) {
        boolean ret = false;
        if(mPclService != null) {
            // Pending service messages are flushed before the bitmap is sent, and the result
            // buffer is filled by the service.
            mPclService.flushMessages();
            ret = mPclService.printBitmapObject(objectToBePrinted, result);
            Debug.d(TAG, "printText = " + ret);
        }

        return ret;
    }

    private boolean openPrinter(byte[] result) {
        return setPrinterActivation(true, result);
    }

    private boolean closePrinter(byte[] result) {
        return setPrinterActivation(false, result);
    }

    private boolean setPrinterActivation(boolean active, byte[] result) {
        boolean ret = false;
        // Without a bound service, both opening and closing report false.
        if(mPclService != null) {
            if (active) {
                ret = false;
                Debug.d(TAG, "setPrinterActivation result = " + ret);
                ret = mPclService.openPrinter(result);
            } else {
                ret = mPclService.closePrinter(result);
            }
        }

        Debug.d(TAG, "setPrinterActivation result = " + ret);
        return ret;
    }

    public String horizontalLine() {
        StringBuilder horizontalLine = new StringBuilder();
        for (int orderChar = 0; orderChar < STANDARD_WIDTH; orderChar++) {
            horizontalLine.append("-");
        }
        return horizontalLine.toString();
    }

    public void bitmap(Bitmap bitmap, Runnable runnable, Runnable errRunnable) {
        Debug.e(TAG, "bitmap() is called");
        // A one-byte buffer is allocated for the service's print result. The work runs off this
        // call, so the method returns before printing finishes.
        PrintBitmapTask pt = new PrintBitmapTask(new byte[1], bitmap, runnable, errRunnable);
        pt.execute();
    }

    private class PrintBitmapTask {

        private final byte[] mResult;
        private final Bitmap bitmap;
        private final Runnable runnable;
        private final Runnable errRunnable;

        PrintBitmapTask(byte[] b, Bitmap bitmap, Runnable runnable, Runnable errRunnable) {
            this.bitmap = bitmap;
            this.mResult = b;
            this.runnable = runnable;
            this.errRunnable = errRunnable;
        }

        public void execute() {
            // By their signatures, doInBackground produces the Boolean that onPostExecute takes to
            // pick which runnable to run.
            Observable.Companion.fromCallable(this::doInBackground, this::onPostExecute);
        }

        protected Boolean doInBackground() {
            Debug.d(TAG, "doInBackground is called");

            // Opening and closing share this buffer, which is separate from mResult, the buffer
            // that receives the print result.
            byte[] printerResult = new byte[1];

            // Try to open the printer.
            boolean success = openPrinter(printerResult);

            // Check whether the printer has been opened.
            if (success) {
                Debug.d(TAG, "openPrinter successfull");
                // Send the bitmap to the printer.
                success = printBitmapObject(bitmap, mResult);
                // The printer is closed only if it was opened, and the close result is ignored, so
                // success reflects only the print.
                closePrinter(printerResult);
            }
            return success;
        }

        /**
         * Returns Unit for the Kotlin callback type; null is returned in its place, and both
         * runnables must be non-null.
         */
        protected Unit onPostExecute(Boolean success) {
            if(success)
                runnable.run();
            else
                errRunnable.run();
            return null;
        }
    }

    private class PclServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Debug.d(TAG, "onServiceConnected() is called");

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            mPclService = ((PclService.LocalBinder) service).getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Debug.d(TAG, "onServiceDisconnected() is called");
            // Clearing the reference makes transaction and printing fail fast until the service
            // reconnects.
            mPclService = null;
            mBound = false;
        }
    }
}
