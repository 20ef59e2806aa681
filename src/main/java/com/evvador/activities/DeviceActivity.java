/*
 * Builds the device settings screen as tabs, each of which swaps one fragment into the device
 * container. Each tab carries a TAB_ constant as its tag, and show maps that tag, not the tab's
 * position, to the fragment it creates. The recycler tabs are added only for the account options
 * that enable them. Across a recreation, only the selected position is saved.
 */
package com.evvador.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.evvador.R;
import com.evvador.database.AccountHelper;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.fragments.devices.EditCashSpeedFragment;
import com.evvador.fragments.devices.EditGloryFragment;
import com.evvador.fragments.devices.EditPaymentTerminalFragment;
import com.evvador.fragments.devices.EditPrinterFragment;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

/**
 * Settings of the devices plugged to this till, one tab per device kind: the printers (first, as
 * Home's "Printers" opens this screen), the payment terminals, and the cash recycler of the
 * account option (Cashspeed, CashKeeper, CashMag or Glory).
 */
public class DeviceActivity extends MyAppCompatActivity {

    private static final String TAG = "DeviceActivity";

    /**
     * These values are tags, not positions: the printers tab is added first yet tagged 3.
     */
    private static final int TAB_PAYMENT_TERMINALS = 0;
    private static final int TAB_CASHSPEED = 1;
    private static final int TAB_GLORY = 2;
    private static final int TAB_PRINTERS = 3;

    private static final String STATE_SELECTED_TAB = "selected_tab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.datascreens_devices);
        }

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.screens_printers).setTag(TAB_PRINTERS));
        tabs.addTab(tabs.newTab().setText(R.string.datascreens_payment_terminals).setTag(TAB_PAYMENT_TERMINALS));
        // Cashspeed, CashKeeper and CashMag all open the same EditCashSpeedFragment; when the
        // Glory option is also present, two tabs carry the same label.
        if (MerchantAccount.Companion.getInstance().hasOption(AccountHelper.CASHSPEED_RECYCLER_GESTION) || MerchantAccount.Companion.getInstance().hasOption(AccountHelper.CASHKEEPER_RECYCLER_GESTION)
                || MerchantAccount.Companion.getInstance().hasOption(AccountHelper.CASHMAG_RECYCLER_GESTION))
            tabs.addTab(tabs.newTab().setText(R.string.datascreens_cash_recycler).setTag(TAB_CASHSPEED));
        if (MerchantAccount.Companion.getInstance().hasOption(AccountHelper.GLORY_RECYCLER_GESTION))
            tabs.addTab(tabs.newTab().setText(R.string.datascreens_cash_recycler).setTag(TAB_GLORY));

        if (savedInstanceState != null) {
            // The saved value is a position, so it points to the same tab only while the same set
            // of tabs is added.
            TabLayout.Tab selected = tabs.getTabAt(savedInstanceState.getInt(STATE_SELECTED_TAB, 0));
            if (selected != null)
                selected.select();
        }

        // Attached after the restored selection, so restoring does not create a fresh fragment
        // over the one the fragment manager brings back.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                show((int) tab.getTag());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // On a first start, the printers tab is already selected as the first tab added, so its
        // fragment is shown here directly.
        if (savedInstanceState == null)
            show(TAB_PRINTERS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TabLayout tabs = findViewById(R.id.tabs);
        outState.putInt(STATE_SELECTED_TAB, tabs.getSelectedTabPosition());
    }

    private void show(int tab) {
        Fragment fragment;
        switch (tab) {
            case TAB_CASHSPEED:
                fragment = new EditCashSpeedFragment();
                break;
            case TAB_GLORY:
                fragment = new EditGloryFragment();
                break;
            case TAB_PRINTERS:
                fragment = new EditPrinterFragment();
                break;
            // Any other tag, TAB_PAYMENT_TERMINALS included, falls here.
            default:
                fragment = new EditPaymentTerminalFragment();
                break;
        }
        // replace drops the previous device fragment, so only one tab's settings live at a time.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.device_container, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen directly.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
