/*
 * Displays a QR code of the multi-POS server's IP address, plus a grid of its current connections.
 * While the activity is resumed, a non-exported receiver listens for
 * "com.service.MultiPosServerService" broadcasts. Each broadcast carries a JSON extra, and the
 * receiver updates the QR image, the subtitle and the connection adapter from it. onResume also
 * asks the server service, when it exists, for its logging info.
 */
package com.evvador.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvador.R;
import com.evvador.adapter.MultiPOSPocketAdapter;
import com.evvador.preferences.GridSizeSettings;
import com.evvador.tools.Tools;
import com.evvador.utility.Debug;
import com.evvador.utility.MyApplication;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class MultiPosActivity extends MyAppCompatActivity {

    /**
     * The activity itself, kept because inside the receiver `this` refers to the receiver.
     */
    private Context mContext;
    public static String TAG = "MultiPosActivity";
    private RecyclerView pocketListView;
    private ImageView qrCodeImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multipos);

        mContext = this;

        MaterialToolbar toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.multipos) + " 19");
        }

        pocketListView = (RecyclerView) findViewById(R.id.pocketListView);
        // The number of grid columns comes from the grid size settings.
        GridLayoutManager glm = new GridLayoutManager(this, GridSizeSettings.getTPEColumns(this));
        glm.setOrientation(GridLayoutManager.VERTICAL);
        pocketListView.setLayoutManager(glm);

        qrCodeImage = (ImageView) findViewById(R.id.qrCodeImage);


        TextView qrText = (TextView) findViewById(R.id.qrCodeText);
        // The help text includes the device manufacturer and model and is rendered as HTML.
        String text =  getString(R.string.help_scan_multipos, Build.MANUFACTURER + " " + Build.MODEL);
        qrText.setText(Tools.fromHtml(text));
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debug.d(TAG, "onReceive multiPosServerService is called");

            String json = intent.getStringExtra("json");

            // Expects the "json" extra to hold a JSON object. Gson parses it into a generic
            // element and then reads it as an object.
            JsonObject json_get = new GsonBuilder().create().fromJson(json, JsonElement.class).getAsJsonObject();

            if (json_get.has("ip")) {

                // Récupération des IpAddresses
                String ip_address = json_get.get("ip").getAsString();

                // On masque l'image
                qrCodeImage.setVisibility(View.GONE);

                // The image was hidden just above, so an empty "ip" leaves no outdated code on
                // screen. Only a non-empty address shows it again.
                if (!ip_address.isEmpty()) {

                    // On réaffiche l'image
                    qrCodeImage.setVisibility(View.VISIBLE);

                    // On affiche les IP Address dans le subtitle

                            if (getSupportActionBar() != null)

                                getSupportActionBar().setSubtitle(json_get.get("ip").getAsString());

                    MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                    try {
                        // Encodes the address text as a 200 by 200 QR matrix. On a WriterException
                        // the error is only logged, and the image keeps its previous bitmap.
                        BitMatrix bitMatrix = multiFormatWriter.encode(ip_address, BarcodeFormat.QR_CODE, 200, 200);
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
                        qrCodeImage.setImageBitmap(bitmap);
                    } catch (WriterException e) {
                        Debug.e(TAG, "WriterException " + e.getMessage());
                    }
                }
            }

            // On every broadcast, whether or not it has an "ip", a new adapter is built over the
            // service's current connections.
            if(MyApplication.getInstance().getMultiposServerService().getConns() != null) {

                MultiPOSPocketAdapter adapter = new MultiPOSPocketAdapter(mContext, MyApplication.getInstance().getMultiposServerService().getConns());
                pocketListView.setAdapter(adapter);


            }
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();

        // Registered on every resume and not exported, so only broadcasts from this app reach it.
        ContextCompat.registerReceiver(this, this.receiver, new IntentFilter("com.service.MultiPosServerService"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // When the server service is null, nothing is requested.
        if(MyApplication.getInstance().getMultiposServerService() != null) MyApplication.getInstance().getMultiposServerService().displayLoggingInfo();

    }

    @Override
    public void onPause()
    {
        // Unregisters the receiver registered in onResume, keeping the register and unregister
        // calls paired.
        if(receiver != null) this.unregisterReceiver(this.receiver);

        super.onPause();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up acts as back, and every item is reported as handled.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }
}
