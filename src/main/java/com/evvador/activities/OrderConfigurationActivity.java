/*
 * Shows a three-tab order-configuration screen: order states, time slots and points of sale, each
 * hosted as a fragment in a ViewPager. The tab strip and the pager follow each other both ways,
 * one driven by the pager's page listener and the other by onTabSelected. The adapter stores every
 * fragment it creates or restores in an activity field. A single floating button reads the
 * selected tab and calls into the matching fragment, so its icon and action change with the tab.
 */
package com.evvador.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvador.R;
import com.evvador.fragments.OrderLevelConfigFragment;
import com.evvador.fragments.OrderPointOfSaleConfigFragment;
import com.evvador.fragments.OrderTimeSlotConfigFragment;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

public class OrderConfigurationActivity extends MyAppCompatActivity implements TabLayout.OnTabSelectedListener {

    public static final String TAG = "OrderConfiguration";
    protected Context ctx;
    protected String filter;
    protected Message msg = null;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private OrderLevelConfigFragment orderLevelConfigFragment;
    private OrderTimeSlotConfigFragment orderTimeSlotConfigFragment;
    private OrderPointOfSaleConfigFragment orderPointOfSaleConfigFragment;
    private FloatingActionButton floatingActionButton;

    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_configuration);
        ctx = this;

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.orders);
        getSupportActionBar().setSubtitle(R.string.configuration);

        floatingActionButton = findViewById(R.id.add);

        // The lambda reads tabLayout only when clicked, after onCreate has assigned it. Positions
        // follow the order the tabs are added: 0 order states, 1 time slots, 2 points of sale. The
        // first two tabs call editItem with null, and the points-of-sale tab calls
        // setMessagingTopics instead.
        floatingActionButton.setOnClickListener(view -> {
            if (tabLayout.getSelectedTabPosition() == 0) {
                orderLevelConfigFragment.editItem(null);
            }
            else if (tabLayout.getSelectedTabPosition() == 1) {
                orderTimeSlotConfigFragment.editItem(null);
            }
            else if (tabLayout.getSelectedTabPosition() == 2) {
                orderPointOfSaleConfigFragment.setMessagingTopics();
            }
        });

        tabLayout = findViewById(R.id.tabs);
        // Tabs must be added before the adapter is set, because getCount returns the tab count;
        // with no tabs the pager would have zero pages.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.order_states)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.time_slots)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.points_of_sale)));

        viewPager = findViewById(R.id.viewpager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter((ScreenSlidePagerAdapter) mPagerAdapter);
        // A swipe moves the tab selection through this listener, and a tab tap moves the pager in
        // onTabSelected, so both widgets stay on the same index.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The check icon goes with the points-of-sale action; every other tab shows the add icon
        // for its editItem call.
        if (tab.getPosition() == 2) {
            floatingActionButton.setImageResource(R.drawable.ic_action_check);
        }
        else {
            floatingActionButton.setImageResource(R.drawable.ic_add_black);
        }

        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Each fragment, new or restored, is kept in an activity field so the floating button listener
     * can call into it.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
        /**
         * Only positions 0 and 1 are tested explicitly; any other position, in practice 2, builds
         * the points-of-sale fragment.
         */
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                orderLevelConfigFragment = new OrderLevelConfigFragment();
                return orderLevelConfigFragment;
            }
            else if (position == 1) {
                orderTimeSlotConfigFragment = new OrderTimeSlotConfigFragment();
                return orderTimeSlotConfigFragment;
            }
            orderPointOfSaleConfigFragment = new OrderPointOfSaleConfigFragment();
            return orderPointOfSaleConfigFragment;
        }
        @Override
        public int getCount() {
            // Returns 3, the number of tabs added in onCreate, which ties the page count to the
            // tab strip.
            return tabLayout.getTabCount();
        }
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // After the activity is recreated, super can return a fragment restored by the
            // FragmentManager without calling getItem, so this is the only place such fragments
            // reach the activity fields.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                orderLevelConfigFragment = (OrderLevelConfigFragment) fragment;
            }
            else if (position == 1) {
                orderTimeSlotConfigFragment = (OrderTimeSlotConfigFragment) fragment;
            }
            else {
                orderPointOfSaleConfigFragment = (OrderPointOfSaleConfigFragment) fragment;
            }
            return fragment;
        }
    }

    public String getFilter() {
        return this.filter;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            super.onBackPressed();
        }

        // Returns true for every item, so each menu selection counts as handled here.
        return true;
    }
}
