/*
 * Builds the fixed list of business activities offered to a merchant. Each entry pairs an activity
 * id with a label read through the given context and a built-in Android icon. The class keeps no
 * state, and each call creates new entries.
 */
package com.evvador.datas;

import android.content.Context;

import com.evvador.R;

import java.util.ArrayList;

/**
 * The business activities a merchant can choose (restaurant, bakery...), as menu items whose id
 * is the MyDataMenu.DataMenuItemActivities entry.
 */
public class Activities {

    /**
     * Private, so the class is used only through its static method.
     */
    private Activities() {
    }

    /**
     * Returns a new list of nine entries on each call, so a caller may reorder or trim it without
     * affecting later calls.
     */
    public static ArrayList<MyDataMenu> getActivities(Context context) {
        ArrayList<MyDataMenu> list = new ArrayList<>();
        // The order of the adds is the order of the returned list. Labels come from
        // context.getString, so they follow that context's locale.
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_RESTAURANT, context.getString(R.string.models_activity_restaurant), android.R.drawable.ic_menu_agenda));
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_FASTFOOD, context.getString(R.string.models_activity_fastfood), android.R.drawable.ic_menu_upload));
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_FLORIST, context.getString(R.string.models_activity_florist), android.R.drawable.ic_menu_gallery));
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_BAKERY, context.getString(R.string.models_activity_bakery), android.R.drawable.ic_menu_today));
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_RETAIL, context.getString(R.string.models_activity_retail), android.R.drawable.ic_menu_sort_by_size));
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_STORE, context.getString(R.string.models_activity_store), android.R.drawable.ic_menu_myplaces));
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_BAR, context.getString(R.string.models_activity_bar), android.R.drawable.ic_menu_recent_history));
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_HAIRSTYLE, context.getString(R.string.models_activity_hairstyle), android.R.drawable.ic_menu_crop));
        list.add(new MyDataMenu(context, MyDataMenu.DataMenuItemActivities.ACTIVITY_BEAUTY, context.getString(R.string.models_activity_beauty), android.R.drawable.ic_menu_camera));
        return list;
    }
}
