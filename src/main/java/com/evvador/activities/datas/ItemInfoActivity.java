/*
 * Shows the merchant account and the point of sale of this device through data binding. bind()
 * reads both from shared instances, so calling it again picks up whatever the last synchronization
 * stored. The sync menu runs getAssociedPointOfSale on a background thread, then dismisses the
 * progress dialog and rebinds on the main thread.
 */
package com.evvador.activities.datas;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import androidx.databinding.DataBindingUtil;

import com.evvador.R;
import com.evvador.activities.MyAppCompatActivity;
import com.evvador.databinding.ActivityMyDatasInformationsBinding;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.dialogs.ProgressDialog;
import com.evvador.http.MyHttpConnection;
import com.evvador.http.Synchronization;
import com.evvador.utility.MyApplication;

/**
 * The account and the point of sale this device belongs to, as the last synchronization saved
 * them. The sync menu asks the back office for the point of sale again.
 */
public class ItemInfoActivity extends MyAppCompatActivity {

    private static final String TAG = "ItemInfoActivity";

    private ActivityMyDatasInformationsBinding binding;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_my_datas_informations);
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.my_point_of_sale);
        }
        // The dialog is created once with its title; each synchronize() only shows it.
        progressDialog = new ProgressDialog(this, getString(R.string.synchronization_in_progress));
        bind();
    }

    /**
     * Reads the current shared values every time, which is why synchronize() calls it again after
     * the request.
     */
    private void bind() {
        binding.setMerchantAccount(MerchantAccount.Companion.getInstance());
        binding.setPointOfSale(MyApplication.getPointOfSaleInfos());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createResponsiveOptionsMenu(menu, R.menu.menu_sync);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_synchronize) {
            synchronize();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * getAssociedPointOfSale stores the reply and reloads the shared point-of-sale information,
     * the screen is bound again on the main thread.
     */
    private void synchronize() {
        progressDialog.show();
        Handler main = new Handler(Looper.getMainLooper());
        // The network call runs off the main thread; the Handler built before it carries the
        // result back.
        new Thread() {
            @Override
            public void run() {
                Synchronization.getAssociedPointOfSale(ItemInfoActivity.this, new MyHttpConnection(ItemInfoActivity.this));
                // Views are only touched on the main thread, and the screen is rebound whether or
                // not the call succeeded.
                main.post(() -> {
                    // Checked first, so the dialog is only dismissed while it is still on screen.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    bind();
                });
            }
        }.start();
    }
}
