/*
 * Entry point for the stock-handling screens. The static checks read the licence, preferences and
 * merchant account to decide which stock mode applies. displayMenu builds a list dialog whose
 * options differ between the account-level stock option and the local stock model. openStockScreen
 * starts EditStockActivity in a given mode behind a permission check that depends on the mode.
 */
package com.evvador.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evvador.R;
import com.evvador.activities.EditStockActivity;
import com.evvador.activities.HomeActivity;
import com.evvador.datas.LicenceManager;
import com.evvador.datas.account.MerchantAccount;
import com.evvador.datas.list.ListDialogItem;
import com.evvador.dialogs.LoadStockDialog;
import com.evvador.dialogs.MyListDialog;
import com.evvador.manager.PermissionManager;
import com.evvador.preferences.LocalPreferenceConstant;
import com.evvador.preferences.LocalPreferenceManager;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.materialdrawer.iconics.IconicsImageHolder;

import java.util.ArrayList;

public class StockUtility {
    /**
     * Mode codes carried in the EDIT_MODE extra. openStockScreen maps INPUT and OUTPUT to their
     * own permissions, and any other value, INVENTORY included, to permission 20.
     */
    public static final int INVENTORY = 0;
    public static final int INPUT = 1;
    public static final int OUTPUT = 2;
    private static final String TAG = "StockUtility";
    /**
     * Host activity for the dialogs and launched screens; the menu callbacks reach it through
     * StockUtility.this.
     */
    private final Activity activity;

    public StockUtility(Activity activity) {
        this.activity = activity;
    }

    public static boolean isEnabledLocal(Context context) {
        // Local stock counts as enabled only if all three conditions hold. The licence must
        // include stock, the STOCK_GESTION preference must be on (it defaults to off), and the
        // merchant account must not have the stock option, which takes precedence.
        return LicenceManager.hasStockMangement(context)
                && LocalPreferenceManager.getInstance(context).getBoolean(LocalPreferenceConstant.STOCK_GESTION, false)
                && !MerchantAccount.Companion.getInstance().hasStockOption();
    }

    public static boolean isAskEachService(Context context) {
        // Defaults to false when the preference was never written.
        return LocalPreferenceManager.getInstance(context).getBoolean(LocalPreferenceConstant.STOCK_GESTION_SERVICE, false);
    }

    public static boolean isStateOnlyMinimum(Context context) {
        return LocalPreferenceManager.getInstance(context).getBoolean(LocalPreferenceConstant.STOCK_GESTION_STATE_ONLY_MINIMUM, false);
    }

    public static void setStateOnlyMinimum(Context context, boolean isStateOnlyMinimum) {
        // Writes the same key that isStateOnlyMinimum reads, so the two stay paired.
        LocalPreferenceManager.getInstance(context).putBoolean(LocalPreferenceConstant.STOCK_GESTION_STATE_ONLY_MINIMUM, isStateOnlyMinimum);
    }

    public void displayMenu() {
        ArrayList<MyListDialog.MyListOption> array = new ArrayList<>();

        // The account-level stock option gives a three-entry menu with descriptions. Otherwise the
        // local model is used, which adds an inventory entry.
        if (MerchantAccount.Companion.getInstance().hasStockOption()) {
            /**
             * New stock gestion
             */
            array.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_STATE, activity.getString(R.string.state_stock), activity.getString(R.string.state_stock_description), new IconicsImageHolder(FontAwesome.Icon.faw_boxes)));
            array.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_INPUT, activity.getString(R.string.stock_input), activity.getString(R.string.stock_input_description), new IconicsImageHolder(FontAwesome.Icon.faw_plus_square)));
            array.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_OUPUT, activity.getString(R.string.stock_output), null, new IconicsImageHolder(FontAwesome.Icon.faw_minus_square)));
        } else {
            /**
             * Old stock gestion
             */
            // Check if STOCK configuration is OK
            if (!MyApplication.getInstance().getDatabase().stockModelHelper.hasCurrent()) {
                // empty => error, go to configuration
                // DIALOG CONFIG STOCK
                new LoadStockDialog(activity) {
                    @Override
                    public void onValid() {
                        // nothing to do
                    }
                };
                // With no current stock model, the configuration dialog is created instead of the
                // menu, and the method returns without building any list.
                return;
            } else {
                array.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_STATE, activity.getString(R.string.state_stock), null, new IconicsImageHolder(FontAwesome.Icon.faw_boxes)));
                array.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_INVENTORY, activity.getString(R.string.new_stock), activity.getString(R.string.warning_inventory), new IconicsImageHolder(FontAwesome.Icon.faw_truck_loading)));

                // INPUT
                array.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_INPUT, activity.getString(R.string.stock_input), null, new IconicsImageHolder(FontAwesome.Icon.faw_plus_square)));
                // OUTPUT
                array.add(new MyListDialog.MyListOption(ListDialogItem.CONTEXT_STOCK_OUPUT, activity.getString(R.string.stock_output), null, new IconicsImageHolder(FontAwesome.Icon.faw_minus_square)));
            }
        }


        // INVENTORY opens a new LoadStockDialog rather than EditStockActivity. INPUT and OUTPUT
        // open the edit screen with -99 as the id, which openStockScreen treats as no inventory.
        MyListDialog listDialog = new MyListDialog(activity, array) {
            @Override
            public void onListItemClick(ListDialogItem idItem) {
                if (idItem.equals(ListDialogItem.CONTEXT_STOCK_STATE)) {
                    HomeActivity.launchStateStock(StockUtility.this.activity);
                } else if (idItem.equals(ListDialogItem.CONTEXT_STOCK_INVENTORY)) {
                    // DIALOG NEW STOCK
                    // LAUNCH ON NEW INVENTORY
                    new LoadStockDialog(StockUtility.this.activity) {
                        @Override
                        public void onValid() {
                            // nothing to do
                        }
                    };
                } else if (idItem.equals(ListDialogItem.CONTEXT_STOCK_INPUT)) {
                    openStockScreen(StockUtility.this.activity, INPUT, -99);
                } else if (idItem.equals(ListDialogItem.CONTEXT_STOCK_OUPUT)) {
                    openStockScreen(StockUtility.this.activity, OUTPUT, -99);
                }
            }

            @Override
            public void onListItemClick(int id) {
            }
        };
        listDialog.setTitle(activity.getString(R.string.gestion_stock));
        listDialog.show();
    }

    public static void openStockScreen(Activity activity, int mode, long idInventory) {
        Intent intent = new Intent(activity, EditStockActivity.class);
        intent.putExtra("EDIT_MODE", mode);
        // Only a positive id is sent as the ID extra; -99 and 0 leave it absent.
        if (idInventory > 0) {
            intent.putExtra("ID", idInventory);
        }

        // permission id required for each stock mode
        int idPermission;
        // INPUT requires permission 22, OUTPUT requires 23, and every other mode requires 20.
        if (mode == StockUtility.INPUT) {
            idPermission = 22;
        } else if (mode == StockUtility.OUTPUT) {
            idPermission = 23;
        } else {
            idPermission = 20;
        }
        Debug.d(TAG, "openStockScreen " + idPermission);

        // The activity is started only inside the PermissionManager callback, so it opens only
        // when that check runs the action.
        PermissionManager.execute(activity, idPermission, () -> activity.startActivity(intent));
    }
}
