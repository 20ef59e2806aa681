package com.evvador.asynctask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evvador.activities.MyAppCompatActivity;
import com.evvador.utility.Debug;

/**
 * Receives the barcodes read by the Star mPOP scanner (in-app broadcast {@link #ACTION}, the code
 * in the extra {@link #EXTRA_DATA}) and hands them to the activity.
 */
public class BroadcastBarCodeReaderMPOP extends BroadcastReceiver {

    public static final String TAG = "BroadcastBarCodeReaderMPOP";

    public static final String ACTION = "com.service.BarCodeReaderMPOP";
    public static final String EXTRA_DATA = "data";

    private final MyAppCompatActivity activity;

    public BroadcastBarCodeReaderMPOP(MyAppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction()))
            return;
        String data = intent.getStringExtra(EXTRA_DATA);
        Debug.d(TAG, "onReceive / data = " + data);
        if (data != null)
            activity.sendBarCodeDataMPOP(data.trim());
    }
}
